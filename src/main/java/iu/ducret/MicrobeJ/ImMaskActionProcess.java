/*
 * Applies one morphological or filtering step (erode, dilate, open, close, outline, skeletonize,
 * fill holes or median) to a copy of one 8-bit channel and returns it as a mask. Erosion and
 * dilation are minimum and maximum rank filters whose radius is the iteration field, so that value
 * acts as a filter radius rather than a repeat count. Index, mode and iteration are settable
 * fields that are saved to and restored from an XML element. getMask returns null for an
 * out-of-range index or a channel that is not a ByteProcessor.
 */
package iu.ducret.MicrobeJ;

import ij.plugin.filter.RankFilters;
import ij.process.ByteProcessor;
import ij.process.ImageProcessor;

import java.io.Serializable;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ImMaskActionProcess implements ImMaskAction, Serializable, Xmlable
{
    private int index;
    private int mode;
    private int iteration;

    /**
     * Names indexed by mode; mode 0 matches no case in getMask, so the result is just a copy of
     * the channel.
     */
    public static final String[] PROCESS_NAME = new String[]
    {
	"*none*",
	"Erode",
	"Dilate",
	"open",
	"Close",
	"Outline",
	"Skeletonize",
	"Fill holes",
	"Median",
    };

    public ImMaskActionProcess(int index, int mode, int iteration)
    {
	this.index = index;
	this.mode = mode;
	this.iteration = iteration;
    }


    public void setProcessorIndex(int index)
    {
	this.index = index;
    }


    public int getProcessorIndex()
    {
	return this.index;
    }


    public void setMode(int mode)
    {
	this.mode = mode;
    }


    public int getMode()
    {
	return this.mode;
    }


    public void setIteration(int iteration)
    {
	this.iteration = iteration;
    }


    public int getIteration()
    {
	return this.iteration;
    }


    public ImageProcessor getMask(ImageProcessor[] ips, ImageProcessor[] ips_channels)
    {
	if (index >= 0 && index < ips_channels.length)
	{
	    ImageProcessor ip = ips_channels[index];
	    if (ip instanceof ByteProcessor)
	    {
		// Working on a duplicate leaves the source channel untouched; the return hands back yet
		// another copy.
		ByteProcessor bp = (ByteProcessor) ip.duplicate();
		switch (mode)
		{
		    case  1 : erode(bp, iteration); break;
		    case  2 : dilate(bp, iteration); break;
		    // Mode 3 ("open") erodes then dilates; mode 4 ("Close") dilates then erodes.
		    case  3 : erode(bp, iteration); dilate(bp, iteration); break;
		    case  4 : dilate(bp, iteration); erode(bp, iteration); break;
		    case  5 : bp.outline(); break;
		    case  6 : bp.skeletonize(); break;
		    case  7 : ImProcessor.fillHoles(bp, 0xFF, 0); break;
		    // Median reuses the iteration field as the rank-filter radius, as erode and dilate do.
		    case  8 : new RankFilters().rank(bp, iteration, RankFilters.MEDIAN); break;
		}
		return bp.duplicate();
	    }
	}
	return null;
    }

    /**
     * Minimum rank filter: each pixel takes the smallest value within the radius, so bright
     * regions shrink against a dark background.
     */
    private void erode(ByteProcessor bp, int iteration)
    {
	(new RankFilters()).rank(bp, iteration, RankFilters.MIN);
    }

    /**
     * Maximum rank filter: each pixel takes the largest value within the radius, so bright regions
     * grow.
     */
    private void dilate(ByteProcessor bp, int iteration)
    {
	(new RankFilters()).rank(bp, iteration, RankFilters.MAX);
    }


    @Override
    public Element getElement(Document document)
    {
	Element element = document.createElement("ImMaskActionProcess");
	element.setAttribute("index", Integer.toString(index));
	element.setAttribute("mode", Integer.toString(mode));
	element.setAttribute("iteration", Integer.toString(iteration));
	element.setAttribute("class", getClass().getName());	
	return element;
    }
	

    @Override
    public Object getObject(Element element)
    {
	if (element != null)
	{
	    if (element.getNodeName().equals("ImMaskActionProcess"))
	    {
		// A missing or non-numeric attribute makes parseInt throw NumberFormatException.
		int index = Integer.parseInt(element.getAttribute("index"));
		int mode = Integer.parseInt(element.getAttribute("mode"));
		int iteration = Integer.parseInt(element.getAttribute("iteration"));
		return new ImMaskActionProcess(index, mode, iteration);
	    }
	}
	return null;
    }
}
