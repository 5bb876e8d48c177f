/*
 * Exercises printing through the bridge: each test builds a fresh document from BridgeFixture
 * holding one solid red hatch over (300,300)-(600,600). It then prints an area with printToFile
 * into a temporary file and reads the result back, checking pixel colours through ImageIO, or page
 * size and content streams through PdfReader. The helpers turn rectangles into closed outlines,
 * run a print and fail on any returned error, and count pixels by colour tolerance or by light
 * grey. Frame tests write FRAMES to a cp1250 temporary file and pass its file: URL, both for a
 * framed print and for reading resolved descriptions with getFrameAttributeValuePairs.
 */
package gim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import gim.graph.PointExt2D;
import gim.meta.MainMetaInfo;
import gim.print.StringProperty;
import gim.util.JavaToCError;

import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;
import javax.xml.ws.Holder;

import org.junit.Test;

import com.lowagie.text.pdf.PRStream;
import com.lowagie.text.pdf.PdfObject;
import com.lowagie.text.pdf.PdfReader;

/** Printing the view to PDF, PNG and JPG, frame variables (custom print colours are in PrintDialogTest). */
public class PrintToFileTest {

    /**
     * Format codes passed as printToFile's first argument; the helper print names PNG output .png
     * and every other format .jpg, and code 4 serves as the unknown format in
     * rejectsUnknownFormatAndMissingFramesFile.
     */
    static final int PDF = 1, PNG = 2, JPG = 3;
    /**
     * Bit flags, combined with | (as in IS_COLOR | DRAW_CROSSES) for printToFile's flags argument.
     */
    static final int IS_COLOR = 1, DRAW_CROSSES = 2;
    /**
     * Written as 0xRRGGBB without alpha so it compares directly with rgb(), which masks the alpha
     * byte off.
     */
    static final int RED = 0xFF0000;

    /** A frame with two descriptions below the view's bottom left corner, as the host writes it. */
    static final String FRAMES = "; ramki testowe\r\n"
            + "[Ramka główna]\r\n"
            + "LINEWIDTH=0.5\r\n"
            + "SCALE=-1\r\n"
            + "DESCRIPTION1=\"Skala opisu\",1,0,0,\"Arial\",-10,0,3,0,5,\"0\",65280,\"Skala _scale\",,1\r\n"
            + "DESCRIPTION2=\"Narożnik\",1,0,0,\"Arial\",-20,0,3,0,5,\"0\",65280,\"X=_xld Y=_yld\",,1\r\n"
            + "DESCRIPTION3=\"Użytkownik\",1,0,0,\"Arial\",-30,0,3,0,5,\"0\",65280,\"_user\",,1\r\n"
            + "DESCRIPTION4=\"Uwagi\",1,0,0,\"Arial\",-40,0,3,0,5,\"0\",65280,\"\",,1\r\n";

    /** The closed outline of a rectangle. */
    static PointExt2D[] area(double x0, double y0, double x1, double y1) {
        // Five points, the last repeating the first so the outline is closed; every point gets the
        // same byte value 0.
        return new PointExt2D[] { new PointExt2D(x0, y0, (byte) 0), new PointExt2D(x1, y0, (byte) 0),
                new PointExt2D(x1, y1, (byte) 0), new PointExt2D(x0, y1, (byte) 0), new PointExt2D(x0, y0, (byte) 0) };
    }

    /** A new document holding a solid hatch of the colour over (x0,y0)-(x1,y1). */
    static JavaToCBridge documentWithHatch(int color, double x0, double y0, double x1, double y1) throws Exception {
        JavaToCBridge bridge = BridgeFixture.bridge();
        // The bridge calls return null on success, so the hatch's layer "L" must exist before the
        // hatch is inserted on it.
        assertNull(bridge.insertOrUpdateLayer("L", "warstwa", 0, 1, "CONTINUOUS", 0, 1));
        // The hatch boundary is a closed ring of five points starting and ending at (x0,y0).
        assertNull(bridge.insertOrUpdateHatch(new MainMetaInfo(), "L", "h", 1, color, 1, 0, 0, "",
                BridgeFixture.points(x0, y0, x1, y0, x1, y1, x0, y1, x0, y0), new Holder<Long>(0L), 0.0, 0, null));
        return bridge;
    }

