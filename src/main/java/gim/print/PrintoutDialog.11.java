package gim.print;

import gim.GimDefaultImpl;
import gim.adapter.MapObjectBag;
import gim.core.Boundary;
import gim.core.FlaggedBoundary;
import gim.meta.GiDocument;
import gim.printer.PrinterProperties;
import gim.printer.PrinterUtils;
import gim.tools.DrawableSelection;
import gim.tools.PrintData;
import gim.tools.PrintSettingsEvent;
import gim.tools.PrintSettingsListener;
import gim.tools.PrintoutControl;
import gim.tools.ViewChangedListener;
import gim.util.ActiveColorsMap;
import gim.util.PrintRasterProperty;
import java.awt.Dimension;
import java.awt.event.WindowFocusListener;
import java.awt.geom.Area;
import java.awt.geom.Point2D;
import java.awt.print.PageFormat;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.print.attribute.standard.Media;
import javax.print.attribute.standard.MediaSizeName;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.xml.ws.Holder;

public class PrintoutDialog extends BaseDialog implements PrintSettingsListener, WindowFocusListener, PrintData,
		ViewChangedListener {
	private static final Logger log = Logger.getLogger(PrintoutDialog.class.getPackage().getName());
	//the always actual data for lastly printed boundary
	private Boundary choosenBoundary = null;
	/**
	 * Holders let reInitializePrintoutControl read and write format and orientation as in-out
	 * values.
	 */
	private Holder<PrintoutControl.Format> choosenFormat = new Holder<>(PrintoutControl.Format.A4);
	private Holder<PrintoutControl.Format.Orientation> choosenOrientation = new Holder<>(PrintoutControl.Format.Orientation.VER);

	public enum UserLock {
		NONE, ORIENTATION, FORMAT, SCALE
	}

	//state of some specific aspects of dialog
	private UserLock userLock = UserLock.SCALE;

	/**
	 * Snapshot of the dialog settings, written by storeLastState() and applied by restore().
	 */
	public static class State {
		public double scale = 0.0;
		public PrintoutControl.Format.Orientation orientation = null;
		public PrintoutControl.Format format = null;
		public IdentifiableObject frameName = null;
		public Boundary plainViewBoundary = null;
		public Boundary plainSheetBoundary = null;
		public Boundary outerBoundary = null;
		//variables used to describe, what user could have chosen not saved in other variables
		public boolean printColorNormal;//do we print normally (color)
		public boolean printColorCustom;//Do we print with custom color mapping ?
		public String printColorMapping;//When we print with custom color mapping, what mapping we chose ?
		public ActiveColorsMap printColorMappingMap;
		public boolean moveTextAuto;
		public double angle = 0.0;//angle of printed sheet
		public String frameClauseName;
		public int viewKindIndex;//index of the chosen view kind
		public String printer;
		public boolean moveAny;
		public boolean moveCenter;
		public boolean moveLeftBottom;
		public int leftBottomX;
		public int leftBottomY;
		public int customScale;
		public boolean isCustomScaleChosen;
		public int viewWidth;
		public int viewHeight;
		public int pageWidth;
		public int pageHeight;
		public Double zeroAngle;
		public boolean wasAngleFixed;
	}

	//list of applied printers
	List<gim.printer.PrinterProperties> printers = null;
	private JPanel attributesPanel = null;
	private JComboBox frameList_1;//list of available frames
	private JComboBox clauseComboBox_1;
	private JRadioButton scale1to250Button_1;
	private JRadioButton scale1to500Button_1;
	private JRadioButton scale1to1000Button_1;
	private JRadioButton scale1to2000Button_1;
	private JRadioButton scale1to5000Button_1;
	private JRadioButton scale1to10000Button_1;
	private JRadioButton rbScaleToCustomButton_1;
	private JTextField txtCustomScale_1;
	private JTextField widthText_1;
	private JTextField heightText_1;
	private JRadioButton orientationHorizontalButton_1;
	private JRadioButton orientationVerticalButton_1;
	private JCheckBox rotatePrintout90CheckButton_1;
	private JRadioButton printColorButton_1;
	private JRadioButton customColorButton_1;
	private JComboBox cmbCustomColorConfiguration_1;
	public PrintoutControl printoutControl = null;
	public DrawableSelection drawableTool = null;
	private Boundary markedObjectsBoundary = null;
	private Boundary selectedAreaBoundary = null;
	private Area selectedArea = null;
	private JComboBox cmbPrinter_1;
	private FormatComboBox cmbFormats_1;
	/**
	 * Multiplying by 1000 gives the scale denominator, so 0.5 is 1:500.
	 */
	public double scale = 0.5;
	private IAppPrintoutControl mapView = null;
	private JCheckBox moveDescriptionCheckButton_1;
	private JTextField widthViewSizeField_1;
	private JTextField heightViewSizeField_1;
	private JTextField txtPositionY_2;//in fact - txtPositionX
	private JTextField txtPositionX_2;//in fact - txtPositionY

	public PageFormat pageFormat = null;
	public MapObjectBag.RenderMode renderMode = MapObjectBag.RenderMode.PrintMono;//currently set rendermode

	private Double fixedAngle = null;
	private boolean wasAngleFixed = false;
	private double currentAngle = 0;
	private boolean lockScale = false;
	private Dimension lockedViewSize = null;

	//if is rendered at the moment
	private boolean isPrintoutControlSet;
	//view area fixed by the application
	private boolean isViewAreaFixedByApp;
	private Long referenceObject;
	//file location of frames file
	private String framesFileLocation = null;
	private JCheckBox cbBlockMapRange;
	private JRadioButton rbPositionCenterPrintout;
	private JRadioButton rbAnyPositionPrintout;
	private JRadioButton rbLeftDownPositionPrintout;
	private JComboBox cmbAlignment_1;

	//getters block
	@Override
	public DrawableSelection getDrawableTool() {
		return drawableTool;
	}

	@Override
	public MapObjectBag.RenderMode getRenderMode() {
		return renderMode;
	}

	public PrintUserConfiguration getPrintUserConfiguration() {
		return userConfiguration;
	}

	//methods - setters block
	private void setPageSize(String widthIn, String heightIn) {
		widthText_1.setText(widthIn);
		heightText_1.setText(heightIn);

	}

	@Override
	public void setPageSizeToViewSize() {
		String wv = widthViewSizeField_1.getText();
		String hv = heightViewSizeField_1.getText();
		String wp = widthText_1.getText();
		String hp = heightText_1.getText();
		int resultW = 0, resultH = 0;

		int wViewInt = new Integer(wv);
		int hViewInt = new Integer(hv);

		int wPageInt = new Integer(wp);
		int hPageInt = new Integer(hp);
		if (wPageInt < wViewInt)
			resultW = wViewInt;
		else
			resultW = wPageInt;
		if (hPageInt < hViewInt)
			resultH = hViewInt;
		else
			resultH = hPageInt;
	}

	@Override
	public void viewChanged(FlaggedBoundary newBoundary, FlaggedBoundary oldBoundary) {
	}

	public void initBoundaries(FlaggedBoundary graphicsToolBoundary, Boundary markedObjectsBoundary,
			FlaggedBoundary currentBoundary) {
		this.markedObjectsBoundary = markedObjectsBoundary;
		selectedAreaBoundary = graphicsToolBoundary;
	}

	@Override
	public PrintoutControl.Format.Orientation getOrientation() {
		return choosenOrientation.value;
	}

	//recalculates the view boundary according to the chosen alignment and refreshes the printout control
	public boolean reInitializePrintoutControl(double scale, Holder<PrintoutControl.Format> formatInOut,
			Holder<PrintoutControl.Format.Orientation> orientationInOut, Boundary boundary, boolean forceScale,
			boolean canModifyBoundary, UserLock userLock, boolean doNotModifyOrientation) {
		boolean result = true;
		try {
			GiDocument doc = GimDefaultImpl.getInstance().getDocument();
			// The locked scale is passed as its denominator: scale 0.5 becomes 500, matching the
			// 1:500 button. Without a lock, -1 is passed.
			if (lockScale)
				forceScale((int) (scale * 1000.), true);
			else
				forceScale(-1, true);

			Point2D.Double center = boundary.getCenter();
			// Alignment modes are matched by their exact display text, so any change to a label in
			// cmbAlignment_1 must be repeated here. With no selection, the boundary argument is
			// used as given.
			if (cmbAlignment_1.getSelectedIndex() != -1 && cmbAlignment_1.getSelectedItem().equals("Obszar")) {
				// The stored area and marked-objects boundaries are copied, so the in-place resize
				// below leaves them unchanged. A null boundary here throws, and the catch block
				// handles it.
				boundary = new Boundary(selectedAreaBoundary.xMin, selectedAreaBoundary.yMin, selectedAreaBoundary.xMax,
						selectedAreaBoundary.yMax);
				center = selectedAreaBoundary.getCenter();
			} else if (cmbAlignment_1.getSelectedIndex() != -1
					&& cmbAlignment_1.getSelectedItem().equals("Zaznaczone obiekty")) {
				boundary = new Boundary(markedObjectsBoundary.xMin, markedObjectsBoundary.yMin,
						markedObjectsBoundary.xMax, markedObjectsBoundary.yMax);
				center = markedObjectsBoundary.getCenter();
			} else if (cmbAlignment_1.getSelectedIndex() != -1
					&& cmbAlignment_1.getSelectedItem().equals("Bie\u017c\u0105cy widok")) {
				boundary = doc.mapObjectBag.coordinateSystem.getBoundary();
				center = boundary.getCenter();
			}

			if (isViewSizeFixedByFrame || isViewAreaFixedByApp)
				modifyBoundaryToLockedSize(center, boundary);

			updateTextViewTextFields(boundary.xMin, boundary.xMax, boundary.yMin, boundary.yMax, scale, false);

			PrintoutControl.Format formatIn = formatInOut.value;
			PrintoutControl.Format.Orientation orientationIn = orientationInOut.value;
			if (formatIn != formatInOut.value)
				setFormatTo(formatInOut.value);
			if (orientationIn != orientationInOut.value)
				setCurrentOrientationInRadio(orientationInOut.value);

			if (isPrintoutControlSet) {
				if (canModifyBoundary) {
					changeView(boundary);
					printoutControl.refreshCrosses();
				}
				if (userLock != UserLock.FORMAT)
					adjustFormatForPrintout(userLock);
				else
					changeSheetSize(new Integer(widthText_1.getText()).intValue(),
							new Integer(heightText_1.getText()).intValue());
				setCurrentOrientationInRadio(choosenOrientation.value);
			}

			// Without a rendered control, the event is built from the computed boundary.
			PrintSettingsEvent printSettingsEvent = isPrintoutControlSet ? printoutControl.getPrintSettingsEvent()
					: getPrintSettingsEvent(boundary);
			printSettingsChanged(printSettingsEvent, true);

			if (isPrintoutControlSet && result)
				mapView.repaint(MapObjectBag.PaintAction.Mode.Plain);
		} catch (Exception e) {
			log.log(Level.CONFIG, "B\u0142\u0105d rysowania printoutControl", e);
		}
		choosenBoundary = printoutControl.getRotatedViewBoundary();
		mapView.repaint(MapObjectBag.PaintAction.Mode.Renew);
		return result;
	}

	//resizes the boundary around the center to the locked view size
	private void modifyBoundaryToLockedSize(Point2D.Double center, Boundary boundary) {
		// The locked size is computed on first use only.
		if (lockedViewSize == null)
			calculateLockedViewSize();
		if (isViewSizeFixedByFrame || isViewAreaFixedByApp) {
			// Half the locked pixel size times the scale field gives the half-extent in map units.
			// For example, 800 px at scale 0.5 gives dx = 200, so the boundary is 400 wide. The
			// field is used, not the scale argument of reInitializePrintoutControl.
			double dx = lockedViewSize.width / 2. * scale;
			double dy = lockedViewSize.height / 2. * scale;
			boundary.xMin = center.x - dx;
			boundary.yMin = center.y - dy;
			boundary.xMax = center.x + dx;
			boundary.yMax = center.y + dy;
		}
	}

	//calculate outer boundary (sizes in real meters on map)
	//according to format Boundary and scale
	private Boundary calculateOuterBoundary(PrintoutControl.Format format, Boundary boundary,
			PrintoutControl.Format.Orientation orticalOrientaion, double scale) {
		Point2D.Double center = boundary.getCenter();
		// Extents come from the format's horizontal and vertical size for the given orientation.
		// For example, a size of 200 at scale 2 gives dx = 200, so the boundary is 400 wide around
		// the same center.
		double dx = format.getHor(orticalOrientaion) / 2. * scale;
		double dy = format.getVer(orticalOrientaion) / 2. * scale;
		Boundary outerBoundary = new Boundary(center.x - dx, center.y - dy, center.x + dx, center.y + dy);
		return outerBoundary;
	}

	private void setOrientation(PrintoutControl.Format.Orientation orientation) {
		choosenOrientation.value = orientation;
		// Listeners are switched off while the radios are set, so the programmatic selection does
		// not fire a settings change. They are always switched back on.
		setAreListenersActive(false);

		orientationVerticalButton_1.setSelected(orientation == PrintoutControl.Format.Orientation.VER);
		orientationHorizontalButton_1.setSelected(orientation == PrintoutControl.Format.Orientation.HOR);

		setAreListenersActive(true);
	}

	/**
	 * Modifies the boundary so that its dimension(in meters) is the same as size(in pixels)
	 * @param size
	 * @param boundary
	 * @return
	 */
	private Boundary modifyBoundaryToDimension(Dimension size, Boundary boundary) {
		// The boundary is changed in place, and the same object is returned.
		Point2D.Double center = boundary.getCenter();
		double dx = size.width / 2. * scale;
		double dy = size.height / 2. * scale;
		boundary.xMin = center.x - dx;
		boundary.yMin = center.y - dy;
		boundary.xMax = center.x + dx;
		boundary.yMax = center.y + dy;
		return boundary;
	}

	@Override
	public PrintoutControl.Format getChoosenFormat() {
		return choosenFormat.value;
	}

	public boolean isCurrentFrameViewOrientationEditable() {
		return isCurrentFrameOrientationEditable;
	}

	//events block
	public void restore() {
		if (lastState != null) {
			if (!isFrameFixed && frameList_1.getItemCount() > 0 && lastState.frameName != null) {
				frameList_1.setSelectedItem(lastState.frameName);
				frameSelected();
			}

			if (clauseComboBox_1.getItemCount() > 0 && lastState.frameClauseName != null) {
				clauseComboBox_1.setSelectedItem(lastState.frameClauseName);
				frameSelected();
				// The clause is selected again after frameSelected(), so the stored clause stays
				// selected whatever frameSelected() does to the combo.
				clauseComboBox_1.setSelectedItem(lastState.frameClauseName);

			}

			// Restore runs with no user lock, so reInitializePrintoutControl goes through
			// adjustFormatForPrintout rather than the fixed-size path.
			userLock = UserLock.NONE;

			// region ustawienie skali do wydruku
			scale = lastState.scale;
			calculateLockedViewSize();

			// Exact comparison works because the values come back unchanged from the stored state.
			// A custom scale matches no preset and leaves the preset buttons untouched.
			if (scale == 0.25)
				scale1to250Button_1.setSelected(true);
			else if (scale == 0.5)
				scale1to500Button_1.setSelected(true);
			else if (scale == 1.)
				scale1to1000Button_1.setSelected(true);
			else if (scale == 2.)
				scale1to2000Button_1.setSelected(true);
			else if (scale == 5.)
				scale1to5000Button_1.setSelected(true);
			else if (scale == 10.)
				scale1to10000Button_1.setSelected(true);
			// endregion

			for (int i = 0; i < printers.size(); i++) {
				PrinterProperties props = printers.get(i);
				if (props.name.equals(lastState.printer))
					cmbPrinter_1.setSelectedItem(lastState.printer);
			}
			choosenFormat.value = lastState.format;

			Media media = null;
			if (choosenFormat.value != PrintoutControl.Format.AX) {

				// This needs a selected printer whose combo index matches its position in
				// printers. An index of -1 throws here, and restore does not catch it.
				PrinterProperties props = printers.get(cmbPrinter_1.getSelectedIndex());
				Collection<MediaSizeName> medias = props.getSupportedPaperFormats().values();
				for (Iterator iterator = medias.iterator(); iterator.hasNext();) {
					Media candidate = (Media) iterator.next();

					// Media is matched by comparing the format's mediaName with Media.toString().
					// Without a match, no format is selected.
					if (choosenFormat.value.mediaName.equals(candidate.toString())) {
						media = candidate;
						break;
					}
				}

				if (media != null) {
					// Dimensions are cached under the upper-case media name and loaded from the
					// printer on a miss.
					Dimension dim = (Dimension) props.getDimensions().get(media.toString().toUpperCase());
					if (dim == null) {
						PrinterUtils.loadDimensionAndMargins(media, props);
						dim = props.getDimension(media.toString().toUpperCase());
					}

					PrintoutControl.Format format = new PrintoutControl.Format(dim.width, dim.height, media.toString(),
							media.toString());
					// setSelectedItem matches by equals, so a fresh FormatModel selects only if
					// FormatModel compares by content.
					cmbFormats_1.setSelectedItem(new FormatModel(media.toString(), media, format));
				}
			} else
				setUserFormat();
			choosenOrientation.value = lastState.orientation;
			// Any value other than HOR, null included, selects the vertical radio.
			if (choosenOrientation.value == PrintoutControl.Format.Orientation.HOR) {
				setAreListenersActive(false);
				orientationHorizontalButton_1.setSelected(true);
				setAreListenersActive(true);
			} else {
				setAreListenersActive(false);
				orientationVerticalButton_1.setSelected(true);
				setAreListenersActive(true);
			}

			// region ustawienie parametru moveTextAuto
			if (lastState.moveTextAuto) {
				moveDescriptionCheckButton_1.setSelected(true);
			} else
				moveDescriptionCheckButton_1.setSelected(false);
			// endregion

			currentAngle = lastState.angle;
			wasAngleFixed = lastState.wasAngleFixed;
			showCurrentAngle(currentAngle);

			// canModifyBoundary is false, so restoring does not move the view. Only format,
			// orientation and settings are refreshed.
			reInitializePrintoutControl(scale, choosenFormat, choosenOrientation, choosenBoundary, false, false,
					userLock, !isCurrentFrameOrientationEditable);
		}
	}

	public void storeLastState() {
		if (lastState == null)
			lastState = new State();
		lastState.scale = scale;

		// Orientation is read from the radios. If neither is selected, it falls back to
		// choosenOrientation.
		lastState.orientation = orientationHorizontalButton_1.isSelected() ? PrintoutControl.Format.Orientation.HOR
				: orientationVerticalButton_1.isSelected() ? PrintoutControl.Format.Orientation.VER
				: choosenOrientation.value;

		lastState.format = choosenFormat.value;
		double[] coords = printoutControl.getViewCoords();
		// The coordinates are taken in xMin, yMin, xMax, yMax order, as the Boundary constructor
		// expects.
		lastState.plainViewBoundary = new Boundary(coords[0], coords[1], coords[2], coords[3]);

		lastState.plainSheetBoundary = new Boundary(printoutControl.getPlainSheetBoundary());

		// These fields must hold integers. A NumberFormatException propagates to the caller, and
		// lastState is left partly updated.
		lastState.viewWidth = new Integer(widthViewSizeField_1.getText());
		lastState.viewHeight = new Integer(heightViewSizeField_1.getText());
		lastState.pageWidth = new Integer(widthText_1.getText());
		lastState.pageHeight = new Integer(heightText_1.getText());

		lastState.outerBoundary = isPrintoutControlSet ? printoutControl.getPlainSheetBoundary() : null;
		lastState.angle = currentAngle;
		lastState.wasAngleFixed = wasAngleFixed;
		lastState.zeroAngle = fixedAngle;

		if (frameList_1.getSelectedIndex() != -1)
			lastState.frameName = (IdentifiableObject) frameList_1.getSelectedItem();
		else
			lastState.frameName = null;

		lastState.viewKindIndex = cmbAlignment_1.getSelectedIndex();

		// The clause name is updated only while the attributes panel is visible. Otherwise the
		// previous value stays. The else belongs to the inner if.
		if (attributesPanel.isVisible())
			if (clauseComboBox_1.getSelectedIndex() != -1)
				lastState.frameClauseName = (String) clauseComboBox_1.getSelectedItem();
			else
				lastState.frameClauseName = null;

		lastState.printColorNormal = printColorButton_1.isSelected();
		// A missing custom color button counts as not selected. The mapping fields are written
		// only for a custom selection and otherwise keep their earlier values.
		lastState.printColorCustom = customColorButton_1 != null ? customColorButton_1.isSelected() : false;
		if (customColorButton_1 != null && customColorButton_1.isSelected()) {
			lastState.printColorMapping = (cmbCustomColorConfiguration_1.getSelectedIndex() != -1) ?

					//set name of mapping
					((CustomColorsModel) cmbCustomColorConfiguration_1.getSelectedItem()).configName
					//if not set this to null - that will show, that there was no selected mapping
					: null;

			//set mapping

			lastState.printColorMappingMap = GimDefaultImpl.getInstance().getDocument().mapObjectBag.colorMapping;
		}

		lastState.moveTextAuto = moveDescriptionCheckButton_1.isSelected();

		lastState.printer = (String) cmbPrinter_1.getSelectedItem();

		lastState.moveAny = rbAnyPositionPrintout.isSelected();
		lastState.moveCenter = rbPositionCenterPrintout.isSelected();
		lastState.moveLeftBottom = rbLeftDownPositionPrintout.isSelected();
		// leftBottomX is read from txtPositionY_2 and leftBottomY from txtPositionX_2. Empty text
		// counts as 0.
		lastState.leftBottomX = new Integer(txtPositionY_2.getText().length() == 0 ? "0" : txtPositionY_2.getText());
		lastState.leftBottomY = new Integer(txtPositionX_2.getText().length() == 0 ? "0" : txtPositionX_2.getText());

		// Empty custom scale text falls back to the current scale as a denominator, for example
		// 0.5 gives 500.
		lastState.customScale = new Integer(txtCustomScale_1.getText().length() == 0 ? "" + (int) (scale * 1000) : txtCustomScale_1.getText());
		lastState.isCustomScaleChosen = rbScaleToCustomButton_1.isSelected();
	}

	public static State getLastState() {
		return lastState;
	}

	//holds a value of last State of dialog (parameters used to print the frame)
	private static State lastState = null;

	private PrintUserFrameManager printUserFrameManager = null;

	private PrintUserConfiguration userConfiguration = null;
	private boolean isCurrentFrameOrientationEditable = true;

	@Override
	public PrintRasterProperty getRasterProperty() {
		return rasterProperty;
	}

	public void setRasterProperty(PrintRasterProperty rasterProperty) {
		this.rasterProperty = rasterProperty;
	}

	private boolean isViewSizeFixedByFrame = false;
	private PrintRasterProperty rasterProperty;
	private boolean isFrameFixed;

	@Override
	public Area getSelectedArea() {
		return selectedArea;
	}

	@Override
	public boolean isSheetRotationAllowed() {
		// Rotation needs both a free angle and an unblocked map range.
		return !isAngleFixed() && !cbBlockMapRange.isSelected();
	}

	public boolean isSheetRotationEditable() {
		return wasAngleFixed && !cbBlockMapRange.isSelected();
	}

	@Override
	public boolean isViewResizeAllowed() {
		// Resizing is blocked by a frame-fixed size, an app-fixed area or a blocked map range.
		// Moving is blocked only by the last two.
		return !isViewSizeFixedByFrame && !isViewAreaFixedByApp && !cbBlockMapRange.isSelected();
	}

	@Override
	public boolean isViewMoveAllowed() {
		return !isViewAreaFixedByApp && !cbBlockMapRange.isSelected();
	}

	@Override
	public boolean isViewUnrestricted() {
		return rbAnyPositionPrintout.isSelected();
	}

	@Override
	public boolean isPrintout90Rotated() {
		return rotatePrintout90CheckButton_1.isSelected();
	}

	public Long getReferenceObject() {
		return referenceObject;
	}

	public String getFramesFileLocation() {
		return framesFileLocation;
	}

	public void setReferenceObject(Long referenceObject) {
		this.referenceObject = referenceObject;
	}

	@Override
	public void updateFrameVariables(boolean updateOnlyLocalVariables) {
		// Before the control is rendered, the corners of choosenBoundary are used in the order
		// (xMin,yMin), (xMin,yMax), (xMax,yMax), (xMax,yMin). This requires choosenBoundary to be
		// set.
		printUserFrameManager.updateSelectedFrameVariables(true,
				isPrintoutControlSet ? printoutControl.getViewPoints() : new Point2D.Double[] {

						new Point2D.Double(choosenBoundary.xMin, choosenBoundary.yMin),
						new Point2D.Double(choosenBoundary.xMin, choosenBoundary.yMax),
						new Point2D.Double(choosenBoundary.xMax, choosenBoundary.yMax),
						new Point2D.Double(choosenBoundary.xMax, choosenBoundary.yMin) }

				, false);
	}

	private boolean doUpdateFrameVariables;

	public void setDoUpdateDatabaseVariables(boolean doUpdateFrameVariables) {
		this.doUpdateFrameVariables = doUpdateFrameVariables;
	}

	public void resetLastState() {
		lastState = null;
	}

	@Override
	public void setPageFormat(PageFormat pf) {
		this.pageFormat = pf;
	}
}
