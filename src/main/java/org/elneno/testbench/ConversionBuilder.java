/*
 * Holds conversion instructions and a media archive, and offers a chained setter for the preferred
 * output width.
 */
package org.elneno.testbench;

import org.entermediadb.asset.MediaArchive;
import org.entermediadb.asset.convert.ConvertInstructions;

public class ConversionBuilder {
	protected ConvertInstructions fieldConvertInstructions;
	protected MediaArchive fieldMediaArchive;
	
	public ConvertInstructions getConvertInstructions() {
		return fieldConvertInstructions;
	}
	public void setConvertInstructions(ConvertInstructions inConvertInstructions) {
		fieldConvertInstructions = inConvertInstructions;
	}
	public MediaArchive getMediaArchive() {
		return fieldMediaArchive;
	}
	public void setMediaArchive(MediaArchive inMediaArchive) {
		fieldMediaArchive = inMediaArchive;
	}
	
	/**
	 * Stores the width as the string "prefwidth" property and returns this for chaining; the
	 * convert instructions must be set first.
	 */
	public ConversionBuilder width(int width) {
		getConvertInstructions().setProperty("prefwidth",String.valueOf(width));
		return this;
	}
	
}