    /** The frames file written in cp1250, given as the file: URL the code parses. */
    static String framesFile() throws Exception {
        // Each call makes a new temporary file, removed when the JVM exits.
        File file = File.createTempFile("frames", ".ini");
        file.deleteOnExit();
        // Encoded as windows-1250 so the Polish letters in FRAMES, such as in "Ramka główna", must
        // decode to the frame name the tests pass.
        Writer w = new OutputStreamWriter(new FileOutputStream(file), "windows-1250");
        w.write(FRAMES);
        w.close();
        // Returned as a URI string, so a path such as /tmp/frames1.ini becomes a file: URL.
        return file.toURI().toString();
    }

    /**
     * Prints at 25 dpi, where one pixel is about one millimetre of sheet (25.4 mm per inch), so
     * pixel positions in the tests read as millimetres.
     */
    static BufferedImage print(JavaToCBridge bridge, int format, PointExt2D[] area, double scale, long flags,
            String waterMark, String frames, String frameName) throws Exception {
        File out = File.createTempFile("print", format == PNG ? ".png" : ".jpg");
        out.deleteOnExit();
        JavaToCError e = bridge.printToFile(format, out.getPath(), 25, area, scale, 0, flags, null, waterMark,
                frames, frameName, null, null);
        // Passing the error text as the asserted value makes a failing print report its message
        // instead of only an object.
        assertNull(e == null ? null : e.getError(), e);
        return ImageIO.read(out);
    }

    static int rgb(BufferedImage image, int x, int y) {
        // Keeps only the 24 colour bits, so an opaque pure red reads as 0xFF0000.
        return image.getRGB(x, y) & 0xFFFFFF;
    }

