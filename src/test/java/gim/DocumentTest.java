/*
 * Drives a bridge from BridgeFixture through the life of a document file. A document is created
 * with newDocument and filled with layers, styles, custom lines, hatches and symbols, items, a WMS
 * definition and an object layer. It is written with saveDocument, then read back with
 * loadDocument or inspected with loadDocumentHeader, getDocumentUserName and
 * getLastDocumentScreenShot. Other tests cover closing, the modified flag, map scale and SRS,
 * transactions, and failed saves or loads that must leave the earlier file and the open document
 * as they were. Bridge calls report success either by returning null or by a JavaToCError whose
 * getGeoInfoCode is 0; these tests expect 1 on refusal.
 */
package gim;

import static gim.BridgeFixture.entity;
import static gim.BridgeFixture.notified;
import static gim.BridgeFixture.points;
import static gim.BridgeFixture.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import gim.core.Boundary;
import gim.core.FlaggedBoundary;
import gim.graph.GraphicsItem;
import gim.graph.HatchDef;
import gim.graph.LineParsed;
import gim.graph.PointExt2D;
import gim.graph.SymbolFile;
import gim.meta.ExtendedMetaInfo;
import gim.meta.GiDocument;
import gim.meta.GiGraphicsBaseLink;
import gim.meta.GraphicsBaseHeader;
import gim.print.IAppPrintoutControl.NotifyType;
import gim.util.JavaToCError;
import gim.wms.WMSDef;
import gim.wms.dialog.LayerDescription;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.ws.Holder;

import org.junit.Test;

import stubs.host.Host;

/** Documents kept in SQLite files, as the host creates, saves, opens and edits them. */
public class DocumentTest {

    /**
     * createTempFile leaves an empty file on disk, so the path already exists before any document
     * uses it; newDocumentReplacesFileAndStartsEmpty relies on that, and
     * refusesForeignPathAndNonDocumentFile relies on its length of 0.
     */
    private static String tempPath() throws Exception {
        File f = File.createTempFile("gimdoc", ".db");
        f.deleteOnExit();
        return f.getAbsolutePath();
    }

    /**
     * The bridge writes the name into a Holder instead of returning it; after closeCurrentDocument
     * it is the empty string.
     */
    private static String currentName(JavaToCBridge b) {
        Holder<String> name = new Holder<String>();
        b.getCurrentDocumentName(name);
        return name.value;
    }

    private static long insertEdge(JavaToCBridge b, String layer, double x) {
        if (!b.layerExists(layer)) {
            assertNull(b.insertOrUpdateLayer(layer, layer, 0, 0.1, "CONTINUOUS", 0, 1));
        }
        Holder<Long> id = new Holder<Long>(0L);
        assertNull(b.insertOrUpdateEdge(null, layer, "", 1, 0xFF0000, "KRESKOWA", 1.0, 0.5, points(x, 0, x + 100, 100),
                id, false, false, 0.0, 0, null));
        // The handent of the new edge comes back through the Holder that started at 0.
        return id.value;
    }

    /**
     * An empty copy saves to path. A non-empty copy saves there instead and makes it the current
     * document, as saveAsSwitchesToCopy shows. The header's description, scale 500 and base link
     * named "baza" are read back in inspectsFileWithoutOpeningIt. The error text is the assert
     * message, so a failed save shows why.
     */
    private static void save(JavaToCBridge b, String path, String copy) {
        GraphicsBaseHeader header = new GraphicsBaseHeader();
        GiGraphicsBaseLink link = new GiGraphicsBaseLink();
        link.id = 7;
        link.linkName = "baza";
        header.description = "opis mapy";
        header.scale = 500;
        JavaToCError e = b.saveDocument(path, header, new GiGraphicsBaseLink[] {link}, copy);
        assertEquals(e.getError(), 0, e.getGeoInfoCode());
    }

