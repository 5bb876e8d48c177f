package gim.print;

import gim.GimDefaultImpl;
import gim.adapter.MapObjectBag;
import gim.core.Boundary;
import gim.dynamic.JobScheduler;
import gim.graph.PrintUserFrame;
import gim.meta.GiDocument;
import gim.raster.ResourceConsumer;
import gim.raster.mappedimage.MappedFileBuffer;
import gim.tools.PrintData;
import gim.tools.PrintSettingsListener;
import gim.tools.PrintoutControl;
import gim.tools.Toolkit;
import gim.tools.ViewChangedListener;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowFocusListener;
import java.awt.geom.Area;
import java.awt.print.Book;
import java.awt.print.PageFormat;
import java.awt.print.PrinterJob;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.print.attribute.standard.Chromaticity;
import javax.print.attribute.standard.Copies;
import javax.print.attribute.standard.PrintQuality;
import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;
import javax.xml.ws.Holder;

import sun.print.SunAlternateMedia;

/**
 * Print settings dialog implementation. It is responsible to display print
 * settings dialog and process settings.
 * 
 */
public class PrintoutDialog extends BaseDialog
		implements PrintSettingsListener, WindowFocusListener, PrintData, ViewChangedListener {

	private Chromaticity chromacity = null;
	private Copies copies = null;
	private PrintQuality quality = null;

	PrinterJob printerJob = null;
	PrintRequestAttributeSet currentPrinterAset = null;

	private static final Logger log = Logger
			.getLogger(PrintoutDialog.class.getPackage().getName());

	private JButton printButton = null;
	private JButton hideButton = null;
	private JButton cancelButton = null;

	private javax.swing.JPanel framePanel = null;
	private JComboBox frameList_1;

	private ButtonGroup scaleGroup = null;
	private JTextField txtCustomScale_1;

	private ActionListener scaleChanged;

	private int cmbAlignmentIdx = -1;

	/**
	 * printoutControl class instance.
	 */
	public PrintoutControl printoutControl = null;

	private Boundary markedObjectsBoundary = null;
	private Boundary selectedAreaBoundary = null;
	private Area selectedArea = null;
	private Boundary choosenBoundary = null;
	private Boundary outerBoundary = null;
	private Holder<PrintoutControl.Format> choosenFormat = new Holder<PrintoutControl.Format>(PrintoutControl.Format.A4);
	private Holder<PrintoutControl.Format.Orientation> choosenOrientation = new Holder<PrintoutControl.Format.Orientation>(PrintoutControl.Format.Orientation.VER);

	public double scale = 0.5;
	public double originalScale;

	private IAppPrintoutControl mapView = null;
	public PageFormat pageFormat = null;

	private JTextField txtPositionY_2;

	private Double fixedAngle = null;

	// czy zadano kat zero
	private boolean wasAngleFixed = false;

	// obecny kąt
	private double currentAngle = 0.0;

	private boolean lockScale = false;
	private Dimension lockedViewSize = null;

	/**
	 * Records which print parameter the user fixed last. Choosing a source resets it to NONE, and
	 * changing the scale sets SCALE.
	 */
	public enum UserLock {
		NONE,
		ORIENTATION,
		FORMAT,
		SCALE
	}

	private UserLock userLock = UserLock.SCALE;

	/**
	 * Static, so the "Poprzedni wydruk" entry is offered to every later dialog once any state has
	 * been stored.
	 */
	private static State lastState = null;
	private PrintUserFrameManager printUserFrameManager = null;
	private boolean isCurrentFrameOrientationEditable = true;
	private boolean isPrintoutControlSet;
	private boolean isDuringConstruction = true;
	private JTextField txtAngleZero;
	private JComboBox cmbAlignment_1;

	/**
	 * Initializes the print button.
	 * 
	 * @return javax.swing.JButton
	 */
	private JButton getPrintButton() {
		if (printButton == null) {
			printButton = new JButton();
			printButton.setText("Drukuj");
			printButton.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(java.awt.event.ActionEvent e) {
					GiDocument doc = gim.GimDefaultImpl.getInstance().getDocument();
					try {
						boolean isInterrupted = false;
						// Printing mode is switched on before any question is asked, and the outer
						// finally always switches it off again, even when the user cancels or
						// printing throws.
						doc.mapObjectBag.setPrinting(true);

						// The warning appears only when the chosen scale differs from the base
						// scale both as decoded from the selector and as the stored value.
						// Answering NO skips the whole print block.
						if (getSelectedSacle() != decodeScale(PrintoutDialog.this.originalScale)
								&& PrintoutDialog.this.originalScale != PrintoutDialog.this.scale) {

							int answer = JOptionPane.showConfirmDialog(PrintoutDialog.this.getParent(),
									"Wybrana skala wydruku jest inna niż skala bazowa prowadzenia zasobu.\n" +
											"Wydruk może być niezgodny z instrukcją!\n\n" +
											"Kontunuować drukowanie?",
									"Drukowanie",
									JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
							if (answer == JOptionPane.NO_OPTION) {
								isInterrupted = true;
							}
						}

						if (!isInterrupted) {
							if (currentPrinterAset == null)
								currentPrinterAset = new HashPrintRequestAttributeSet();

							loadAsetFromDialog();

							boolean wasStarted = false;
							String msg = "";
							try {

								selectPrinterJob();
								PageFormat printerFormat = null;

								// OK_OPTION and YES_OPTION are both 0 in JOptionPane, so when the
								// printout fits and no question is asked, the YES check below
								// still passes. Answering NO to the fit question skips printing
								// and leaves msg empty, so no closing dialog is shown.
								int option = JOptionPane.OK_OPTION;
								printerFormat = getPageFormatJava(currentPrinterAset);
								if (!printoutControl.getPrintingBounds(printerFormat, pageFormat)) {
									getMapPanel().repaint(MapObjectBag.PaintAction.Mode.Plain);
									option = JOptionPane.showConfirmDialog(PrintoutDialog.this
											.getParent(),
											"Wydruk nie mieści się na stronie.\n"
													+ "Możesz przerwać drukowanie i dopasować obszar wydruku lub zmienić format.\n"
											+ "Rozmiary obszaru wydruku nie mogą być większe niż rozmiary prostokąta.\n\n"
											+ "Czy mimo to wydrukować mapę?",
											"Drukowanie", JOptionPane.YES_NO_OPTION,
											JOptionPane.WARNING_MESSAGE);
								}

								if (option == JOptionPane.YES_OPTION) {

									// For a user format the page format computed from the dialog
									// must reach the job, so the printable is wrapped in a
									// one-page Book. Otherwise the job uses its own default page
									// format.
									if (isUserFormat()) {
										Book book = new Book();
										book.append(printoutControl, printerFormat);
										printerJob.setPageable(book);
									} else {
										printerJob.setPrintable(printoutControl);
									}

									mapView.
										notifyApp(IAppPrintoutControl.NotifyType.PRINT_START);
									wasStarted = true;

									// Raster jobs for the view boundary are prepared and waited
									// for before print() is called. This step is skipped when
									// there is no scheduler or no printout control.
									JobScheduler jobScheduler = gim.GimDefaultImpl
											.getInstance().getDocument().
												getFetcher();
									if (jobScheduler != null && printoutControl != null) {
										jobScheduler.preparePrintoutJobs(
											printoutControl.getViewBoundary());

										gim.GimDefaultImpl.getInstance().getDocument()
												.getWmsDrawer().generateImagesForPrint(gim.GimDefaultImpl
														.getInstance().getDocument().mapObjectBag.wmsSources,
														printoutControl.getViewBoundary(), getScale(), 300,
														ResourceConsumer.TailStoreMode.CHUNK);

										jobScheduler.waitForThread();
									}

									// For a user format a fresh attribute set is built. Only the
									// alternate media entry is carried over from the printer's
									// set, plus the dialog's chromaticity, copies and quality.
									if (isUserFormat()) {
										PrintRequestAttributeSet aset = new HashPrintRequestAttributeSet();

										SunAlternateMedia sunMedia = (SunAlternateMedia) currentPrinterAset
												.get(SunAlternateMedia.class);
										if (sunMedia != null)
											aset.add(sunMedia);

										if (chromacity != null)
											aset.add(chromacity);

										if (copies != null)
											aset.add(copies);

										if (quality != null) {
											aset.add(quality);
										}

										printerJob.print(aset);
									} else {
										// Each remove comes before its add, so the reused set
										// holds at most one value per category. A null dialog
										// value leaves that category out entirely.
										currentPrinterAset.remove(Chromaticity.class);
										if (chromacity != null)
											currentPrinterAset.add(chromacity);

										currentPrinterAset.remove(Copies.class);
										if (copies != null)
											currentPrinterAset.add(copies);

										currentPrinterAset.remove(PrintQuality.class);
										if (quality != null)
											currentPrinterAset.add(quality);

										printerJob.print(currentPrinterAset);
									}
									msg = "Koniec wydruku.";

									// powrót do oryginalnego widoku
									mapView.setViewToBoundary(gim.GimDefaultImpl.getInstance().getDocument().
											mapObjectBag.coordinateSystem.getBoundary(), true);
									MapObjectBag.PaintAction.setMode(MapObjectBag.PaintAction.Mode.Renew);
									mapView.repaint(MapObjectBag.PaintAction.Mode.Renew);
								}
							} catch (OutOfMemoryError e1) {
								msg = "Błąd wydruku.\nZa mało pamięci."
										+ e1.getStackTrace().toString();
								log.log(Level.CONFIG, "Błąd drukowania", e1);
							} catch (Throwable e1) {
								msg = "Błąd wydruku.\n"
										+ (e1.getMessage() != null ? e1.getMessage() : "");
								log.log(Level.CONFIG, "Błąd drukowania", e1);

							} finally {
								// PRINT_END is sent only if PRINT_START was sent, so the app
								// always gets the two notices as a pair.
								if (wasStarted)
									mapView.notifyApp(
											IAppPrintoutControl.NotifyType.PRINT_END);

								if (msg.length() > 0) {
									Toolkit.createScreenCenteredDialog(PrintoutDialog.this, msg,
											JOptionPane.INFORMATION_MESSAGE, -1);
								}

								if (mapView.isPrintingByApp())
									GimDefaultImpl.getInstance().getDocument()
										.getWmsDrawer().deletePrintTempRasters();
							}
						} else {
							// Cancelling at the scale warning clears the page format.
							pageFormat = null;
						}
					} finally {
						doc.mapObjectBag.setPrinting(false);
						// Temporary rasters and mapped temp files are removed on every path,
						// including cancel and errors.
						GimDefaultImpl.getInstance().getDocument().getWmsDrawer().tempRasters.clear();
						MappedFileBuffer.deleteTempFiles();
					}
				}
			});

			normalizeButtonSize(printButton);
			// The enabled state is fixed only when the button is first created.
			printButton.setEnabled(isPrintoutControlSet);
		}
		return printButton;
	}

	/**
	 * Initializes the hide button.
	 * 
	 * @return javax.swing.JButton
	 */
	private JButton getHideButton() {
		if (hideButton == null) {
			hideButton = new JButton();
			hideButton.setText("Ukryj");
			hideButton.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(java.awt.event.ActionEvent e) {
					// Hiding keeps the dialog and all its settings for the next show, unlike the
					// close button.
					setVisible(false);
					GimDefaultImpl.getInstance().getDocument().requestActivateMainWnd();
				}
			});

			normalizeButtonSize(hideButton);
		}
		return hideButton;
	}

	/**
	 * Initializes the close button.
	 * 
	 * @return javax.swing.JButton
	 */
	private JButton getCancelButton() {
		if (cancelButton == null) {
			cancelButton = new JButton();
			cancelButton.setText("Zamknij");
			cancelButton.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(java.awt.event.ActionEvent e) {
					closeDialog();
				}
			});
			normalizeButtonSize(cancelButton);
		}
		return cancelButton;
	}

	private boolean isAttributesPanelWithData = false;
	private boolean isAttributesPanelVisible = false;

	/**
	 * Initializes the user frame panel.
	 * 
	 * @return javax.swing.JPanel
	 */
	private JPanel getUserFramePanel() {
		if (framePanel == null) {
			framePanel = new JPanel();
			framePanel.setBorder(new CompoundBorder(new TitledBorder(null, "Ramki", TitledBorder.LEFT,
					TitledBorder.TOP), new EmptyBorder(0, 0, 0, 0)));
			framePanel.setLayout(new GridBagLayout());

			GridBagConstraints gridBagConstraints1 = new GridBagConstraints();
			gridBagConstraints1.insets = new Insets(-2, 3, 0, 3);
			gridBagConstraints1.gridx = 0;
			gridBagConstraints1.gridy = 0;
			gridBagConstraints1.weightx = 1.0;
			gridBagConstraints1.fill = GridBagConstraints.BOTH;

			frameList_1 = new JComboBox();
			frameList_1.setMaximumRowCount(15);
			frameList_1.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					frameSelected();
					PrintUserFrame currentFrame = printUserFrameManager.getSelectedUserFrame();

					if (currentFrame != null) {
						Map<String, String> outputAttributeValueMap = new HashMap<String, String>();
						PrintoutDialog.this.mapView.getFreeTextAttributes(currentFrame.getName(),
								outputAttributeValueMap);

						currentFrame.setValuesForUnformatedDescriptions(outputAttributeValueMap);
					}
				}
			});
			framePanel.add(frameList_1, gridBagConstraints1);
		}
		return framePanel;
	}

	private void activateRangeCombo() {
		ActionListener sourceChanged = new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {

				// Selections made while the dialog is still being built are ignored.
				if (!isDuringConstruction) {

					GiDocument doc = gim.GimDefaultImpl.getInstance().getDocument();

					JComboBox sourceCombo = (JComboBox) e.getSource();

					// The selected item is compared with the literal labels added at the end of
					// this method, so the two spellings must match exactly.
					if (sourceCombo.getSelectedIndex() != -1 && sourceCombo.getSelectedItem().equals("Obszar")) {
						// The area is copied into a new Boundary so later edits to choosenBoundary
						// do not change selectedAreaBoundary.
						PrintoutDialog.this.choosenBoundary = new Boundary(selectedAreaBoundary.xMin,
								selectedAreaBoundary.yMin, selectedAreaBoundary.xMax, selectedAreaBoundary.yMax);
						PrintoutDialog.this.outerBoundary = null;
						// Picking a new source drops any user lock and the outer boundary before
						// the control is rebuilt.
						PrintoutDialog.this.userLock = UserLock.NONE;
						reInitializePrintoutControl(scale, choosenFormat, choosenOrientation, choosenBoundary, true,
								lockedViewSize == null, userLock, !isCurrentFrameOrientationEditable);

					} else if (sourceCombo.getSelectedIndex() != -1
							&& sourceCombo.getSelectedItem().equals("Zaznaczone obiekty")) {
						PrintoutDialog.this.choosenBoundary = new Boundary(markedObjectsBoundary.xMin,
								markedObjectsBoundary.yMin, markedObjectsBoundary.xMax, markedObjectsBoundary.yMax);
						PrintoutDialog.this.outerBoundary = null;
						PrintoutDialog.this.userLock = UserLock.NONE;
						reInitializePrintoutControl(scale, choosenFormat, choosenOrientation, choosenBoundary, true,
								lockedViewSize == null, userLock, !isCurrentFrameOrientationEditable);

					} else if (sourceCombo.getSelectedIndex() != -1
							&& sourceCombo.getSelectedItem().equals("Bieżący widok")) {
						// The current view is printed with no zero angle, so the angle field is
						// cleared first.
						txtAngleZero.setText("");
						setZeroAngle();

						PrintoutDialog.this.choosenBoundary = doc.mapObjectBag.coordinateSystem.getBoundary();
						PrintoutDialog.this.outerBoundary = null;
						PrintoutDialog.this.userLock = UserLock.NONE;
						reInitializePrintoutControl(scale, choosenFormat, choosenOrientation, choosenBoundary, true,
								lockedViewSize == null, userLock, !isCurrentFrameOrientationEditable);

					} else if (sourceCombo.getSelectedIndex() != -1
							&& sourceCombo.getSelectedItem().equals("Dopasuj do formatu papieru")) {

						if (isPrintoutControlSet) {

							PrintoutControl.Justify corner = getCorner();
							try {

								// Offsets are read from the dialog only when a corner is chosen.
								// Otherwise the fit uses 0, 0.
								int x = corner != null ? getPaperXShiftFromControl() : 0;
								int y = corner != null ? getPaperYShiftFromControl() : 0;

								boolean isSuccess = printoutControl.fitViewToSheet(corner, x, y);

								if (isSuccess) {
									updateToPrintoutControlParameters();

									PrintoutDialog.this.choosenBoundary = PrintoutDialog.this.printoutControl
											.getRotatedViewBoundary();
									setCurrentOrientationInRadio(choosenOrientation.value);
									updateFrameVariablesAndTable();
									PrintoutDialog.this.mapView
											.repaint(MapObjectBag.PaintAction.Mode.Plain);
								} else {
									JOptionPane.showMessageDialog(PrintoutDialog.this.getParent(),
											"Dopasowanie niemożliwe.");
								}
							} catch (NumberFormatException e1) {
								log.log(Level.WARNING, "Błędne dane odsunięcia: X:"
										+ PrintoutDialog.this.txtPositionY_2.getText() + " Y:"
										+ PrintoutDialog.this.txtPositionY_2.getText(), e1);
							}
						}
					} else if (sourceCombo.getSelectedIndex() != -1
							&& sourceCombo.getSelectedItem().equals("Poprzedni wydruk") && lastState != null && isPrintoutControlSet) {
						// The saved angle and the scale are restored before the saved boundaries
						// are applied. After that, choosenBoundary is taken back from the control
						// so the two stay consistent.
						currentAngle = lastState.angle;
						wasAngleFixed = lastState.wasAngleFixed;
						fixedAngle = lastState.zeroAngle;

						requestScale(lastState.scale);

						// skala wpisana ręcznie
						if (PrintoutDialog.this.txtCustomScale_1.getText().length() > 0
								&& PrintoutDialog.this.txtCustomScale_1.isEditable())
							adjustToManualScale();

						printoutControl.initViewArea(lastState.plainViewBoundary);
						printoutControl.setSheetArea(lastState.plainSheetBoundary);

						choosenBoundary = printoutControl.getRotatedViewBoundary();
						adjustFormatForPrintout(null);
						PrintoutDialog.this.mapView.setViewToBoundary(printoutControl.getSheetBoundary(), true);
						updateFrameVariablesAndTable();
						PrintoutDialog.this.mapView.repaint(MapObjectBag.PaintAction.Mode.Renew);
					}
				}
			}
		};

		// Items are added only when their data exists, so the same label can sit at a different
		// index each time. cmbAlignmentIdx must be -1 (no selection) or less than the number of
		// items added.
		if (selectedArea != null)
			cmbAlignment_1.addItem("Obszar");

		if (markedObjectsBoundary != null)
			cmbAlignment_1.addItem("Zaznaczone obiekty");

		if (mapView != null)
			cmbAlignment_1.addItem("Bieżący widok");

		cmbAlignment_1.addItem("Dopasuj do formatu papieru");

		if (lastState != null)
			cmbAlignment_1.addItem("Poprzedni wydruk");

		cmbAlignment_1.setSelectedIndex(cmbAlignmentIdx);

		// The listener is attached after the initial selection, so that preset does not trigger a
		// rebuild.
		cmbAlignment_1.addActionListener(sourceChanged);
	}

	/**
	 * Nothing happens when the control yields the current scale. A real change rescales the
	 * control and locks the scale as the user's choice.
	 */
	private void scaleChanged(JComponent component) {
		double newScale = controlToScale(component);
		if (newScale != scale) {
			double oldScale = scale;
			scale = newScale;
			rescalePrintoutControl(oldScale, newScale);
			userLock = UserLock.SCALE;
			calculateLockedViewSize();

			updateFrameVariables(true);
			mapView.repaint(MapObjectBag.PaintAction.Mode.Plain);
		}
	}

	/**
	 * Skipped when the scale is locked or already equal. The scale is passed to forceScale as
	 * thousandths, truncated: 0.5 becomes 500 and 0.25 becomes 250.
	 */
	private void requestScale(double lastScale) {
		if (lastScale != scale && !lockScale) {
			forceScale((int) (lastScale * 1000), false);
			Enumeration<AbstractButton> buttons = scaleGroup.getElements();
			AbstractButton b;
			while (buttons.hasMoreElements()) {
				// Only the first selected button in the group is applied.
				if ((b = buttons.nextElement()).isSelected()) {
					scaleChanged(b);
					updateToPrintoutControlParameters();
					break;
				}
			}
		}
	}

}
