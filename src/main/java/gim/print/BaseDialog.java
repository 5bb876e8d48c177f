/*
 * Base Swing dialog that records an integer result and closes through a single path. Escape and
 * the window-close button both call closeDialog(), which asks canClose() before storing the result
 * and disposing. For a modal dialog, showDialog() blocks in setVisible until that dispose, then
 * returns the stored result. Subclasses can also notify registered ActionListeners through
 * fireActionEvent.
 */
package gim.print;

import java.awt.AWTEvent;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GraphicsConfiguration;
import java.awt.HeadlessException;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.KeyStroke;
import javax.swing.UIManager;
import javax.swing.event.EventListenerList;

public class BaseDialog extends JDialog {
	private static final long serialVersionUID = 824556288364086572L;

	public static final int OK_OPTION = 0;
	public static final int CANCEL_OPTION = 2;

	/**
	 * Starts as CANCEL_OPTION, so a dialog dismissed by Escape or the close button, or shown
	 * non-modally, reports cancel unless a subclass passes another result.
	 */
	protected int dialogResult = CANCEL_OPTION;

	protected EventListenerList listenerList = new EventListenerList();

	/**
	 * Read once from the look and feel when the class loads, and not final, so callers may replace
	 * it for all dialogs.
	 */
	public static Font labelFont = UIManager.getFont("Label.font");
	public static final Font TEXT_TIP_FONT = new Font("monospaced", Font.PLAIN, 12);

	public BaseDialog() throws HeadlessException {
		super();
		initBaseDialog();
	}

	public BaseDialog(Frame owner) throws HeadlessException {
		super(owner);
		initBaseDialog();
	}

	public BaseDialog(Frame owner, boolean modal) throws HeadlessException {
		super(owner, modal);
		initBaseDialog();
	}

	public BaseDialog(Frame owner, String title) throws HeadlessException {
		super(owner, title);
		initBaseDialog();
	}

	public BaseDialog(Frame owner, String title, boolean modal) throws HeadlessException {
		super(owner, title, modal);
		initBaseDialog();
	}

	public BaseDialog(Frame owner, String title, boolean modal, GraphicsConfiguration gc) {
		super(owner, title, modal, gc);
		initBaseDialog();
	}

	public BaseDialog(Dialog owner) throws HeadlessException {
		super(owner);
		initBaseDialog();
	}

	public BaseDialog(Dialog owner, int dummy) throws HeadlessException {
		super(owner);
		initBaseDialog();
	}

	public BaseDialog(Dialog owner, boolean modal) throws HeadlessException {
		super(owner, modal);
		initBaseDialog();
	}

	public BaseDialog(Dialog owner, String title) throws HeadlessException {
		super(owner, title);
		initBaseDialog();
	}

	public BaseDialog(Dialog owner, String title, boolean modal) throws HeadlessException {
		super(owner, title, modal);
		initBaseDialog();
	}

	public BaseDialog(Dialog owner, String title, boolean modal, GraphicsConfiguration gc) throws HeadlessException {
		super(owner, title, modal, gc);
		initBaseDialog();
	}

	public BaseDialog(Window owner) throws HeadlessException {
		super(owner);
		initBaseDialog();
	}

	public BaseDialog(Window owner, ModalityType modalityType) throws HeadlessException {
		super(owner, modalityType);
		initBaseDialog();
	}

	public BaseDialog(Window owner, String title) throws HeadlessException {
		super(owner, title);
		initBaseDialog();
	}

	public BaseDialog(Window owner, String title, ModalityType modalityType) throws HeadlessException {
		super(owner, title, modalityType);
		initBaseDialog();
	}

	public BaseDialog(Window owner, String title, ModalityType modalityType, GraphicsConfiguration gc) throws HeadlessException {
		super(owner, title, modalityType, gc);
		initBaseDialog();
	}

	public BaseDialog(Window parent, GraphicsConfiguration lastDevice) {
		// The null title and null modality type give a modeless dialog, as the AWT Dialog
		// constructor treats a null modality as MODELESS.
		super(parent, null, null, lastDevice);
		initBaseDialog();
	}

	private void initBaseDialog() {
		// Enables window events even when no WindowListener is registered, so processWindowEvent
		// still sees WINDOW_CLOSING.
		enableEvents(AWTEvent.WINDOW_EVENT_MASK);

		// Binds Escape for the whole focused window, so it closes the dialog whichever child
		// component has focus.
		getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_ESCAPE, 0), "escape");
		getRootPane().getActionMap().put("escape", new AbstractAction() {
			private static final long serialVersionUID = -6805447056618567103L;

			public void actionPerformed(ActionEvent e) {
				closeDialog();
			}
		});
	}

	@Override
	protected void processWindowEvent(WindowEvent e) {
		// WINDOW_CLOSING is not passed to super, so neither the JDialog default close operation
		// nor registered WindowListeners see it. Closing is left to closeDialog and its canClose
		// veto.
		if (e.getID() == WindowEvent.WINDOW_CLOSING)
			closeDialog();
		else
			super.processWindowEvent(e);
	}

	/**
	 * Subclasses override this to veto closing. Returning false leaves the dialog open and
	 * dialogResult unchanged.
	 */
	protected boolean canClose() {
		return true;
	}

	protected void closeDialog() {
		closeDialog(CANCEL_OPTION);
	}

	protected void closeDialog(int dialogResult) {
		if (canClose()) {
			// The result is stored before dispose, because dispose ends the modal setVisible call
			// in showDialog, which then returns this field.
			this.dialogResult = dialogResult;
			dispose();
		}
	}

	public int showDialog() {
		return showDialog(true);
	}

	public int showDialog(boolean modal) {
		Dimension dlgSize = this.getPreferredSize();
		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
		// Centres the dialog from its preferred size, measured before pack. For example, a
		// 1920x1080 screen and a 400x300 dialog give the location (760, 390).
		this.setLocation((screenSize.width - dlgSize.width) / 2, (screenSize.height - dlgSize.height) / 2);
		this.setModal(modal);
		pack();
		setVisible(true);

		return dialogResult;
	}
	
	
	protected void normalizeButtonSize(JButton button) {
		// Using the same 90x24 size for minimum, maximum and preferred keeps every normalized
		// button the same size under layouts that respect these limits.
		Dimension dimension = new Dimension(90, 24);
		button.setMargin(new Insets(1, 1, 1, 1));
		button.setMaximumSize(dimension);
		button.setMinimumSize(dimension);
		button.setPreferredSize(dimension);
	}

	protected void setDefaultButton(JButton button) {
		this.getRootPane().setDefaultButton(button);
	}

	public void addActionListener(ActionListener actionListener) {
		listenerList.add(ActionListener.class, actionListener);
	}

	public void removeActionListener(ActionListener actionListener) {
		listenerList.remove(ActionListener.class, actionListener);
	}

	protected void fireActionEvent(String actionCommand) {
		ActionEvent actionEvent = new ActionEvent(this, 0, actionCommand);

		fireActionEvent(actionEvent);
	}

	protected void fireActionEvent(ActionEvent actionEvent) {
		Object[] listeners = listenerList.getListenerList();

		// EventListenerList stores pairs of class and listener. For [ActionListener.class, A,
		// ActionListener.class, B], i is first 2 (B) and then 0 (A), so the listener added last is
		// notified first.
		for (int i = listeners.length - 2; i >= 0; i -= 2) {
			if (listeners[i] == ActionListener.class) {
				((ActionListener) listeners[i + 1]).actionPerformed(actionEvent);
			}
		}
	}
}