    @Test
    public void openGivesBackWhatWasSaved() throws Exception {
        JavaToCBridge b = BridgeFixture.bridge();
        String path = tempPath();
        b.newDocument(path, new Holder<GraphicsBaseHeader>(), "jan", "EPSG:2180");
        assertNull(b.insertOrUpdateLayer("DROGI", "Drogi", 0x00FF00, 0.7, "KRESKOWA", 0, 1));
        assertNull(b.insertOrUpdateLayer("OBIEKTY", "Obiekty", 0x0000FF, 0.1, "CONTINUOUS", 0, 1));
        assertEquals(0, b.insertOrUpdateFontStyle("OPIS", "Dialog", 1).getGeoInfoCode());
        assertNull(b.insertCustomLine(new LineParsed("MojaLinia", new String[] {"3", "-1"})));
        HatchDef hatchDef = new HatchDef("MOJE", "moje");
        HatchDef.HatchElement line = new HatchDef.HatchElement();
        line.deltaY = 2;
        line.parts = new ArrayList<Double>(Arrays.asList(1.0, -0.5));
        hatchDef.lines.add(line);
        assertNull(b.insertCustomHatch(hatchDef));
        Holder<SymbolFile> square = new Holder<SymbolFile>();
        assertNull(b.loadSymbol("KWADRAT", square));
        square.value.setName("MojSymbol");
        // Counts the line elements and hatches of the loaded symbol, so that after the reload the
        // custom copy can be shown to keep the same number of parts.
        int parts = square.value.getLineElements().size() + square.value.getHatches().size();
        assertNull(b.insertCustomSymbol(square.value, true));
        insertEdge(b, "DROGI", 10);
        Holder<Long> id = new Holder<Long>(0L);
        assertNull(b.insertOrUpdateSymbol(null, "DROGI", "", 2, 0x123456, "MOJSYMBOL", 2, 2, 0.5, 300, 400, 0.0, id, null));
        // The previous insert left its handent in the Holder, so it is reset to 0 before the next
        // new item.
        id.value = 0L;
        ExtendedMetaInfo meta = new ExtendedMetaInfo();
        // The object id is checked on the hatch after the reload, showing that metadata is saved
        // with the item.
        meta.setObjectId("DZ-17");
        assertNull(b.insertOrUpdateHatch(meta, "DROGI", "", 1, 0xFF, 1, 0.1, 0, "MOJE", points(0, 0, 10, 0, 10, 10), id, 0.0, 0,
                null));
        id.value = 0L;
        assertNull(b.insertOrUpdateText(null, "DROGI", 3, 0x654321, "OPIS", "Rynek", 0, 12,
                new PointExt2D[] {new PointExt2D(50, 60, (byte) 0)}, 0, 0, 0, 0, false, false, id, null));
        id.value = 0L;
        assertNull(b.insertOrUpdateEdge(null, "DROGI", "", 1, 0x00FFFF, "MojaLinia", 1.0, 0.5, points(0, 0, 5, 5),
                id, false, false, 0.0, 0, null));
        List<LayerDescription> wmsLayers = new ArrayList<LayerDescription>(Arrays.asList(
                new LayerDescription("rzeki", "Rzeki", true, false, 1)));
        assertNull(b.insertOrUpdateWMS(new WMSDef("podklad", "EPSG:2180", "1.1.1", "http://127.0.0.1:9/?", "http://127.0.0.1:9/?",
                "text/plain", "rzeki", "image/png", "http://127.0.0.1:9/", WMSDef.State.WMS_OFF, 0, wmsLayers, wmsLayers,
                new ArrayList<LayerDescription>(), new Boundary(0, 0, 1000, 1000), 0, 0, 0, 0, false)));
        // The object layer uses "OBIEKTY" both as geometry and as text layer; after the reload its
        // geomLayer must resolve to that basic layer.
        assertNull(b.insertObjectLayer("DZIALKI", "DZ", "OBIEKTY", "OBIEKTY", (short) 1, "typ=1", 4));
        save(b, path, "");

        // Switching to another new document first means that everything found after loadDocument
        // must come from the file, not from memory.
        b.newDocument(tempPath(), new Holder<GraphicsBaseHeader>(), "ktos", "");
        final Holder<Object> doc = new Holder<Object>();
        final Holder<JavaToCError> e = new Holder<JavaToCError>();
        // hostLog collects what the host was told during the load; a progress start and stop must
        // both appear.
        String log = BridgeFixture.hostLog(() -> e.value = b.loadDocument(path, doc, "ola"));
        assertEquals(e.value.getError(), 0, e.value.getGeoInfoCode());
        assertTrue(log.contains("progress start \"Odczyt mapy\""));
        assertTrue(log.contains("progress stop"));
        assertEquals(path, currentName(b));
        assertEquals("EPSG:2180", b.getSrs());
        assertTrue(b.layerExists("DROGI"));
        assertTrue(b.fontStyleExists("OPIS"));
        assertTrue(b.lineExists("MojaLinia"));
        Holder<String> user = new Holder<String>();
        // The stored user name becomes the one passed to loadDocument ("ola"), not the creator
        // "jan".
        b.getDocumentUserName(path, user);
        assertEquals("ola", user.value);
        // symbols, edges, hatches, texts in this order get the handents 1..n
        GraphicsItem.Symbol symbol = (GraphicsItem.Symbol) entity(b, 1);
        assertEquals("MojSymbol", symbol.getLocalSymbolDef().getName());
        assertNull(b.loadSymbol("MojSymbol", square));
        assertEquals(parts, square.value.getLineElements().size() + square.value.getHatches().size());
        // The symbol was inserted at (300, 400) with colour 0x123456; the alpha byte is masked off
        // before comparing.
        assertEquals(300, symbol.x, 1e-9);
        assertEquals(0x123456, symbol.color.getRGB() & 0xFFFFFF);
        GraphicsItem.Edge2D edge = (GraphicsItem.Edge2D) entity(b, 2);
        assertEquals("KRESKOWA", edge.lineDef.getName());
        assertEquals(110, edge.points[1].x, 1e-9);
        GraphicsItem.Edge2D custom = (GraphicsItem.Edge2D) entity(b, 3);
        assertEquals("MojaLinia", custom.lineDef.getName());
        GraphicsItem.PatternHatch hatch = (GraphicsItem.PatternHatch) entity(b, 4);
        assertEquals("MOJE", hatch.hatchDef.getName());
        assertEquals("DZ-17", ((ExtendedMetaInfo) hatch.getMetaInfo()).getObjectId());
        GraphicsItem.Text.Linear text = (GraphicsItem.Text.Linear) entity(b, 5);
        assertEquals("Rynek", text.text);
        assertEquals("OPIS", text.fontStyleName);
        Holder<List<WMSDef>> wms = new Holder<List<WMSDef>>();
        b.getWMSArray(wms);
        assertEquals("podklad", wms.value.get(0).name);
        assertEquals("rzeki", wms.value.get(0).activeLayers.get(0).getName());
        Holder<List<gim.dynamic.ObjectLayer>> objectLayers = new Holder<List<gim.dynamic.ObjectLayer>>();
        b.getDynamicFetcherSetUp(objectLayers);
        assertEquals("DZIALKI", objectLayers.value.get(0).name);
        assertEquals("OBIEKTY", objectLayers.value.get(0).geomLayer.name);
        Holder<Integer> scale = new Holder<Integer>();
        b.getMapScale(scale);
        assertEquals(500, (int) scale.value);
        // A freshly loaded document counts as unmodified even though the load filled it.
        assertFalse(b.isCurrentDocumentModified());
        assertTrue(doc.value instanceof GiDocument);
    }

