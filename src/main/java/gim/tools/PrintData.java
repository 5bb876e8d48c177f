/*
 * Contract between the printout tools and whatever holds the print settings. Implementations
 * expose scale, rotation angle, page format, margins per format and orientation, and the chosen
 * user frame with its items and parsed symbols. They also expose flags that limit how the view may
 * be moved, resized or rotated. Setters for scale, page format and angle sit beside the getters.
 * updateFrameVariables, updateToPrintoutControlParameters and setPageSizeToViewSize let a caller
 * ask the implementation to recompute its state.
 */
package gim.tools;

import gim.adapter.MapObjectBag;
import gim.graph.PrintUserFrame;
import gim.graph.SymbolParsed;
import gim.print.PrintoutDialog;
import gim.util.PrintRasterProperty;

import java.awt.geom.Area;
import java.awt.print.PageFormat;
import java.util.List;
import java.util.Map;
import java.util.Set;

public interface PrintData {

	/**
	 * Same signature as the single method of PrintSettingsListener, so an implementation can also
	 * declare that interface without further code.
	 */
	void printSettingsChanged(PrintSettingsEvent evt, boolean isViewModified);

	void showCurrentAngle(Double angleToShow);

	void updateTextViewTextFields(double leftBottomTextViewX, double leftBottomTextViewY, double widthPlusSides, double heightPlusSides, double alpha, boolean forceSet);

	double getScale();

	void setScale(double scale);

	PrintUserFrame getSelectedUserFrame();

	Map<String, SymbolParsed> getSelectedFrameSymbolsParsed();

	List<IPrintItem> getAllSelectedItems(PrintUserFrame selectedUserFrame);

	String getWaterMark();

	PageFormat getPageFormat();

	void setPageFormat(PageFormat pageFormat);

	boolean getDescriptionVisibility();

	DrawableSelection getDrawableTool();

	boolean isAlignmentMarking();

	MapObjectBag.RenderMode getRenderMode();

	void setPageSizeToViewSize();

	PrintoutControl.Format.Orientation getOrientation();

	PrintoutControl.Format getChoosenFormat();

	PrintRasterProperty getRasterProperty();

	Area getSelectedArea();

	boolean isSheetRotationAllowed();

	boolean isViewResizeAllowed();

	boolean isPrintout90Rotated();

	/**
	 * Each margin is asked for a given format and orientation rather than for the current
	 * settings, so a caller can query a layout before it is chosen.
	 */
	double getMarginLeft(PrintoutControl.Format choosenFormat, PrintoutControl.Format.Orientation orientation);

	double getMarginRight(PrintoutControl.Format choosenFormat, PrintoutControl.Format.Orientation orientation);

	double getMarginBottom(PrintoutControl.Format choosenFormat, PrintoutControl.Format.Orientation orientation);

	double getMarginTop(PrintoutControl.Format choosenFormat, PrintoutControl.Format.Orientation orientation);

	PrintoutDialog.FormatMargins getFormatMargin(PrintoutControl.Format choosenFormat);

	boolean isViewMoveAllowed();

	boolean isViewUnrestricted();

	void updateFrameVariables(boolean recalculatedAngle);

	double getCurrentAngle();

	void setCurrentAngle(double angle);

	@Deprecated
	void viewSizeChanged();	// TODO: usunã¹æ i rozdzieliæ

	void updateToPrintoutControlParameters();

	PrintoutControl.Justify getCorner();

	int[] getShift();

	Set<Long> getNoClippedHandents();

}