    /** Pixels whose colour lies within tolerance of rgb. */
    static int count(BufferedImage image, int rgb, int tolerance) {
        int n = 0;
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                int c = rgb(image, x, y);
                // Each channel must be within tolerance: with RED and tolerance 40, 0xE01010
                // counts (differences 31, 16 and 16) but 0xD00000 does not (47 in red).
                if (Math.abs((c >> 16) - (rgb >> 16)) <= tolerance && Math.abs((c >> 8 & 0xFF) - (rgb >> 8 & 0xFF)) <= tolerance
                        && Math.abs((c & 0xFF) - (rgb & 0xFF)) <= tolerance) {
                    n++;
                }
            }
        }
        return n;
    }

    /** Grey pixels lighter than the map's black lines: the watermark over white. */
    static int greys(BufferedImage image) {
        int n = 0;
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                int c = rgb(image, x, y);
                int r = c >> 16, g = c >> 8 & 0xFF, b = c & 0xFF;
                // Equal channels from 151 to 229 exclude white (255) and black (0), so the red
                // hatch, the background and the black lines add nothing.
                if (r == g && g == b && r > 150 && r < 230) {
                    n++;
                }
            }
        }
        return n;
    }

    @Test
    public void printsViewToPngJpgAndPdfAtScaleAndArea() throws Exception {
        JavaToCBridge bridge = documentWithHatch(RED, 300, 300, 600, 600);
        // 1:10000, view 1000 x 750 m plus 2 * scale m on each side: 104 x 79 mm, 1 px a mm at 25 dpi
        BufferedImage png = print(bridge, PNG, area(0, 0, 1000, 750), 10, IS_COLOR, "", null, null);
        // 104 mm at 25 dpi is 104 * 25 / 25.4 = 102.4 px and 79 mm is 77.8 px, hence a 102 x 78
        // image.
        assertEquals(102, png.getWidth());
        assertEquals(78, png.getHeight());
        // map (450,450) lies 47 mm right of the sheet's left and 32 mm below its top
        assertEquals(RED, rgb(png, 47, 32));
        // Pixel (80,12) is about 81 mm right and 12 mm down, map point about (793,648), outside
        // the hatch but inside the sheet.
        assertEquals(0xFFFFFF, rgb(png, 80, 12));
        // the view's border is drawn black
        assertEquals(0, rgb(png, 30, 2));

        BufferedImage jpg = print(bridge, JPG, area(0, 0, 1000, 750), 10, IS_COLOR, "", null, null);
        // JPEG compression shifts colours, so instead of exact equality all 25 pixels of the 5 x 5
        // block around (47,32) must be within 40 of red; the message shows the centre pixel's
        // actual colour.
        assertTrue(Integer.toHexString(rgb(jpg, 47, 32)), count(jpg.getSubimage(45, 30, 5, 5), RED, 40) == 25);

        File pdf = File.createTempFile("print", ".pdf");
        pdf.deleteOnExit();
        // The PDF is written without the print helper because ImageIO cannot read it back.
        assertNull(bridge.printToFile(PDF, pdf.getPath(), 25, area(0, 0, 1000, 750), 10, 0, IS_COLOR, null, "", null,
                null, null, null));
        PdfReader reader = new PdfReader(pdf.getPath());
        assertEquals(1, reader.getNumberOfPages());
        // The page size is in points: 104 mm * 72 / 25.4 = 294.8, truncated to 294, and 79 mm
        // gives 223.
        assertEquals((int) (104 * 72 / 25.4), (int) reader.getPageSize(1).getWidth());
        assertEquals((int) (79 * 72 / 25.4), (int) reader.getPageSize(1).getHeight());
        StringBuilder content = new StringBuilder();
        // Object numbers in the cross-reference table start at 1; the decoded bytes of every
        // stream are joined, with ISO-8859-1 mapping each byte to one char so operator text stays
        // intact.
        for (int i = 1; i < reader.getXrefSize(); i++) {
            PdfObject o = reader.getPdfObject(i);
            if (o instanceof PRStream) {
                content.append(new String(PdfReader.getStreamBytes((PRStream) o), "ISO-8859-1"));
            }
        }
        // "1 0 0 rg" is the PDF operator setting the fill colour to pure red, so the hatch was
        // drawn in colour.
        assertTrue(content.toString(), content.indexOf("1 0 0 rg") >= 0);
    }

    @Test
    public void flagsSetColourCrossesAndWatermark() throws Exception {
        JavaToCBridge bridge = documentWithHatch(RED, 300, 300, 600, 600);
        // without IS_COLOR the hatch prints black
        BufferedImage mono = print(bridge, PNG, area(0, 0, 1000, 750), 10, 0, "", null, null);
        // The same pixel that is red in colour mode must be black when the flags are 0.
        assertEquals(0, rgb(mono, 47, 32));

        // 1:2000 on (50,50)-(350,250): crosses every 200 m with 10 m arms, one at (200,200), which is
        // 77 mm right of the sheet's left and 27 mm below its top
        BufferedImage plain = print(bridge, PNG, area(50, 50, 350, 250), 2, IS_COLOR, "", null, null);
        // Both prints share area and scale and differ only in DRAW_CROSSES, so any black pixels
        // near the cross come from the crosses.
        BufferedImage crosses = print(bridge, PNG, area(50, 50, 350, 250), 2, IS_COLOR | DRAW_CROSSES, "", null, null);
        // The 12 x 12 block from (70,20) surrounds pixel (77,27), where the cross at (200,200)
        // lies; tolerance 100 counts near-black pixels.
        assertEquals(0, count(plain.getSubimage(70, 20, 12, 12), 0, 100));
        assertTrue(count(crosses.getSubimage(70, 20, 12, 12), 0, 100) >= 8);

        BufferedImage marked = print(bridge, PNG, area(50, 50, 350, 250), 2, IS_COLOR, "KOPIA TESTOWA", null, null);
        // The watermark text must add over 100 light grey pixels compared with the same print
        // without it.
        assertTrue(greys(marked) > greys(plain) + 100);
    }

    @Test
    public void printsFrameFromFramesFile() throws Exception {
        JavaToCBridge bridge = documentWithHatch(RED, 300, 300, 600, 600);
        // Prints the "Ramka główna" frame read from the cp1250 file.
        BufferedImage framed = print(bridge, PNG, area(0, 0, 1000, 750), 10, IS_COLOR, "", framesFile(), "Ramka główna");
        // the descriptions hang 10 and 20 mm below the view: the sheet (102 x 78 without a frame)
        // grows down and holds green text there
        assertEquals(102, framed.getWidth());
        // The sheet must grow by at least 15 px, enough to reach the descriptions that hang 10 and
        // 20 mm below the view.
        assertTrue(framed.getHeight() >= 78 + 15);
        // The strip below row 78 is the part past the unframed sheet; 0x00FF00 is the 65280 colour
        // field of each description.
        assertTrue(count(framed.getSubimage(0, 78, framed.getWidth(), framed.getHeight() - 78), 0x00FF00, 60) > 10);
        // The hatch still sits at (47,32), so the frame extends the sheet downward without moving
        // the map.
        assertEquals(RED, rgb(framed, 47, 32));
    }

    @Test
    public void rejectsUnknownFormatAndMissingFramesFile() throws Exception {
        JavaToCBridge bridge = documentWithHatch(RED, 300, 300, 600, 600);
        // The temporary file is made only to get a free path and then deleted, so
        // assertFalse(out.exists()) shows the refused call created nothing.
        File out = new File(File.createTempFile("print", ".gif").getPath());
        out.delete();
        // Format 4 is none of PDF, PNG or JPG.
        JavaToCError e = bridge.printToFile(4, out.getPath(), 25, area(0, 0, 1000, 750), 10, 0, IS_COLOR, null, "",
                null, null, null, null);
        assertEquals(1, e.getGeoInfoCode());
        // The error text is the message, and the check is only on its prefix.
        assertTrue(e.getError(), e.getError().startsWith("Nieznany format( 4 )"));
        assertFalse(out.exists());

        // A frames file name in the temporary directory that no step creates, given as a file:
        // URL.
        String missing = new File(out.getParentFile(), "brak-ramek.ini").toURI().toString();
        e = bridge.printToFile(PNG, out.getPath(), 25, area(0, 0, 1000, 750), 10, 0, IS_COLOR, null, "", missing,
                "Ramka główna", null, null);
        assertEquals(1, e.getGeoInfoCode());
        assertFalse(out.exists());
        // A failed print must leave the bridge out of printing mode.
        assertFalse(bridge.isPrinting());
    }

    @Test
    public void resolvesFrameVariables() throws Exception {
        JavaToCBridge bridge = BridgeFixture.bridge();
        // The view as a closed ring whose lower left corner is (50,40).
        Point2D.Double[] view = { new Point2D.Double(50, 40), new Point2D.Double(350, 40), new Point2D.Double(350, 240),
                new Point2D.Double(50, 240), new Point2D.Double(50, 40) };
        List<StringProperty> out = new ArrayList<StringProperty>();
        // Scale 10 printed at 1:10000 above, so 0.5 must resolve _scale to 1:500.
        assertNull(bridge.getFrameAttributeValuePairs(framesFile(), "Ramka główna", 0.5, null, view, out));
        // The expected coordinates are built with the same DecimalFormat so the test does not
        // hard-code the decimal separator.
        DecimalFormat f = new DecimalFormat("#0.00");
        // One pair per DESCRIPTION line, in file order: _xld and _yld give the view's lower left
        // corner, _user resolves to empty here, and the empty template stays empty.
        String[][] expected = { { "Skala opisu", "Skala 1:500" }, { "Narożnik", "X=" + f.format(50) + " Y=" + f.format(40) },
                { "Użytkownik", "" }, { "Uwagi", "" } };
        assertEquals(expected.length, out.size());
        for (int i = 0; i < expected.length; i++) {
            assertEquals(expected[i][0], out.get(i).key);
            assertEquals(expected[i][1], out.get(i).value);
        }

        // an unreadable frames file ends with code 1 and adds nothing
        out.clear();
        // The relative name is made absolute against the working directory before being turned
        // into a URL.
        assertEquals(1, bridge.getFrameAttributeValuePairs(new File("brak-ramek.ini").getAbsoluteFile().toURI().toString(),
                "Ramka główna", 0.5, null, view, out).getGeoInfoCode());
        assertTrue(out.isEmpty());
    }
}