    @Test
    public void newDocumentReplacesFileAndStartsEmpty() throws Exception {
        JavaToCBridge b = BridgeFixture.bridge();
        assertNull(b.insertCustomLine(new LineParsed("MOJA", new String[] {"3", "-1"})));
        long edge = insertEdge(b, "A", 0);
        String path = tempPath();
        assertTrue(new File(path).exists());
        Holder<GraphicsBaseHeader> header = new Holder<GraphicsBaseHeader>();
        // Notifications are cleared so that the repaint check sees only what newDocument sent.
        Host.clearNotifications();
        assertEquals(0, b.newDocument(path, header, "jan", "EPSG:4326").getGeoInfoCode());
        assertFalse(new File(path).exists());
        // newDocument fills the empty header Holder, stamping the current GiDocument.Version as
        // file version.
        assertEquals(GiDocument.Version, header.value.fileVer);
        assertEquals(path, currentName(b));
        assertEquals("EPSG:4326", b.getSrs());
        assertNull(entity(b, edge));
        assertFalse(b.lineExists("MOJA"));
        assertTrue(notified(MessageNotifier.PRINTOUT_CONTROL_COMMUNICATION, NotifyType.REQUEST_REPAINT.getValue()));
    }

    @Test
    public void saveAsSwitchesToCopy() throws Exception {
        JavaToCBridge b = BridgeFixture.bridge();
        String path = tempPath();
        b.newDocument(path, new Holder<GraphicsBaseHeader>(), "jan", "EPSG:2180");
        insertEdge(b, "A", 100);
        save(b, path, "");
        insertEdge(b, "A", 300);
        String copy = tempPath();
        save(b, path, copy);
        assertEquals(copy, currentName(b));
        // A successful save-as also clears the modified flag.
        assertFalse(b.isCurrentDocumentModified());
        // the copy is now the open document: saving goes there, and it opens with both edges
        save(b, copy, "");
        Holder<Object> doc = new Holder<Object>();
        assertEquals(0, b.loadDocument(copy, doc, "jan").getGeoInfoCode());
        assertEquals(300, ((GraphicsItem.Edge2D) entity(b, 2)).points[0].x, 1e-9);
        // the first file kept what it held at its own save
        assertEquals(0, b.loadDocument(path, doc, "jan").getGeoInfoCode());
        assertNotNull(entity(b, 1));
        assertNull(entity(b, 2));
    }

