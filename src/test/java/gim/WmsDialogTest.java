package gim;

import static gim.BridgeFixture.notified;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import gim.wms.WMSDef;
import gim.wms.dialog.LayerDialog;
import gim.wms.dialog.WMSDialog;

import java.awt.Window;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.xml.ws.Holder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import stubs.host.Host;
import stubs.wms.WmsServer;

/**
 * The WMS manager dialog adds a server of the stand-in to the document. Needs a display
 * (xvfb-run). The dialogs are driven on the EDT with bounded waits; windows left open (e.g. a
 * message box after a failure) are disposed after the test.
 */
public class WmsDialogTest {

    private WmsServer server;

    @Before
    public void startServer() throws Exception {
        server = new WmsServer(0);
        server.start();
    }

    @After
    public void closeWindowsAndServer() throws Exception {
        try {
            onEdt(new Callable<Void>() {
                public Void call() {
                    for (Window w : Window.getWindows()) {
                        w.dispose();
                    }
                    return null;
                }
            });
        } finally {
            server.stop();
        }
    }

    /** Runs c on the EDT and gives its result, failing after 20 s (a modal dialog it opened keeps it waiting). */
    private static <T> T onEdt(Callable<T> c) throws Exception {
        FutureTask<T> task = new FutureTask<T>(c);
        SwingUtilities.invokeLater(task);
        return task.get(20, TimeUnit.SECONDS);
    }

    /** The showing window of the type, waited for at most 10 s. */
    private static <T extends Window> T awaitShowing(final Class<T> type) throws Exception {
        for (int i = 0; i < 200; i++) {
            T found = onEdt(new Callable<T>() {
                public T call() {
                    for (Window w : Window.getWindows()) {
                        if (type.isInstance(w) && w.isShowing()) {
                            return type.cast(w);
                        }
                    }
                    return null;
                }
            });
            if (found != null) {
                return found;
            }
            Thread.sleep(50);
        }
        fail("no " + type.getSimpleName() + " shown");
        return null;
    }

    /** A component of the dialog, by the dialog's own field. */
    private static <T> T field(Object dialog, String name, Class<T> type) throws Exception {
        Field f = dialog.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return type.cast(f.get(dialog));
    }

    @Test
    public void addsServerWithItsLayersToDocument() throws Exception {
        JavaToCBridge bridge = BridgeFixture.bridge();
        assertNull(bridge.activateWMSDialog(new String[] {server.getUrl()}));
        bridge.showWMSDialog();
        final WMSDialog manager = awaitShowing(WMSDialog.class);

        // "Dodaj..." opens the modal layer dialog: clicked without waiting, as it returns when that closes
        final JButton add = field(manager, "btAdd", JButton.class);
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                add.doClick();
            }
        });
        final LayerDialog layerDialog = awaitShowing(LayerDialog.class);
        // naming the service and picking the predefined address lists the server's layers (version 1.1.1)
        final JTable layers = onEdt(new Callable<JTable>() {
            public JTable call() throws Exception {
                field(layerDialog, "txtName", JTextField.class).setText("stand-in");
                field(layerDialog, "cmbWMS", JComboBox.class).setSelectedIndex(0);
                return field(layerDialog, "tblLayers", JTable.class);
            }
        });
        final JComboBox formats = field(layerDialog, "cmbFormat", JComboBox.class);
        onEdt(new Callable<Void>() {
            public Void call() throws Exception {
                assertEquals(3, layers.getRowCount());
                assertEquals("WMS stand-in\\Granice", layers.getValueAt(0, 2));
                assertEquals("WMS stand-in\\Rzeki", layers.getValueAt(2, 2));
                assertEquals(2, formats.getItemCount());
                assertEquals("image/png", formats.getSelectedItem());
                // borders visible; rivers visible, which also turns on their info (queryable)
                layers.getModel().setValueAt(true, 0, 0);
                layers.getModel().setValueAt(true, 2, 0);
                assertEquals(true, layers.getValueAt(2, 1));
                assertEquals(false, layers.getValueAt(0, 1));
                field(layerDialog, "btOk", JButton.class).doClick();
                return null;
            }
        });
        assertFalse(layerDialog.isShowing());

        // the new service starts hidden: shown by its check box, then OK puts it into the document
        Host.clearNotifications();
        onEdt(new Callable<Void>() {
            public Void call() throws Exception {
                assertEquals(1, manager.getTableModel().getRowCount());
                manager.getTableModel().setValueAt(true, 0, 0);
                field(manager, "btOk", JButton.class).doClick();
                return null;
            }
        });
        assertFalse(manager.isShowing());
        assertTrue(notified(MessageNotifier.WMS_LIST_CHANGED) && notified(MessageNotifier.WMS_DIALOG_COMMUNICATION));

        Holder<List<WMSDef>> wmses = new Holder<List<WMSDef>>();
        assertNull(bridge.getWMSArray(wmses));
        assertEquals(1, wmses.value.size());
        WMSDef wms = wmses.value.get(0);
        assertEquals("stand-in", wms.name);
        assertEquals(server.getUrl(), wms.url);
        assertEquals("1.1.1", wms.wmsVersion);
        assertEquals("image/png", wms.imageFormat);
        assertEquals(WMSDef.State.WMS_ON, wms.status);
        assertEquals(Arrays.asList("granice", "rzeki"), wms.getActiveLayersNames());
        assertEquals(1, wms.activeQueryableLayers.size());
        assertEquals("rzeki", wms.activeQueryableLayers.get(0).getName());
        // and its image is fetched
        for (int i = 0; i < 200 && !notified(MessageNotifier.WMS_FETCHER_FINISHED_COMMUNICATION); i++) {
            Thread.sleep(50);
        }
        assertTrue(notified(MessageNotifier.WMS_FETCHER_FINISHED_COMMUNICATION));
    }
}
