package gim.print;

import gim.GimDefaultImpl;
import gim.adapter.MapObjectBag;
import gim.core.Boundary;
import gim.core.FlaggedBoundary;
import gim.graph.PointExt2D;
import gim.meta.GiDocument;
import gim.printer.PrinterProperties;
import gim.printer.PrinterUtils;
import gim.swing.components.SortedComboBoxModel;
import gim.tools.PrintData;
import gim.tools.PrintSettingsListener;
import gim.tools.PrintoutControl;
import gim.tools.ViewChangedListener;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowFocusListener;
import java.awt.print.PageFormat;
import java.awt.print.Paper;
import java.awt.print.PrinterJob;
import java.util.Collection;
import java.util.List;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.print.attribute.standard.Media;
import javax.print.attribute.standard.MediaPrintableArea;
import javax.print.attribute.standard.MediaSize;
import javax.print.attribute.standard.MediaSizeName;
import javax.print.attribute.standard.OrientationRequested;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.xml.ws.Holder;

public class PrintoutDialog extends BaseDialog implements PrintSettingsListener, WindowFocusListener, PrintData,
		ViewChangedListener {
	
	JButton btGC = new JButton("GC");
	List<PrinterProperties> printers = null;
	private JPanel buttonsPanel = null;
	private JButton showSheetButton = null;
	private JButton printButton = null;
	
	
		public PrintoutControl printoutControl = null;
	
	
	
	private JComboBox cmbPrinter_1;
	private SortedComboBoxModel modelOfComboFormats = null;
	private FormatComboBox cmbFormats_1;
	

	private Boundary choosenBoundary = null;
	private Holder<PrintoutControl.Format> choosenFormat = new Holder<PrintoutControl.Format>(PrintoutControl.Format.A4);
	private Holder<PrintoutControl.Format.Orientation> choosenOrientation = new Holder<PrintoutControl.Format.Orientation>(PrintoutControl.Format.Orientation.VER);

	public double scale = 0.5;
	private boolean moveTextAuto = false;
	
	
	
	private IAppPrintoutControl mapView = null;

	private UserLock userLock = UserLock.SCALE;
	private boolean isCurrentFrameOrientationEditable = true;
	private boolean isPrintoutControlSet, doNotUpdateFormatsCombo = false;
	
	private void selectPrinter(int index, boolean doNotReinitialize){
		// Does nothing unless printing is defined and the index is within the printer list, so -1
		// for no selection is ignored.
		if((mapView.isPrintingDefined()) && (index > -1) && (index < printers.size())){
			
			// Printer settings load lazily: an empty dimension table means this printer has not
			// been queried yet.
			if(printers.get(index).getDimensionsSize() == 0) {
				PrinterUtils.loadPrinterSettings(printers.get(index));
			}

			PrinterProperties prop = printers.get(index);
			FormatModel defaultFormat = null;
			FormatModel currentFormat = null;
			// The selection is read before the model is cleared, so the same paper can be
			// reselected on the new printer.
			if(cmbFormats_1.getSelectedIndex() != -1)
				currentFormat = (FormatModel)cmbFormats_1.getSelectedItem();
			Collection<MediaSizeName> medias = prop.getSupportedPaperFormats().values();
			modelOfComboFormats.removeAllElements();
			
			int currIndex = 0;
			boolean wasSet = false;
			// Marks the formats combo as being rebuilt while its model is refilled. The flag is
			// cleared after the AX entry is appended.
			doNotUpdateFormatsCombo = true;
			FormatModel modelSet = null;
			for(Media item: medias){
				Dimension dim = (Dimension)prop.getDimensions().get(item.toString().toUpperCase());
				PrintoutControl.Format format = null;
				// Media with no known dimensions get INVALID_SIZE on both sides. They are still
				// listed and are sized only once they match the previous selection.
				if(dim == null){
					format = new PrintoutControl.Format(PrintoutControl.Format.INVALID_SIZE, PrintoutControl.Format.INVALID_SIZE, item.toString(), item.toString());
				} else{
					format = new PrintoutControl.Format(dim.width, dim.height, item.toString(), item.toString());
				}
				if(currIndex == 0){
					defaultFormat = new FormatModel(item.toString(), item, format);
				}				
				boolean isTheSame = (currentFormat != null && currentFormat.media != null && 
						currentFormat.media.toString().equals(item.toString()));
				// Only the previously chosen media is sized on demand, so switching printers does
				// not query every paper size.
				if(isTheSame && 
						format.hor == PrintoutControl.Format.INVALID_SIZE && format.ver == PrintoutControl.Format.INVALID_SIZE){
					PrinterUtils.loadDimensionAndMargins(item, prop);
					dim = (Dimension)prop.getDimensions().get(item.toString().toUpperCase());
					format = new PrintoutControl.Format(dim.width, dim.height, item.toString(), item.toString());
				}
				modelOfComboFormats.addElement(new FormatModel(item.toString(), item, format));
				if(isTheSame){
					FormatModel model = new FormatModel(item.toString(), item, format);
					cmbFormats_1.setSelectedItem(model);
					currentFormat = model;
					choosenFormat.value = format;
					wasSet = true;
				}
				currIndex++;
			}
			// The AX entry always comes last, after every media of the printer.
			modelOfComboFormats.addElement(new FormatModel("AX", null, PrintoutControl.Format.AX));
						
			doNotUpdateFormatsCombo = false;
			
			// If this printer does not offer the previous paper, the old width and height are kept
			// under the user-defined AX format. With no previous selection, the first ISO size
			// found is tried, from A4 up to A0.
			if(!wasSet){
				choosenFormat.value = PrintoutControl.Format.AX;
				if(currentFormat != null){				
					choosenFormat.value.hor = currentFormat.format.hor;
					choosenFormat.value.ver = currentFormat.format.ver;
					setUserFormat();
				}
				else{
					if(prop.getSupportedPaperFormats().get("ISO-A4") != null){
						cmbFormats_1.setSelectedItem(prop.getSupportedPaperFormats().get("ISO-A4").toString());
					}
					else if(prop.getSupportedPaperFormats().get("ISO-A3") != null){
						cmbFormats_1.setSelectedItem(prop.getSupportedPaperFormats().get("ISO-A3").toString());
					}
					else if(prop.getSupportedPaperFormats().get("ISO-A2") != null){
						cmbFormats_1.setSelectedItem(prop.getSupportedPaperFormats().get("ISO-A2").toString());					
					}
					else if(prop.getSupportedPaperFormats().get("ISO-A1") != null){
						cmbFormats_1.setSelectedItem(prop.getSupportedPaperFormats().get("ISO-A1").toString());
					}
					else if(prop.getSupportedPaperFormats().get("ISO-A0") != null)
						cmbFormats_1.setSelectedItem(prop.getSupportedPaperFormats().get("ISO-A0").toString());
					// The chosen format changes only if some entry ended up selected. Otherwise it
					// stays AX.
					if(cmbFormats_1.getSelectedIndex() != -1)
						choosenFormat.value = ((FormatModel)cmbFormats_1.getSelectedItem()).format;
				}
			}
			else{
				if(currentFormat != null)
					cmbFormats_1.setSelectedItem(currentFormat);
					

			}
			
			// With doNotReinitialize the formats are refilled without rebuilding the printout
			// control.
			if(!doNotReinitialize){
				reInitializePrintoutControl(scale,
						choosenFormat, choosenOrientation, choosenBoundary, true,
						false, userLock, !isCurrentFrameOrientationEditable);
			}
		}
		
	}
	private JPanel getButtonsPanel() {
		if (buttonsPanel == null) {
			GridBagConstraints gridBagConstraints1 = new GridBagConstraints();
			gridBagConstraints1.anchor = GridBagConstraints.EAST;
			
			gridBagConstraints1.insets = new Insets(3, 0, 7, 4);
			gridBagConstraints1.gridx = 0;
			gridBagConstraints1.gridy = 0;
			
			
			
			GridBagConstraints gridBagConstraints2 = new GridBagConstraints();
			gridBagConstraints2.insets = new Insets(3, 0, 7, 4);
			gridBagConstraints2.anchor = GridBagConstraints.EAST;
			gridBagConstraints2.gridx = 1;
			gridBagConstraints2.gridy = 0;
			

			GridBagConstraints gridBagConstraints3 = new GridBagConstraints();
			gridBagConstraints3.insets = new Insets(3, 0, 7, 4);
			gridBagConstraints3.anchor = GridBagConstraints.EAST;
			gridBagConstraints3.gridx = 2;
			gridBagConstraints3.gridy = 0;
			
			GridBagConstraints gridBagConstraints4 = new GridBagConstraints();
			gridBagConstraints4.insets = new Insets(3, 0, 7, 0);
			gridBagConstraints4.anchor = GridBagConstraints.EAST;
			gridBagConstraints4.gridx = 3;
			gridBagConstraints4.gridy = 0;
			

			GridBagConstraints gridBagConstraints5 = new GridBagConstraints();
			gridBagConstraints5.insets = new Insets(3, 0, 7, 0);
			gridBagConstraints5.anchor = GridBagConstraints.EAST;
			gridBagConstraints5.gridx = 4;
			gridBagConstraints5.gridy = 0;
			

			GridBagConstraints gridBagConstraints6 = new GridBagConstraints();
			gridBagConstraints6.insets = new Insets(3, 0, 7, 0);
			gridBagConstraints6.anchor = GridBagConstraints.EAST;
			gridBagConstraints6.gridx = 5;
			gridBagConstraints6.gridy = 0;			
			
			buttonsPanel = new JPanel();
			GridBagLayout gbl_buttonsPanel = new GridBagLayout();
			gbl_buttonsPanel.columnWeights = new double[] {0.0, 0.0, 0.0, 0.0};
			buttonsPanel.setLayout(gbl_buttonsPanel);
			buttonsPanel.add(getShowSheetButton(), gridBagConstraints1);
			buttonsPanel.add(getPrintButton(), gridBagConstraints2);
			buttonsPanel.add(getHideButton(), gridBagConstraints3);

			buttonsPanel.add(getCancelButton(), gridBagConstraints4);
			
		}
		
		return buttonsPanel;
	}

	private JButton getTestButton(){
		btGC.addActionListener(new ActionListener(){
			@Override
			public void actionPerformed(ActionEvent e) {
				GimDefaultImpl.getInstance().activateMoveItemsTool(new Long[]{111243L}, 
						new PointExt2D(Double.MIN_VALUE, Double.MIN_VALUE, (byte)0), true, 0L);
			}
		});
		return btGC;
	}
	
	private void HookUpPrintoutControl(PrintoutControl printControl){
		
		if(printControl != null){
			
			GiDocument doc = GimDefaultImpl.getInstance().getDocument();
			
			// The tag control is emptied first so that it holds only the new printout control.
			doc.mapEventAdapter.getTagControl().removeAll();
			doc.mapEventAdapter.getTagControl().set(printControl);

			mapView.notifyApp(IAppPrintoutControl.NotifyType.SHEET_SHOW_START);
			
			FlaggedBoundary sheetBoundary = printControl.getSheetBoundary();
			// A sheet inside the coordinate system boundary needs only a plain repaint. One
			// reaching beyond it forces a renewed paint.
			if(doc.mapObjectBag.coordinateSystem.getBoundary().contains(sheetBoundary))
				mapView.repaint(MapObjectBag.PaintAction.Mode.Plain);			
			else
				mapView.repaint(MapObjectBag.PaintAction.Mode.Renew);
		}
	}
	private JButton getShowSheetButton() {
		if (showSheetButton == null) {
			showSheetButton = new JButton();
			showSheetButton.setText("Poka\u017c");
			showSheetButton.addActionListener(new ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent e) {
					// Clicks are ignored until the printout control has been set.
					if(isPrintoutControlSet){
						// Glyphs are moved before the sheet is shown, so the first paint already
						// has their final positions.
						if(moveTextAuto)
							printoutControl.moveGlyphsAuto();
						
						printoutControl.setVisible(true);
						// Once the sheet is shown, the show button stays disabled and printing
						// becomes available.
						showSheetButton.setEnabled(false);
						printButton.setEnabled(true);
						FlaggedBoundary sheetBoundary = printoutControl.getSheetBoundary();
						mapView.repaint(MapObjectBag.PaintAction.Mode.Renew);
						mapView.setViewToBoundary(sheetBoundary, true);						
					}
				}
			});
			normalizeButtonSize(showSheetButton);
		}
		return showSheetButton;
	}
	
	private void setPrintoutControlIsSet(){
		isPrintoutControlSet = true;
	}
	

	
	
	private IAppPrintoutControl getMapPanel() {
		return mapView;
	}


	public MediaSizeName getMediaSizeName() {
		
		// Needs a selected printer, since index -1 makes the list lookup throw.
		PrinterProperties props = printers.get(cmbPrinter_1.getSelectedIndex());
		Media media = (Media)props.getSupportedPaperFormats().get(choosenFormat.value.mediaName.toUpperCase());
		// Falls back to ISO-A4 when the printer does not support the chosen format's media name.
		// The result is null if ISO-A4 is missing too.
		if(media == null)
			media = (Media)props.getSupportedPaperFormats().get("ISO-A4");
		return (MediaSizeName)media;		
	}
	

	public PageFormat getPageFormatJava(PrintRequestAttributeSet format){	
		PrinterJob prnJob = PrinterJob.getPrinterJob();
		PageFormat pf = prnJob.defaultPage();
		
		Paper pap = pf.getPaper();
		
		MediaSizeName media = (MediaSizeName)format.get(MediaSizeName.class);
		MediaSize ms = MediaSize.getMediaSizeForName(media);
		MediaPrintableArea mediaarea = null;
		// The printable area is read only when a media name is present.
		if(media != null)
			mediaarea = (MediaPrintableArea)format.get(MediaPrintableArea.class);
		if(mediaarea != null){
			// Inches become points at 72 per inch, so 8.27 in gives about 595 points.
			pap.setImageableArea(mediaarea.getX(MediaPrintableArea.INCH) * 72,
					mediaarea.getY(MediaPrintableArea.INCH) * 72,
					mediaarea.getWidth(MediaPrintableArea.INCH) * 72,
					mediaarea.getHeight(MediaPrintableArea.INCH) * 72);
		}
		
		if(ms != null)
			pap.setSize(ms.getX(MediaSize.INCH) * 72, ms.getY(MediaSize.INCH) * 72);
		
		OrientationRequested orientation = (OrientationRequested)format.get(OrientationRequested.class);
		//no media size and no printable area: the paper takes the size of the AX format
		if(mediaarea == null && ms == null){
			// Converts millimetres to points at 72 / 25.4, about 2.835 per mm, so 210 mm gives
			// about 595 points.
			double MM2INCH = 1/25.4 * 72;			

			
			
			// When the printout is rotated by 90 degrees, the horizontal and vertical sides of AX
			// swap.
			int height = isPrintout90Rotated() ? PrintoutControl.Format.AX.getHor() : PrintoutControl.Format.AX.getVer();
			int width = isPrintout90Rotated() ? PrintoutControl.Format.AX.getVer() : PrintoutControl.Format.AX.getHor();
			// The whole sheet is printable, with no margins.
			pap.setImageableArea(0, 0, width*MM2INCH, height*MM2INCH);
			pap.setSize(width*MM2INCH, height*MM2INCH);

			
		}
		// PageFormat keeps its own copy of the paper, so every paper change must come before this
		// call.
		pf.setPaper(pap);
		
		
		// Without an orientation attribute the default page's orientation stays.
		if(orientation != null){
			if(orientation.getValue() == OrientationRequested.LANDSCAPE.getValue()){
				pf.setOrientation(PageFormat.LANDSCAPE);
			} 
			else if(orientation.getValue() == OrientationRequested.REVERSE_LANDSCAPE.getValue()){
				pf.setOrientation(PageFormat.REVERSE_LANDSCAPE);
			}
			else if(orientation.getValue() == OrientationRequested.PORTRAIT.getValue()){
				pf.setOrientation(PageFormat.PORTRAIT);
			}
			else if(orientation.getValue() == OrientationRequested.REVERSE_PORTRAIT.getValue()){
				pf.setOrientation(PageFormat.PORTRAIT);	
			}
		}
			
		return pf;
	}
	

	


}