    @Test
    public void closeLeavesEmptyDocumentAndKeepsView() throws Exception {
        JavaToCBridge b = BridgeFixture.bridge();
        long edge = insertEdge(b, "A", 0);
        b.setViewToBoundary(100, 200, 500, 500);
        FlaggedBoundary before = view(b);
        // Cleared so that the repaint and zoom-stack notifications checked at the end must come
        // from closeCurrentDocument.
        Host.clearNotifications();
        assertEquals(0, b.closeCurrentDocument().getGeoInfoCode());
        assertEquals("", currentName(b));
        assertNull(entity(b, edge));
        FlaggedBoundary after = view(b);
        assertEquals(before.xMin, after.xMin, 1e-9);
        assertEquals(before.yMax, after.yMax, 1e-9);
        assertTrue(notified(MessageNotifier.PRINTOUT_CONTROL_COMMUNICATION, NotifyType.REQUEST_REPAINT.getValue()));
        assertTrue(notified(MessageNotifier.CHANGED_ZOOMSTACKORPOSITION_MSG));
    }

    @Test
    public void inspectsFileWithoutOpeningIt() throws Exception {
        JavaToCBridge b = BridgeFixture.bridge();
        String path = tempPath();
        b.newDocument(path, new Holder<GraphicsBaseHeader>(), "jan", "EPSG:2180");
        insertEdge(b, "A", 0);
        // Rendering before the save gives the file a screenshot for getLastDocumentScreenShot to
        // return.
        BridgeFixture.render(b);
        save(b, path, "");
        // Another document is opened, so the header, user name and screenshot are read from the
        // closed file.
        b.newDocument(tempPath(), new Holder<GraphicsBaseHeader>(), "ktos", "");
        Holder<GraphicsBaseHeader> header = new Holder<GraphicsBaseHeader>();
        assertEquals(0, b.loadDocumentHeader(path, header).getGeoInfoCode());
        assertEquals("opis mapy", header.value.description);
        assertEquals(500, header.value.scale);
        assertEquals("baza", header.value.linkArr.get(0).linkName);
        Holder<String> user = new Holder<String>();
        assertEquals(0, b.getDocumentUserName(path, user).getGeoInfoCode());
        assertEquals("jan", user.value);
        Holder<Integer> w = new Holder<Integer>();
        Holder<Integer> h = new Holder<Integer>();
        byte[] shot = b.getLastDocumentScreenShot(path, w, h);
        // the view of 400 x 300 pixels scaled into 200 x 200
        assertEquals(200, (int) w.value);
        assertEquals(150, (int) h.value);
        assertEquals(200 * 150 * 3, shot.length);
        // At least one byte must differ from 0xFF, so the picture is not all white and the edge
        // was drawn into it.
        boolean drawn = false;
        for (byte v : shot) {
            drawn |= v != (byte) 0xFF;
        }
        assertTrue(drawn);
    }

