/*
 * Drives the print dialog through the bridge and the real Swing dialog, checking that its sheet is
 * drawn, that view and sheet can be moved by mouse, that pages are printed and that custom print
 * colours are switched on. Methods run in name order because test a needs a JVM with no printer,
 * while b and c call registerPrinter, which adds a file-writing print service for the rest of the
 * JVM. Answerer is a background thread that answers the modal message boxes a click opens, so the
 * test thread, blocked in invokeAndWait, can go on. The printed PostScript is checked by decoding
 * its ASCII85, run-length coded image bands and counting pure red pixels.
 */
package gim;

import static gim.BridgeFixture.notified;
import static gim.BridgeFixture.rgb;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeTrue;

import gim.print.IAppPrintoutControl.NotifyType;
import gim.print.PrintoutDialog;
import gim.tools.PrintoutControl;
import gim.util.JavaToCError;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.print.PrinterJob;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.print.PrintServiceLookup;
import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.xml.ws.Holder;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import stubs.host.Host;
import stubs.printer.FilePrintServiceLookup;

/**
 * The print dialog and its printer, custom print colours (switched on by the dialog). Runs
 * under a display. The first test needs a JVM with no printer; the others register the printer
 * stand-in, which stays for the JVM.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PrintDialogTest {

    /**
     * Set by the first registerPrinter call and never reset, so the service is registered once and
     * every print job lands in this folder.
     */
    private static File printerFolder;

    /** Answers every message and question box of the app (YES) and keeps their texts. */
    static final class Answerer extends Thread {
        /**
         * Filled by the answering thread and read by the test thread after finish.
         */
        final List<String> messages = Collections.synchronizedList(new ArrayList<String>());
        private volatile boolean done;

        /**
         * A daemon that starts itself, so it is created just before the action whose message it
         * must answer.
         */
        Answerer() {
            setDaemon(true);
            start();
        }

        @Override
        public void run() {
            // Polls every 50 ms until finish is called or 60 s pass, so the thread ends even if
            // finish is never reached.
            for (long end = System.currentTimeMillis() + 60000; !done && System.currentTimeMillis() < end;) {
                for (Window w : Window.getWindows()) {
                    // Only option panes that are the first component of a showing JDialog are
                    // answered.
                    if (w instanceof JDialog && w.isShowing() && ((JDialog) w).getContentPane().getComponent(0) instanceof JOptionPane) {
                        final JOptionPane pane = (JOptionPane) ((JDialog) w).getContentPane().getComponent(0);
                        // A pane that already has a value has been answered, so each box's text is
                        // recorded once.
                        if (pane.getValue() == JOptionPane.UNINITIALIZED_VALUE) {
                            messages.add(String.valueOf(pane.getMessage()));
                            // Setting a value lets the blocked modal call return.
                            pane.setValue(JOptionPane.YES_OPTION);
                        }
                    }
                }
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }

        /**
         * Joining after setting done ensures that every message answered so far is in the list
         * when it is returned.
         */
        List<String> finish() throws InterruptedException {
            done = true;
            join();
            return messages;
        }
    }

    /**
     * Synchronized and guarded by printerFolder, so repeated calls add no second service.
     */
    static synchronized void registerPrinter() throws Exception {
        if (printerFolder == null) {
            printerFolder = Files.createTempDirectory("printer").toFile();
            printerFolder.deleteOnExit();
            PrintServiceLookup.registerServiceProvider(new FilePrintServiceLookup(printerFolder));
        }
    }

    /**
     * Opens the dialog for the view from (x0, y0) to (x1, y1), leaving the other options empty or
     * zero.
     */
    static JavaToCError activate(JavaToCBridge bridge, double x0, double y0, double x1, double y1) {
        return bridge.activatePrintoutDialog(PrintToFileTest.area(x0, y0, x1, y1), null, new Long[0], null, null, null, null,
                false, null, 0, 0, 0, 0, 0, 0, 0, false);
    }

    /**
     * Searches the component tree depth first and returns the first button whose text matches
     * exactly, or null if none matches.
     */
    static AbstractButton button(Container c, String text) {
        for (Component x : c.getComponents()) {
            if (x instanceof AbstractButton && text.equals(((AbstractButton) x).getText())) {
                return (AbstractButton) x;
            }
            if (x instanceof Container) {
                AbstractButton b = button((Container) x, text);
                if (b != null) {
                    return b;
                }
            }
        }
        return null;
    }

    /**
     * Clicks on the event thread and waits, so the click's effects are done before the test goes
     * on, and a modal box it opens blocks here until an Answerer answers it.
     */
    static void click(final AbstractButton button) throws Exception {
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                button.doClick();
            }
        });
    }

    /**
     * Red pixels of the PostScript page. PSPrinterJob writes a page it can't draw as paths as image
     * bands, one line of ASCII85 run-length coded RGB for each row.
     */
    static int redPixels(File ps) throws Exception {
        // Only exact (255, 0, 0) triples count, so shaded or blended pixels are not counted.
        int red = 0;
        for (String line : Files.readAllLines(ps.toPath(), java.nio.charset.StandardCharsets.ISO_8859_1)) {
            // "~>" is the ASCII85 end marker, so only the encoded image lines are decoded.
            if (line.endsWith("~>")) {
                byte[] rgb = runLength(ascii85(line.substring(0, line.length() - 2)));
                for (int i = 0; i + 2 < rgb.length; i += 3) {
                    if (rgb[i] == (byte) 255 && rgb[i + 1] == 0 && rgb[i + 2] == 0) {
                        red++;
                    }
                }
            }
        }
        return red;
    }

    /**
     * Decodes ASCII85: each of 5 characters from '!' to 'u' is a base-85 digit, and a full group
     * gives 4 bytes, high byte first.
     */
    static byte[] ascii85(String s) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        long v = 0;
        int k = 0;
        for (char c : s.toCharArray()) {
            // 'z' stands for four zero bytes, but only at the start of a group.
            if (c == 'z' && k == 0) {
                out.write(new byte[4], 0, 4);
            } else if (c >= '!' && c <= 'u') {
                v = v * 85 + (c - '!');
                if (++k == 5) {
                    for (int i = 3; i >= 0; i--) {
                        // write keeps the low 8 bits of the shifted value.
                        out.write((int) (v >> (8 * i)));
                    }
                    v = 0;
                    k = 0;
                }
            }
        }
        // A last group of k characters is padded with 'u' (84) and gives k-1 bytes, so with k = 3
        // there are two pads and bytes are written for i = 3 and 2.
        if (k > 0) {
            for (int i = k; i < 5; i++) {
                v = v * 85 + 84;
            }
            for (int i = 3; i > 4 - k; i--) {
                out.write((int) (v >> (8 * i)));
            }
        }
        return out.toByteArray();
    }

    /**
     * Decodes PostScript run-length data, where a length byte n below 128 copies the next n+1
     * bytes as they are.
     */
    static byte[] runLength(byte[] in) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < in.length;) {
            int n = in[i++] & 0xFF;
            // 128 marks the end of the data.
            if (n == 128) {
                break;
            } else if (n < 128) {
                out.write(in, i, n + 1);
                i += n + 1;
            } else {
                // A length byte above 128 repeats the next byte 257-n times, so 255 gives 2 copies
                // and 129 gives 128.
                for (int j = 0; j < 257 - n; j++) {
                    out.write(in[i]);
                }
                i++;
            }
        }
        return out.toByteArray();
    }

    @Test(timeout = 60000)
    public void a_withoutPrinterShowsMessageAndFails() throws Exception {
        // The test is skipped, not failed, once any printer is known to this JVM.
        assumeTrue("a printer is registered in this JVM", PrinterJob.lookupPrintServices().length == 0);
        JavaToCBridge bridge = BridgeFixture.bridge();
        Answerer answerer = new Answerer();
        JavaToCError e = activate(bridge, 400, 400, 500, 500);
        // Exactly one message box was shown, and the same text comes back as the error.
        assertEquals(Collections.singletonList("Brak drukarek w systemie."), answerer.finish());
        assertEquals(1, e.getGeoInfoCode());
        assertEquals("Brak drukarek w systemie.", e.getError());
        assertNull(bridge.getPrintDialog());
        assertFalse(bridge.isPrintingActive());
    }

    /** A double click on the sheet, then a left drag through the bridge, as the host forwards it. */
    static void doubleClickAndDrag(JavaToCBridge bridge, int xClick, int yClick, int x0, int y0, int x1, int y1) {
        bridge.mouseClicked(2, xClick, yClick);
        bridge.mouseMoved(x0, y0);
        bridge.mousePressed(true, false, false, x0, y0);
        for (int i = 1; i <= 5; i++) {
            bridge.mouseDragged(true, false, x0 + (x1 - x0) * i / 5, y0 + (y1 - y0) * i / 5);
        }
        bridge.mouseReleased(true, false, x1, y1);
    }

    @Test(timeout = 120000)
    public void b_dialogDrawsSheetAndPrintsToPrinter() throws Exception {
        registerPrinter();
        JavaToCBridge bridge = PrintToFileTest.documentWithHatch(PrintToFileTest.RED, 300, 300, 600, 600);
        assertNull(activate(bridge, 400, 400, 500, 500));
        PrintoutDialog dialog = bridge.getPrintDialog();
        assertTrue(dialog.isVisible());
        assertTrue(bridge.isPrintingActive());
        // While the dialog is active, the top of the document's tag stack is the printout control.
        assertTrue(bridge.getDocument().getTagStackControl().get() instanceof PrintoutControl);
        // an open dialog is only shown again
        assertNull(activate(bridge, 0, 0, 100, 100));
        assertSame(dialog, bridge.getPrintDialog());

        click(button(dialog, "Ukryj"));
        assertFalse(dialog.isVisible());
        // A hidden dialog is shown again by the bridge, and after the dialog closes the same call
        // fails with code 1.
        assertNull(bridge.restorePrintoutDialog(0L));
        assertTrue(dialog.isVisible());

        // "Pokaż" puts the A4 sheet (1:1000, 210 x 297 m) round the view and enables printing
        AbstractButton print = button(dialog, "Drukuj");
        assertFalse(print.isEnabled());
        click(button(dialog, "Poka\u017c"));
        assertTrue(print.isEnabled());
        PrintoutControl control = dialog.printoutControl;
        // the host repaints: the sheet is shaded round the view, whose middle bears the watermark
        byte[] map = BridgeFixture.render(bridge);
        assertEquals(PrintToFileTest.RED, rgb(map, 150, 150));
        int shaded = rgb(map, 120, 150);
        assertTrue(Integer.toHexString(shaded), (shaded >> 16) > (shaded >> 8 & 0xFF) && (shaded & 0xFF) > 0);
        assertTrue(rgb(map, 200, 150) != PrintToFileTest.RED);
        // A4 at 1:1000 is 210 map units wide, and the view from 400 to 500 is 100.
        assertEquals(210, control.getSheetBoundary().getXdist(), 1e-6);
        assertEquals(100, control.getViewBoundary().getXdist(), 1e-6);

        // double click on the sheet: the view moves by mouse; again: the sheet (with the view) moves
        Holder<JavaToCError> error = new Holder<JavaToCError>();
        // shift is the map distance of 30 pixels across, the length of both drags below.
        double shift = bridge.getPoint(230, 150, error).x - bridge.getPoint(200, 150, error).x;
        Host.clearNotifications();
        // The first double click lets the mouse move the view, so dragging 30 pixels right moves
        // its xMin from 400 by shift.
        doubleClickAndDrag(bridge, 200, 40, 200, 150, 230, 150);
        assertTrue(notified(MessageNotifier.PRINTOUT_CONTROL_COMMUNICATION, NotifyType.MOVE_VIEW_AVAILABLE.getValue()));
        assertEquals(400 + shift, control.getViewBoundary().xMin, 1e-6);
        double sheetTop = control.getSheetBoundary().yMax;
        // The second double click lets the mouse move the sheet, and dragging 30 pixels down
        // lowers both the sheet's and the view's yMax by shift.
        doubleClickAndDrag(bridge, 200, 40, 200, 40, 200, 70);
        assertTrue(notified(MessageNotifier.PRINTOUT_CONTROL_COMMUNICATION, NotifyType.MOVE_SHEET_AVAILABLE.getValue()));
        assertEquals(sheetTop - shift, control.getSheetBoundary().yMax, 1e-6);
        assertEquals(500 - shift, control.getViewBoundary().yMax, 1e-6);

        // Colour printing is switched on so the hatch reaches the page as red, which redPixels
        // counts.
        click(button(dialog, "kolorowy"));
        Host.clearNotifications();
        // Printing ends with a modal message, so the Answerer must be running before the click, or
        // invokeAndWait would not return.
        Answerer answerer = new Answerer();
        click(print);
        assertEquals(Collections.singletonList("Koniec wydruku."), answerer.finish());
        assertTrue(notified(MessageNotifier.PRINTOUT_CONTROL_COMMUNICATION, NotifyType.PRINT_START.getValue()));
        assertTrue(notified(MessageNotifier.PRINTOUT_CONTROL_COMMUNICATION, NotifyType.PRINT_END.getValue()));
        assertFalse(bridge.isPrinting());
        File[] printouts = printerFolder.listFiles();
        assertEquals(1, printouts.length);
        String ps = new String(Files.readAllBytes(printouts[0].toPath()), "ISO-8859-1");
        // 595.2 points is the width of an A4 page.
        assertTrue(ps.contains("/PageSize [595.2"));
        // the red hatch fills the 100 mm view, printed at 300 dpi, less the watermark's letters
        int red = redPixels(printouts[0]);
        // 100 mm at 300 dpi is about 1181 pixels a side, so the count is at most 1181², and the
        // watermark's letters keep it below that.
        assertTrue(String.valueOf(red), red > 1100000 && red <= 1181 * 1181);
        // The file is deleted so a later job in this JVM finds the folder empty.
        printouts[0].delete();

        Host.clearNotifications();
        close(bridge);
        assertTrue(notified(MessageNotifier.PRINTOUT_CONTROL_COMMUNICATION, NotifyType.PRINTOUT_TOOL_CLOSED.getValue()));
        assertNull(bridge.getPrintDialog());
        assertFalse(bridge.isPrintingActive());
        assertEquals(1, bridge.restorePrintoutDialog(0L).getGeoInfoCode());
    }

    @Test(timeout = 60000)
    public void c_customPrintColoursChangePrintedColours() throws Exception {
        registerPrinter();
        JavaToCBridge bridge = PrintToFileTest.documentWithHatch(PrintToFileTest.RED, 300, 300, 600, 600);
        Map<Integer, Integer> redToBlue = new HashMap<Integer, Integer>();
        redToBlue.put(PrintToFileTest.RED, 0x0000FF);
        // the mapping alone changes nothing: it keeps the (inactive) state of the old one
        bridge.setCustomPrintColorMapping(redToBlue);
        // printedHatch prints a PNG straight through the bridge, so it shows whether the mapping
        // is in use.
        assertEquals(PrintToFileTest.RED, printedHatch(bridge));

        // the dialog's custom colours switch it on
        assertNull(activate(bridge, 400, 400, 500, 500));
        click(button(bridge.getPrintDialog(), "u\u017cytkownika"));
        // The mapping is set again after the dialog switched custom colours on, and only now does
        // it take effect.
        bridge.setCustomPrintColorMapping(redToBlue);
        assertEquals(0x0000FF, printedHatch(bridge));

        // Clearing also switches custom colours off, so a mapping set afterwards stays inactive,
        // as the last check shows.
        bridge.clearCustomPrintColors();
        assertEquals(PrintToFileTest.RED, printedHatch(bridge));
        bridge.setCustomPrintColorMapping(redToBlue);
        assertEquals(PrintToFileTest.RED, printedHatch(bridge));
        close(bridge);
    }

    /** Closes the dialog by its button, answering any message it shows. */
    static void close(JavaToCBridge bridge) throws Exception {
        Answerer answerer = new Answerer();
        click(button(bridge.getPrintDialog(), "Zamknij"));
        // Closing must show no message box at all.
        assertEquals(Collections.emptyList(), answerer.finish());
    }

    /** The colour of the hatch's middle in the colour PNG of the view (0,0)-(1000,750) at 1:10000. */
    static int printedHatch(JavaToCBridge bridge) throws Exception {
        return PrintToFileTest.rgb(PrintToFileTest.print(bridge, PrintToFileTest.PNG, PrintToFileTest.area(0, 0, 1000, 750),
                10, PrintToFileTest.IS_COLOR, "", null, null), 47, 32);
    }
}
