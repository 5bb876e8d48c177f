package gim.print;
import gim.MapaAccess;
import gim.adapter.MapObjectBag;
import gim.core.Boundary;
import gim.printer.PrinterProperties;
import gim.printer.PrinterUtils;
import gim.tools.PrintData;
import gim.tools.PrintSettingsEvent;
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
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.ServiceUI;
import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.print.attribute.standard.Chromaticity;
import javax.print.attribute.standard.Copies;
import javax.print.attribute.standard.Media;
import javax.print.attribute.standard.MediaPrintableArea;
import javax.print.attribute.standard.MediaSize;
import javax.print.attribute.standard.MediaSizeName;
import javax.print.attribute.standard.MediaTray;
import javax.print.attribute.standard.OrientationRequested;
import javax.print.attribute.standard.PrintQuality;
import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;
import javax.xml.ws.Holder;

import sun.print.SunAlternateMedia;

public class PrintoutDialog extends BaseDialog implements PrintSettingsListener,
		WindowFocusListener, PrintData, ViewChangedListener {
	private Chromaticity chromacity = null;
	private Copies copies = null;
	private PrintQuality quality = null;

	/**
	 * System printerJob
	 */
	PrinterJob printerJob = null;
	/**
	 * atribute set to determine printer parameters
	 */
	PrintRequestAttributeSet currentPrinterAset = null;
	/**
	 * Printers in the system could be already loaded
	 */
	public static boolean arePrintersLoaded = false;
	private String errorParsingFrames = null;
	private static final Logger log = Logger.getLogger(PrintoutDialog.class
			.getPackage().getName());
	List<PrinterProperties> printers = null;
	private static ImageIcon orientationImageVer = null;
	private static ImageIcon orientationImageHor = null;
	private JRadioButton orientationHorizontalButton_1;
	private JRadioButton orientationVerticalButton_1;
	private JLabel orientationLabel_1;
	private DefaultComboBoxModel modelOfComboColorConf = null;
	/**
	 * Custom colour configuration
	 */
	private JComboBox cmbCustomColorConfiguration_1;
	private List<CustomColorsModel> colorConfigs = new ArrayList<CustomColorsModel>();
	private ActionListener customColorChangeListener = null;
	public PrintoutControl printoutControl = null;
	private JComboBox cmbPrinter_1;
	private FormatComboBox cmbFormats_1;
	
	private Boundary choosenBoundary = null;

	/**
	 * Orientation starts as VER (portrait) until the user or the printer dialog changes it.
	 */
	private Holder<PrintoutControl.Format.Orientation> choosenOrientation = new Holder<PrintoutControl.Format.Orientation>(
			PrintoutControl.Format.Orientation.VER);

	private IAppPrintoutControl mapView = null;

	public  PageFormat pageFormat = null;
	
	/**
	 * null means no fixed zero angle is set. currentAngle is then reset to 0.0.
	 */
	private Double fixedAngle = null;
	private double currentAngle = 0.0;

	/**
	 * Static, so the chosen service is shared by all instances of this dialog.
	 */
	private static PrintService printService = null;

	private boolean isPrintoutControlSet;

	private JPanel pnPrinterPanel;

	private JTextField txtAngleZero;

	private JButton btnPrinterProperties;

	private JPanel getPrinterPanel() {
		if (pnPrinterPanel == null) {
			pnPrinterPanel = new JPanel();
			pnPrinterPanel.setBorder(new CompoundBorder(new TitledBorder(null,
					"Drukarka", TitledBorder.LEFT, TitledBorder.TOP),
					new EmptyBorder(0, 0, 0, 0)));
			GridBagLayout gbl_pnPrinterPanel = new GridBagLayout();
			pnPrinterPanel.setLayout(gbl_pnPrinterPanel);

			cmbPrinter_1 = new JComboBox();
			cmbPrinter_1.setMaximumRowCount(15);
			GridBagConstraints gbc_cmbPrinter = new GridBagConstraints();
			// The negative top inset pulls the combo and button 2 pixels up into the titled
			// border.
			gbc_cmbPrinter.insets = new Insets(-2, 3, 0, 5);
			gbc_cmbPrinter.weightx = 1.0;
			gbc_cmbPrinter.fill = GridBagConstraints.HORIZONTAL;
			gbc_cmbPrinter.gridx = 0;
			gbc_cmbPrinter.gridy = 0;
			pnPrinterPanel.add(cmbPrinter_1, gbc_cmbPrinter);

			GridBagConstraints gbc_btnPrinterProperties = new GridBagConstraints();
			gbc_btnPrinterProperties.insets = new Insets(-2, 0, 0, 3);
			gbc_btnPrinterProperties.gridx = 1;
			gbc_btnPrinterProperties.gridy = 0;
			pnPrinterPanel
					.add(getBtnPrinterProperties(), gbc_btnPrinterProperties);
			// Current format and orientation are written into the attribute set before the dialog
			// opens. After OK, orientation, colour, copies and quality are read back from it.
			btnPrinterProperties.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					// The attribute set is created lazily on the first use of the button and then
					// reused, so earlier choices persist.
					if (currentPrinterAset == null) {
						currentPrinterAset = new HashPrintRequestAttributeSet();
					}
					loadAsetFromDialog();
					boolean isOk = launchPrinterProperties();
					if (isOk) {
						if (currentPrinterAset.containsKey(Media.class)) {
							// TODO handle special media types - tray?
						}
						if (currentPrinterAset
								.containsKey(OrientationRequested.class)) {
							OrientationRequested orientation = (OrientationRequested) currentPrinterAset
									.get(OrientationRequested.class);
							setCurrentOrientationInRadio(orientation);
						}
						if (currentPrinterAset.containsKey(Chromaticity.class)) {
							chromacity = (Chromaticity) currentPrinterAset
									.get(Chromaticity.class);
						}
						if (currentPrinterAset.containsKey(Copies.class)) {
							copies = (Copies) currentPrinterAset.get(Copies.class);
						}
						if (currentPrinterAset.containsKey(PrintQuality.class)) {
							quality = (PrintQuality) currentPrinterAset
									.get(PrintQuality.class);
						}
					}
				}
			});
		}
		return pnPrinterPanel;
	}

	/**
	 * In landscape the page is turned, so the stored portrait margins rotate: left comes from
	 * bottom, right from top, top from left, bottom from right.
	 */
	@Override
	public double getMarginLeft(PrintoutControl.Format format,
			PrintoutControl.Format.Orientation orientation) {
		return orientation == PrintoutControl.Format.Orientation.VER ? getFormatMargin(format).getMarginLeft()
				: getFormatMargin(format).getMarginBottom();
	}

	@Override
	public double getMarginRight(PrintoutControl.Format format,
			PrintoutControl.Format.Orientation orientation) {
		return orientation == PrintoutControl.Format.Orientation.VER ? getFormatMargin(format).getMarginRight()
				: getFormatMargin(format).getMarginTop();
	}

	@Override
	public double getMarginTop(PrintoutControl.Format format,
			PrintoutControl.Format.Orientation orientation) {
		return orientation == PrintoutControl.Format.Orientation.VER ? getFormatMargin(format).getMarginTop()
				: getFormatMargin(format).getMarginLeft();
	}

	@Override
	public double getMarginBottom(PrintoutControl.Format format,
			PrintoutControl.Format.Orientation orientation) {
		return orientation == PrintoutControl.Format.Orientation.VER ? getFormatMargin(format).getMarginBottom()
				: getFormatMargin(format).getMarginRight();
	}

	/**
	 * The last format entry and an empty selection (-1) both fall back to the A4 margins. Margin
	 * maps are keyed by the upper-cased media name.
	 */
	public int getMarginBottom() {
		PrinterProperties props = getPrinterProperties();
		if (cmbFormats_1.getSelectedIndex() != cmbFormats_1.getItemCount() - 1
				&& cmbFormats_1.getSelectedIndex() != -1) {
			FormatModel model = (FormatModel) cmbFormats_1.getSelectedItem();
			FormatMargins margins = props.getMarginsPerPaperFormats().get(
					model.name.toUpperCase());
			return margins.marginBottom;
		} else {
			FormatMargins margins = props.getMarginsPerPaperFormats().get(
					PrintoutControl.Format.A4.mediaName.toUpperCase());
			return margins.marginBottom;
		}
	}

	public int getMarginTop() {
		PrinterProperties props = getPrinterProperties();
		if (cmbFormats_1.getSelectedIndex() != cmbFormats_1.getItemCount() - 1
				&& cmbFormats_1.getSelectedIndex() != -1) {
			FormatModel model = (FormatModel) cmbFormats_1.getSelectedItem();
			FormatMargins margins = props.getMarginsPerPaperFormats().get(
					model.name.toUpperCase());
			return margins.marginTop;
		} else {
			FormatMargins margins = props.getMarginsPerPaperFormats().get(
					PrintoutControl.Format.A4.mediaName.toUpperCase());
			return margins.marginTop;
		}

	}

	public int getMarginLeft() {
		PrinterProperties props = getPrinterProperties();
		if (cmbFormats_1.getSelectedIndex() != cmbFormats_1.getItemCount() - 1
				&& cmbFormats_1.getSelectedIndex() != -1) {
			FormatModel model = (FormatModel) cmbFormats_1.getSelectedItem();
			FormatMargins margins = props.getMarginsPerPaperFormats().get(
					model.name.toUpperCase());
			return margins.marginLeft;
		} else {
			FormatMargins margins = props.getMarginsPerPaperFormats().get(
					PrintoutControl.Format.A4.mediaName.toUpperCase());
			return margins.marginLeft;
		}

	}

	public int getMarginRight() {
		PrinterProperties props = getPrinterProperties();
		if (cmbFormats_1.getSelectedIndex() != cmbFormats_1.getItemCount() - 1
				&& cmbFormats_1.getSelectedIndex() != -1) {
			FormatModel model = (FormatModel) cmbFormats_1.getSelectedItem();
			FormatMargins margins = props.getMarginsPerPaperFormats().get(
					model.name.toUpperCase());
			return margins.marginRight;
		} else {
			FormatMargins margins = props.getMarginsPerPaperFormats().get(
					PrintoutControl.Format.A4.mediaName.toUpperCase());
			return margins.marginRight;
		}

	}

	/**
	 * Format AX has no margins of its own and borrows those of A4. Other formats are looked up by
	 * their upper-cased media name.
	 */
	@Override
	public FormatMargins getFormatMargin(PrintoutControl.Format format) {
		FormatMargins margins;
		PrinterProperties props = getPrinterProperties();
		if (!format.formatName.equals(PrintoutControl.Format.AX.formatName)) {
			margins = props.getMarginsPerPaperFormats().get(
					format.mediaName.toUpperCase());
			return margins;
		} else {
			return props.getMarginsPerPaperFormats().get(
					PrintoutControl.Format.A4.mediaName.toUpperCase());
		}

	}

	/**
	 * The first printer whose name equals the selected item is returned. The result is null when
	 * nothing matches or nothing is selected.
	 */
	public PrinterProperties getPrinterProperties() {
		PrinterProperties prop = null;
		for (int i = 0; i < printers.size(); i++) {
			if (printers.get(i).name.equals(cmbPrinter_1.getSelectedItem())) {
				prop = printers.get(i);
				break;
			}
		}
		return prop;
	}

	public String getFramesErrors() {
		return errorParsingFrames;
	}



	@Override
	public double getCurrentAngle() {
		return currentAngle;
	}

	@Override
	public void setCurrentAngle(double angel) {
		currentAngle = angel;
	}

	private void loadColorMappingMap(List<CustomColorsModel> configs) {
		List<String> colorMapConfigArr = new ArrayList<String>();
		List<Integer> configTypeArr = new ArrayList<Integer>();
		MapaAccess.getInstance().getColorMappingConfigArr(colorMapConfigArr,
				configTypeArr);
		// The two lists are parallel: the name at index i belongs with the type at index i.
		for (int i = 0; i < colorMapConfigArr.size(); i++) {
			CustomColorsModel model = new CustomColorsModel();
			model.configName = colorMapConfigArr.get(i);
			model.type = configTypeArr.get(i);
			Map<Integer, Integer> colorMapping = new HashMap<Integer, Integer>();
			MapaAccess.getInstance().getColorMappingArr(model.configName,
					model.type, colorMapping);
			model.mapping = colorMapping;
			configs.add(model);
		}

	}

	private void refreshColorMappingCombo() {
		CustomColorsModel currentModel = null;
		if (cmbCustomColorConfiguration_1.getSelectedIndex() != -1) {
			currentModel = (CustomColorsModel) cmbCustomColorConfiguration_1
					.getSelectedItem();
		}
		boolean wasOnList = false;
		colorConfigs.clear();
		cmbCustomColorConfiguration_1.removeAllItems();
		loadColorMappingMap(colorConfigs);
		// The listener is detached while the combo is refilled, so adding items does not report a
		// colour change.
		cmbCustomColorConfiguration_1
				.removeActionListener(customColorChangeListener);
		for (int i = 0; i < colorConfigs.size(); i++) {
			cmbCustomColorConfiguration_1.addItem(colorConfigs.get(i));
			if (currentModel != null && colorConfigs.get(i).equals(currentModel))
				wasOnList = true;
		}
		cmbCustomColorConfiguration_1.addActionListener(customColorChangeListener);
		// The old selection is restored only if an equal model is in the reloaded list; otherwise
		// the combo is left with no selection.
		if (wasOnList)
			modelOfComboColorConf.setSelectedItem(currentModel);
		else
			cmbCustomColorConfiguration_1.setSelectedIndex(-1);
	}

	private void loadAsetFromDialog() {
		MediaSizeName mediaSizeName = getMediaSizeName();
		if (mediaSizeName != null) {
			Media mediaUsed = (Media) currentPrinterAset.get(Media.class);
			// An existing Media that is not a size name (a tray) is kept rather than overwritten
			// by the format.
			if (mediaUsed == null || mediaUsed instanceof MediaSizeName) // to
																			// leave
																			// tray
				currentPrinterAset.add(mediaSizeName);
			MediaSize mediaSize = MediaSize.getMediaSizeForName(mediaSizeName);
			// The printable area covers the whole sheet from 0,0, in inches.
			currentPrinterAset.add(new MediaPrintableArea(0, 0, mediaSize
					.getX(MediaPrintableArea.INCH), mediaSize
					.getY(MediaPrintableArea.INCH), MediaPrintableArea.INCH));
		}
		currentPrinterAset.add(choosenOrientation.value == PrintoutControl.Format.Orientation.HOR ? OrientationRequested.LANDSCAPE
				: OrientationRequested.PORTRAIT);
		// Must come last, so the page format reflects the media and orientation added above.
		pageFormat = getPageFormatJava(currentPrinterAset);
	}

	private void selectPrinterJob() {
		PrintService[] services = PrinterJob.lookupPrintServices();
		if (services.length > 0) {
			String selectedPrinter = (String) cmbPrinter_1.getSelectedItem();
			for (int i=0; i<services.length; i++)
				if (selectedPrinter.equals(services[i].getName())) {
					// printerJob and the static printService are replaced before setPrintService.
					// On failure they stay replaced and a message is shown.
					printerJob = PrinterJob.getPrinterJob();
					printService = services[i];
					//printer changed
					try {
						printerJob.setPrintService(printService);
					} catch (PrinterException e) {
						JOptionPane
						.showMessageDialog(getParent(),
								"Błąd wyboru drukarki. "
										+ e.getMessage());
						log.log(Level.CONFIG, "Błąd drukowania", e);
						return;
					}
					break;
				}
		}
	}

	private boolean launchPrinterProperties() {
		PrintService[] services = PrinterJob.lookupPrintServices();
		boolean selectionVisible = false;
		if (services.length > 0) {
			PrintService service;
			try {
				printerJob = PrinterJob.getPrinterJob();
				// If no service name matches the selected printer, the static printService keeps
				// its previous value.
				if (arePrintersLoaded && cmbPrinter_1 != null && cmbPrinter_1.getSelectedIndex() != -1) {
					String selectedPrinter = (String) cmbPrinter_1.getSelectedItem();
					for (int i=0; i<services.length; i++)
						if (selectedPrinter.equals(services[i].getName())) {
							printService = services[i];
							break;
						}
				} else {
					//default printer
					printService = PrintServiceLookup.lookupDefaultPrintService();
				}

				printerJob.setPrintService(printService);
				// The dialog edits a copy, so a cancelled dialog leaves currentPrinterAset
				// untouched. Results are merged only when a service comes back.
				PrintRequestAttributeSet printerAset = new HashPrintRequestAttributeSet(
						this.currentPrinterAset);
				service = ServiceUI.printDialog(getGraphicsConfiguration(),
						this.getX(), this.getY(), new PrintService[] { printService },
						printService, null, printerAset);

				if (service != null) {
					Media mediaNow = (Media) printerAset.get(Media.class);
					// a chosen tray is passed on as SunAlternateMedia
					currentPrinterAset.remove(SunAlternateMedia.class);
					if (mediaNow instanceof MediaTray) {
						SunAlternateMedia sunMedia = new SunAlternateMedia(
								mediaNow);
						printerAset.add(sunMedia);
					}

					if (mediaNow != null && mediaNow instanceof MediaSizeName) {
						setCurrentMediaInCombo(mediaNow);
					}
					currentPrinterAset.addAll(printerAset);
				}
			} catch (Throwable pe) {
				JOptionPane.showMessageDialog(getParent(),
						"Błąd wydruku. " + pe.getMessage());
				log.log(Level.CONFIG, "Błąd drukowania", pe);
				return false;
			}
			// True only when the user confirmed the dialog. With no print services at all the
			// result is false.
			selectionVisible = (service != null);
		}
		return selectionVisible;
	}

	private void setCurrentOrientationInRadio(PrintoutControl.Format.Orientation orientation) {
		// Any orientation other than HOR or VER maps to null. Then no button is clicked and the
		// horizontal icon is shown.
		setCurrentOrientationInRadio(orientation == PrintoutControl.Format.Orientation.HOR ? OrientationRequested.LANDSCAPE
				: orientation == PrintoutControl.Format.Orientation.VER ? OrientationRequested.PORTRAIT
						: null);
	}

	private void setCurrentOrientationInRadio(OrientationRequested orientation) {
		// doClick fires the buttons' action listeners, as a user click would.
		if (orientation == OrientationRequested.LANDSCAPE)
			orientationHorizontalButton_1.doClick();
		if (orientation == OrientationRequested.PORTRAIT)
			orientationVerticalButton_1.doClick();
		orientationLabel_1.setIcon(orientation == OrientationRequested.PORTRAIT ? orientationImageVer
				: orientationImageHor);
	}

	private void setCurrentMediaInCombo(Media mediaUsed) {
		// Indexes printers by the combo's selected index, so the combo order must match the
		// printers list.
		PrinterProperties props = printers.get(cmbPrinter_1.getSelectedIndex());
		Collection<MediaSizeName> medias = props.getSupportedPaperFormats()
				.values();
		for (Media media : medias) {
			// Media are matched by their string form. The loop does not stop, so the last match is
			// selected.
			if (mediaUsed.toString().equals(media.toString())) {
				Dimension dim = props.getDimensions().get(
						media.toString().toUpperCase());
				// Dimensions are loaded on demand the first time a media is used.
				if (dim == null) {
					PrinterUtils.loadDimensionAndMargins(media, props);
					dim = props.getDimension(media.toString().toUpperCase());
				}
				PrintoutControl.Format formatInDb = new PrintoutControl.Format(dim.width, dim.height,
						media.toString(), media.toString());
				cmbFormats_1.setSelectedItem(new FormatModel(media.toString(), media, formatInDb));
			}
		}
	}

	

	/**
	 * Sets the fixed reference angle from the zero-angle field (or clears it
	 * when the field is empty or "0") and repaints the map.
	 */
	private void setZeroAngle() {
		// The check is textual: empty or exactly "0" clears the fixed angle, but "0.0" is parsed.
		// Non-numeric text throws NumberFormatException.
		if (txtAngleZero.getText().length() != 0 && !txtAngleZero.getText().equals("0")) {
			double grads = new Double(txtAngleZero.getText());
			fixedAngle = getFormattedRadianAngle(grads);
			String gradsFormatted = getFormattedAngle(fixedAngle);
			// The field is rewritten with the formatted form of the stored angle.
			txtAngleZero.setText(gradsFormatted); //format
			currentAngle = fixedAngle;
			showCurrentAngle(fixedAngle);
		} else {
			fixedAngle = null;
			currentAngle = 0.0;
			showCurrentAngle(currentAngle);
		}	
		mapView.repaint(MapObjectBag.PaintAction.Mode.Plain);
	}

	private void changeSheetPosition() {
		if (isPrintoutControlSet) {
			PrintoutControl.Justify corner = getCorner();
			//only when the exact corner selected
			int x = corner != null ? getPaperXShiftFromControl() : 0;
			int y = corner != null ? getPaperYShiftFromControl() : 0;
			printoutControl.changeSheetPosition(corner, x, y);
			mapView.repaint(MapObjectBag.PaintAction.Mode.Plain);
		}
	}

	private void rescalePrintoutControl(double oldScale, double newScale) {
		if (isPrintoutControlSet) {
			PrintoutControl.Justify corner = getCorner();
			int x = corner != null ? getPaperXShiftFromControl() : 0;
			int y = corner != null ? getPaperYShiftFromControl() : 0;
			boolean isSuccess = printoutControl.fitSheetToScale(corner, x, y,
				oldScale, newScale);
			// Parameters are refreshed and the map fully renewed only when the fit succeeded.
			// Otherwise a message is shown and nothing changes.
			if (isSuccess) {
				updateToPrintoutControlParameters();
				mapView.repaint(MapObjectBag.PaintAction.Mode.Renew);
			} else
				JOptionPane.showMessageDialog(getParent(),
						"Dopasowanie niemożliwe.");
		}	
	}



	private void updateFrameVariablesAndTable() {
		// Settings come from the printout control once it is set, otherwise from the chosen
		// boundary.
		PrintSettingsEvent printSettingsEvent = isPrintoutControlSet ? printoutControl
				.getPrintSettingsEvent() : getPrintSettingsEvent(choosenBoundary);
		printSettingsChanged(printSettingsEvent, false);
		updateFrameVariables(false);
		updateFrameTable();
	}



	/**
	 * Change sheet size and update parameters in the PrintoutControl
	 */
	private void changeSheetSize(long width, long height) {
			PrintoutControl.Justify corner = getCorner();
			int x = corner != null ? getPaperXShiftFromControl() : 0;
			int y = corner != null ? getPaperYShiftFromControl() : 0;
			printoutControl.changeSheetSize(corner, x, y, width, height);
			updateFrameVariablesAndTable();
			mapView.repaint(MapObjectBag.PaintAction.Mode.Plain);
	}

	private void changeView(Boundary boundary) {
			printoutControl.initViewArea(boundary);
			updateToPrintoutControlParameters();
			mapView.repaint(MapObjectBag.PaintAction.Mode.Plain);
	}

	private void changeViewSize(long width, long height) {
			PrintoutControl.Justify corner = getCorner();
			int x = corner != null ? getPaperXShiftFromControl() : 0;
			int y = corner != null ? getPaperYShiftFromControl() : 0;
			printoutControl.changeViewSize(corner, x, y, width,
					height);
			// The frame table is updated before the control parameters are pulled back.
			updateFrameVariablesAndTable();
			updateToPrintoutControlParameters();
			mapView.repaint(MapObjectBag.PaintAction.Mode.Plain);
	}

	/**
	 * Index 0 is width and index 1 is height. Margins are added on both sides, e.g. minimal 1000 x
	 * 700 with left/right 5/5 and top/bottom 10/10 gives 1010 x 720.
	 */
	private long[] getSheetSizeWithShiftProposal() {
		int xShift = getPaperXShiftFromControl();
		int yShift = getPaperYShiftFromControl();
		long[] fullViewSize = printoutControl.getMinimalSheetSize(getCorner(), xShift, yShift);
		int mb = getMarginBottom();
		int mt = getMarginTop();
		int ml = getMarginLeft();
		int mr = getMarginRight();
		// The addition is skipped only when both margins of a pair are not positive.
		if (mb > 0 || mt > 0) {
			fullViewSize[1] = fullViewSize[1] + mb + mt;
		}
		if (ml > 0 || mr > 0) {
			fullViewSize[0] = fullViewSize[0] + ml + mr;
		}
		return fullViewSize;
	}


}