    @Test
    public void documentStateFollowsEdits() throws Exception {
        JavaToCBridge b = BridgeFixture.bridge();
        assertFalse(b.isCurrentDocumentModified());
        // Inserting an item sets the modified flag; setIsModified(false) clears it by hand.
        insertEdge(b, "A", 0);
        assertTrue(b.isCurrentDocumentModified());
        b.setIsModified(false);
        assertFalse(b.isCurrentDocumentModified());
        // The scale set here is seen both through the Holder of getMapScale and through getScale.
        assertNull(b.setMapScale(2500));
        Holder<Integer> scale = new Holder<Integer>();
        assertNull(b.getMapScale(scale));
        assertEquals(2500, (int) scale.value);
        assertEquals(2500, b.getScale());
        b.setSRS("EPSG:4326");
        assertEquals("EPSG:4326", b.getSrs());
    }

    @Test
    public void rollbackUndoesChangesSinceOpen() throws Exception {
        JavaToCBridge b = BridgeFixture.bridge();
        // Commit with no open transaction gives 1. The first openTransaction gives 0; a second one
        // while it is open gives 1.
        long kept = insertEdge(b, "A", 0);
        long deleted = insertEdge(b, "A", 200);
        assertEquals(1, b.commit().getGeoInfoCode());
        assertEquals(0, b.openTransaction().getGeoInfoCode());
        assertEquals(1, b.openTransaction().getGeoInfoCode());
        long inserted = insertEdge(b, "A", 400);
        assertEquals(0, b.deleteHandent(deleted).getGeoInfoCode());
        // Rollback removes the edge inserted since the open and brings back the deleted edge with
        // its geometry (first point x = 200). The edge made before the transaction is untouched.
        assertEquals(0, b.rollback().getGeoInfoCode());
        assertNull(entity(b, inserted));
        assertEquals(200, ((GraphicsItem.Edge2D) entity(b, deleted)).points[0].x, 1e-9);
        assertNotNull(entity(b, kept));
        // With no transaction open, a second rollback is refused with 1.
        assertEquals(1, b.rollback().getGeoInfoCode());
        // a committed change stays
        assertEquals(0, b.openTransaction().getGeoInfoCode());
        inserted = insertEdge(b, "A", 600);
        assertEquals(0, b.commit().getGeoInfoCode());
        assertNotNull(entity(b, inserted));
    }

    @Test
    public void rollbackRemovesItemInsertedThenUpdated() throws Exception {
        JavaToCBridge b = BridgeFixture.bridge();
        assertEquals(0, b.openTransaction().getGeoInfoCode());
        long inserted = insertEdge(b, "A", 0);
        assertEquals(0, b.updateEntity(inserted, 2, 0x00FF00, 2f, "A").getGeoInfoCode());
        assertEquals(0, b.rollback().getGeoInfoCode());
        assertNull(entity(b, inserted));
    }

