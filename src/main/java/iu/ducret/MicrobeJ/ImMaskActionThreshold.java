/*
 * Builds a binary mask by thresholding one image, using a thresholding method code, an intensity
 * offset and a background type, and returns a copy of that mask. Unlike the other mask actions,
 * the index selects from ips, and ips_channels is ignored. The four settings are fields that are
 * written to and read back from an XML element with the same attribute names.
 */
package iu.ducret.MicrobeJ;

import ij.process.ImageProcessor;

import java.io.Serializable;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ImMaskActionThreshold implements ImMaskAction, Serializable, Xmlable
{
    private int index;
    private int background;
    private int method;
    private int offset;

    public ImMaskActionThreshold(int index, int background, int method, int offset)
    {
	this.index = index;
	this.background = background;
	this.method = method;
	this.offset = offset;
    }


    public void setChannelIndex(int index)
    {
	this.index = index;
    }


    public int getChannelIndex()
    {
	return this.index;
    }


    public void setBackgroundType(int background)
    {
	this.background = background;
    }


    public int getBackgroundType()
    {
	return this.background;
    }


    public void setThresholdingMethod(int method)
    {
	this.method = method;
    }


    public int getThresholdingMethod()
    {
	return this.method;
    }


    public void setOffset(int offset)
    {
	this.offset = offset;
    }


    public int getOffset()
    {
	return this.offset;
    }


    public ImageProcessor getMask(ImageProcessor[] ips, ImageProcessor[] ips_channels)
    {
	// The index is checked against ips, not ips_channels; an index out of range or a null image
	// both give null.
	if (index >= 0 && index < ips.length)
	{
	    ImageProcessor ip = ips[index];
	    if (ip != null)
	    {
		// A background value of 0 is passed as true for the dark-background flag, and any other
		// value as false.
		ImageProcessor mask = ImProcessor.getThresholdedMask(ip, method, offset, background == 0, "");
		return mask.duplicate();
	    }
	}
	return null;
    }


    @Override
    public Element getElement(Document document)
    {
	Element element = document.createElement("ImMaskActionThreshold");
	element.setAttribute("index", Integer.toString(index));
	element.setAttribute("background", Integer.toString(background));
	element.setAttribute("method", Integer.toString(method));
	element.setAttribute("offset", Integer.toString(offset));
	element.setAttribute("class", getClass().getName());	
	return element;
    }
	

    @Override
    public Object getObject(Element element)
    {
	if (element != null)
	{
	    if (element.getNodeName().equals("ImMaskActionThreshold"))
	    {
		// A missing or non-numeric attribute makes parseInt throw NumberFormatException.
		int index = Integer.parseInt(element.getAttribute("index"));
		int background = Integer.parseInt(element.getAttribute("background"));
		int method = Integer.parseInt(element.getAttribute("method"));
		int offset = Integer.parseInt(element.getAttribute("offset"));
		return new ImMaskActionThreshold(index, background, method, offset);
	    }
	}
	return null;
    }
}
