/*
 * Holds what is known about one print service: its name, default and colour flags, and three maps
 * keyed by upper-cased paper format name, filled by the printer utilities from the service's
 * reported media. The getters hand out the live maps, so changes made through them alter this
 * object.
 */
package gim.printer;

import gim.print.PrintoutDialog;

import java.awt.Dimension;
import java.util.HashMap;
import java.util.Map;

import javax.print.attribute.standard.MediaSizeName;

public class PrinterProperties {

	/**
	 * Matched by exact string comparison when a printer or its print service is looked up.
	 */
	public String name;
	public boolean isDefault = false;
	/**
	 * Stays true unless the service reports exactly one chromaticity value.
	 */
	public boolean isColor = true;
	private Map<String, PrintoutDialog.FormatMargins> marginsPerPaperFormats = new HashMap<String, PrintoutDialog.FormatMargins>();
	
	private Map<String, MediaSizeName> supportedPaperFormats = new HashMap<String, MediaSizeName>();
	private Map<String, Dimension> dimensions = new HashMap<String, Dimension>();
	
	public PrinterProperties(){
		
	}

	public void putMarginsPerPaperFormat(String key, PrintoutDialog.FormatMargins margins){
		marginsPerPaperFormats.put(key, margins);
	}
	
	public void putSupportedPaperFormat(String key, MediaSizeName size){
		supportedPaperFormats.put(key, size);
	}
	
	public void putDimension(String key, Dimension dim){
		dimensions.put(key, dim);
	}
	
	public Dimension getDimension(String key){
		return dimensions.get(key);
	}
	
	public int getDimensionsSize(){
		return dimensions.size();
	}
	
	public Map<String, MediaSizeName> getSupportedPaperFormats() {
		return supportedPaperFormats;
	}

	public Map<String, PrintoutDialog.FormatMargins> getMarginsPerPaperFormats() {
		return marginsPerPaperFormats;
	}

	public Map<String, Dimension> getDimensions() {
		return dimensions;
	}

}