    @Test
    public void failedSaveKeepsPreviousFile() throws Exception {
        JavaToCBridge b = BridgeFixture.bridge();
        String path = tempPath();
        b.newDocument(path, new Holder<GraphicsBaseHeader>(), "jan", "EPSG:2180");
        insertEdge(b, "A", 0);
        save(b, path, "");
        // the SRS is stored in a NOT NULL column: without one the next save fails part-way
        b.setSRS(null);
        insertEdge(b, "A", 300);
        // The failed save reports 1. SRS is restored before loading, so the load itself cannot
        // fail on it.
        assertEquals(1, b.saveDocument(path, new GraphicsBaseHeader(), new GiGraphicsBaseLink[0], "").getGeoInfoCode());
        b.setSRS("EPSG:2180");
        JavaToCError e = b.loadDocument(path, new Holder<Object>(), "jan");
        assertEquals(e.getError(), 0, e.getGeoInfoCode());
        // The file still holds only the first edge, at x = 0, so the partial save did not reach
        // it.
        assertEquals(0, ((GraphicsItem.Edge2D) entity(b, 1)).points[0].x, 1e-9);
        assertNull(entity(b, 2));
    }

    @Test
    public void refusedObjectLayerLeavesItsLayersSaved() throws Exception {
        JavaToCBridge b = BridgeFixture.bridge();
        String path = tempPath();
        b.newDocument(path, new Holder<GraphicsBaseHeader>(), "jan", "EPSG:2180");
        assertNull(b.insertOrUpdateLayer("Z0", "", 0, 0.1, "CONTINUOUS", 0, 1));
        assertNull(b.insertOrUpdateLayer("Z5", "", 0, 0.1, "CONTINUOUS", 5000, 1));
        // basic layers with zoom zero and non-zero do not make an object layer
        assertEquals(1, b.insertObjectLayer("OZ", "code", "Z0", "Z5", (short) 1, "typ=1", 4).getGeoInfoCode());
        insertEdge(b, "Z0", 0);
        save(b, path, "");
        assertEquals(0, b.loadDocument(path, new Holder<Object>(), "jan").getGeoInfoCode());
        assertEquals("Z0", entity(b, 1).layer.name);
    }

    @Test
    public void failedSaveLeavesDocumentModified() throws Exception {
        JavaToCBridge b = BridgeFixture.bridge();
        insertEdge(b, "A", 0);
        // The ".brak" folder is never created, so a save-as into it must fail.
        String intoMissingFolder = new File(tempPath() + ".brak", "kopia.db").getAbsolutePath();
        JavaToCError e = b.saveDocument(currentName(b), new GraphicsBaseHeader(), new GiGraphicsBaseLink[0], intoMissingFolder);
        assertEquals(1, e.getGeoInfoCode());
        // After the failed save the edits count as unsaved, and the modified flag stays set.
        assertTrue(b.isCurrentDocumentModified());
    }

    @Test
    public void refusesForeignPathAndNonDocumentFile() throws Exception {
        JavaToCBridge b = BridgeFixture.bridge();
        String path = currentName(b);
        long edge = insertEdge(b, "A", 0);
        String other = tempPath();
        // Saving to a path other than the current document's name is refused, and the other file
        // keeps the 0 bytes createTempFile gave it.
        assertEquals(1, b.saveDocument(other, new GraphicsBaseHeader(), new GiGraphicsBaseLink[0], "").getGeoInfoCode());
        assertEquals(0, new File(other).length());
        File text = File.createTempFile("gimtext", ".db");
        text.deleteOnExit();
        // A text file with a .db name is not a document; loading it is refused with 1, and the
        // open document keeps both its name and its edge.
        Files.write(text.toPath(), "to nie jest mapa\n".getBytes("UTF-8"));
        assertEquals(1, b.loadDocument(text.getAbsolutePath(), new Holder<Object>(), "jan").getGeoInfoCode());
        assertEquals(path, currentName(b));
        assertNotNull(entity(b, edge));
    }
}
