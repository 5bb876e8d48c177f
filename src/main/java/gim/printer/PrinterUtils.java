/*
 * Discovers the system's print services and fills PrinterProperties for one of them.
 * getPrintersInSystem builds entries with only a name and a default flag. loadPrinterSettings must
 * then be called for each entry to set the colour flag and the paper map. For ISO A0 to A4 it
 * calls loadDimensionAndMargins, which asks the service for the printable area of that medium and
 * stores its size and margins in millimetres. Services are looked up again by name on each call
 * rather than kept.
 */
package gim.printer;

import gim.print.PrintoutDialog;

import java.awt.Dimension;
import java.awt.print.PrinterJob;
import java.util.ArrayList;
import java.util.List;

import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.print.attribute.standard.Chromaticity;
import javax.print.attribute.standard.Media;
import javax.print.attribute.standard.MediaPrintableArea;
import javax.print.attribute.standard.MediaSize;
import javax.print.attribute.standard.MediaSizeName;

public class PrinterUtils {

	/**
	 * Linear search by exact name that returns the first match, or null when none matches or the
	 * list is empty; a null name throws.
	 */
	public static PrinterProperties getPrinter(String name,
			List<PrinterProperties> properties) {
		PrinterProperties prop = null;
		for (int i = 0; i < properties.size(); i++) {
			prop = properties.get(i);
			if (name.equals(prop.name)) {
				return prop;
			}
		}
		return null;
	}

	public static List<PrinterProperties> getPrintersInSystem() throws Exception {
		List<PrinterProperties> printers = new ArrayList<PrinterProperties>();
		
		PrintService defaultPrintService = PrintServiceLookup.lookupDefaultPrintService();
		
		PrintService[] services = PrinterJob.lookupPrintServices();
		for (int i = 0; i < services.length; i++) {
				PrinterProperties prop = new PrinterProperties();
				prop.name = services[i].getName();
				// When no default service is reported, every printer is flagged as default.
				if(defaultPrintService != null){
					if(services[i].getName().equals(defaultPrintService.getName())){
						prop.isDefault = true;
					}
				} else {
					prop.isDefault = true;
				}
				printers.add(prop);
		}
		
		return printers;
	}
	
	/**
	 * The loop does not stop at a match, so when names repeat the last service wins; the result is
	 * null when no name matches.
	 */
	private static PrintService findService(PrinterProperties prop){
		PrintService service = null;
		PrintService[] services = PrinterJob.lookupPrintServices();
		for (int i = 0; i < services.length; i++) {
			if (services[i].getName().equals(prop.name)) {
				service = services[i];
			}
		}
		return service;
	}
	
	public static void loadPrinterSettings(PrinterProperties prop) {
		
		PrintService service = findService(prop);
		
		if (service != null) {
			Class cat = Chromaticity.class;
			Chromaticity[] supportedChromaticity = (Chromaticity[])service
					.getSupportedAttributeValues(cat, null, null);
			// A null answer leaves isColor as it was; one value means monochrome and more than one
			// means colour.
			if (supportedChromaticity != null) {
				if (supportedChromaticity.length == 1) {
					prop.isColor = false;
				} else if (supportedChromaticity.length > 1) {
					prop.isColor = true;
				}
			}
			
			Object[] medias = (Object[]) service
					.getSupportedAttributeValues(Media.class, null, null);
			
			for(int j = 0; j < medias.length; j++){
				Media media = (Media) medias[j];
				if(media instanceof MediaSizeName){
					// Keys are the media name upper-cased, so the ISO A4 medium is stored as
					// ISO-A4.
					prop.putSupportedPaperFormat(media.toString().toUpperCase(), (MediaSizeName) media);
					
					if(isPredefinedFormat(media.toString().toUpperCase())){
						PrinterUtils.loadDimensionAndMargins(media, prop);
					}
				}								
			}
			
		}		
	}
	
	/**
	 * Exact, case-sensitive match against the five names, so callers pass names that are already
	 * upper-cased.
	 */
	private static boolean isPredefinedFormat(String format){
		boolean result = false;
		if(format.equals("ISO-A0")){
			result = true;
		} else if(format.equals("ISO-A1")) {
			result = true;
		} else if(format.equals("ISO-A2")) {
			result = true;
		} else if(format.equals("ISO-A3")) {
			result = true;
		} else if(format.equals("ISO-A4")) {
			result = true;
		} 
		return result;
	}
	
	public static List<PrinterProperties> getPrintersInSystemOld()
			throws Exception {
		List<PrinterProperties> printers = new ArrayList<PrinterProperties>();
		// Queries the Windows Win32_Printer class; a Default column of + marks the default
		// printer, compared ignoring case.
		String[][] namesAndDefault = jWMI.getWMIValue(
				"Select Name, Default from Win32_Printer", "Name,Default");
		for (int i = 0; i < namesAndDefault.length; i++) {
			PrinterProperties prop = new PrinterProperties();
            prop.name = namesAndDefault[i][0];
            if (namesAndDefault[i][1].equalsIgnoreCase("+")) {
            	prop.isDefault = true;
            } else {
            	prop.isDefault = false;
            }
            printers.add(prop);
		}
		return printers;
	}

	public static void loadDimensionAndMargins(Media mediaIn, PrinterProperties propInOut) {
		PrintService service = findService(propInOut);
		MediaSize size = MediaSize.getMediaSizeForName((MediaSizeName) mediaIn);
		// Restricting the query to this medium makes the service return the printable area for
		// that sheet.
		PrintRequestAttributeSet aset = new HashPrintRequestAttributeSet();
		aset.add(mediaIn);
		
		Object[] mediaPrintableAreas = (Object[]) service.getSupportedAttributeValues(MediaPrintableArea.class, null, aset);				
		// A printer that reports no printable area for the medium gets the whole sheet, with no margins.
		float[] values = mediaPrintableAreas == null || mediaPrintableAreas.length == 0
				? new float[] { 0, 0, size.getX(MediaPrintableArea.MM), size.getY(MediaPrintableArea.MM) }
				: ((MediaPrintableArea) mediaPrintableAreas[0]).getPrintableArea(MediaPrintableArea.MM);
		
		// Width and height of the printable area in millimetres, truncated to int.
		propInOut.putDimension(mediaIn.toString().toUpperCase(), new Dimension((int) values[2], (int) values[3]));
		
		// Margins are the sheet size minus the printable area and its offset, clamped at zero and
		// rounded up. For example, a 210 by 297 mm sheet with its area at 4.2, 5 and sized 200 by
		// 287 gives 5, 6, 5 and 5 in argument order.
		PrintoutDialog.FormatMargins margins = 
				new PrintoutDialog.FormatMargins(
						(int) Math.ceil(Math.max(values[0], 0)),
						(int) Math.ceil(Math.max((size.getX(MediaPrintableArea.MM) - values[2] - values[0]), 0)),
						(int) Math.ceil(Math.max(values[1], 0)),
						(int) Math.ceil(Math.max((size.getY(MediaPrintableArea.MM) - values[3] - values[1]), 0)));
		
		propInOut.putMarginsPerPaperFormat(mediaIn.toString().toUpperCase(), margins);
	}
}
