/*
 * Combines two 8-bit channel masks pixel by pixel with AND, OR, XOR or SUBTRACT and returns the
 * result as a new mask, without changing the input channels. The two channel indexes and the
 * operation code are plain settable fields. The same three values are written to an XML element by
 * getElement and read back by getObject. getMask returns null when either index is out of range or
 * either channel is not a ByteProcessor.
 */
package iu.ducret.MicrobeJ;

import ij.process.Blitter;
import ij.process.ByteBlitter;
import ij.process.ByteProcessor;
import ij.process.ImageProcessor;

import java.io.Serializable;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ImMaskActionOperation implements ImMaskAction, Serializable, Xmlable
{
    private int index1, index2;
    private int operation;
    /**
     * Display names indexed by the operation code, in the same order as switch cases 0 to 3 in
     * getMask.
     */
    public static final String[] OPERATION_NAME = new String[]
    {
	"AND",
	"OR",
	"XOR",
	"SUBTRACT",
    };

    public ImMaskActionOperation(int index1, int operation, int index2)
    {
	this.index1 = index1;
	this.index2 = index2;
	this.operation = operation;
    }


    public void setProcessorIndex1(int index1)
    {
	this.index1 = index1;
    }


    public int getProcessorIndex1()
    {
	return this.index1;
    }


    public void setProcessorIndex2(int index2)
    {
	this.index2 = index2;
    }


    public int getProcessorIndex2()
    {
	return this.index2;
    }


    public void setOperationIndex(int operation)
    {
	this.operation = operation;
    }


    public int getOperationIndex()
    {
	return this.operation;
    }


    public ImageProcessor getMask(ImageProcessor[] ips, ImageProcessor[] ips_channels)
    {
	// Both indexes are checked against ips_channels only; the ips array is never read here.
	if (index1 >= 0 && index1 < ips_channels.length && index2 >=0 && index2 < ips_channels.length)
	{
	    ImageProcessor ip1 = ips_channels[index1];
	    ImageProcessor ip2 = ips_channels[index2];
	    if (ip1 instanceof ByteProcessor && ip2 instanceof ByteProcessor)
	    {
		// Duplicating both inputs keeps copyBits from writing into the caller's channel
		// processors.
		ip1 = ip1.duplicate();
		ip2 = ip2.duplicate();
		Blitter b = new ByteBlitter((ByteProcessor) ip1);
		// An operation code outside 0 to 3 matches no case, so the result is an unchanged copy of
		// the first channel.
		switch (operation)
		{
		    case 0 : b.copyBits(ip2, 0, 0, Blitter.AND); break;
		    case 1 : b.copyBits(ip2, 0, 0, Blitter.OR);  break;
		    case 2 : b.copyBits(ip2, 0, 0, Blitter.XOR); break;
		    case 3 : b.copyBits(ip2, 0, 0, Blitter.SUBTRACT); break;
		}
		return ip1.duplicate();
	    }
	}
	return null;
    }


    @Override
    public Element getElement(Document document)
    {
	Element element = document.createElement("ImMaskActionOperation");
	element.setAttribute("index1", Integer.toString(index1));
	element.setAttribute("index2", Integer.toString(index2));
	element.setAttribute("operation", Integer.toString(operation));
	element.setAttribute("class", getClass().getName());	
	return element;
    }
	

    @Override
    public Object getObject(Element element)
    {
	if (element != null)
	{
	    if (element.getNodeName().equals("ImMaskActionOperation"))
	    {
		// getAttribute gives an empty string for a missing attribute, so a missing or non-numeric
		// value makes parseInt throw NumberFormatException.
		int index1 = Integer.parseInt(element.getAttribute("index1"));
		int index2 = Integer.parseInt(element.getAttribute("index2"));
		int operation = Integer.parseInt(element.getAttribute("operation"));
		return new ImMaskActionOperation(index1, operation, index2);
	    }
	}
	return null;
    }
}
