/*
 * Interface for writing a PDF: createDocument sets up the output file, then content is added as
 * image frames, which are Graphics2D surfaces of a given size placed by drawImageFrame, and as
 * framed text blocks, with newPage starting further pages. The DEFAULT_KEY_* strings are keys for
 * the defaults passed to setDefaults or putDefault, covering font family, file, size, color and
 * style, frame color and width, and page size.
 */
package gim.pdf;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.Map;

public interface PDFManager
{
    String DEFAULT_KEY_FONT_FAMILY="pdf.default.font-family";
    String DEFAULT_KEY_FONT_FILENAME="pdf.default.font-filename";
    String DEFAULT_KEY_FONT_SIZE="pdf.default.font-size";
    String DEFAULT_KEY_FONT_COLOR="pdf.default.font-color";
    String DEFAULT_KEY_FONT_BOLD="pdf.default.font-bold";
    String DEFAULT_KEY_FONT_ITALIC="pdf.default.font-italic";
    String DEFAULT_KEY_FONT_UNDERLINE="pdf.default.font-underline";

    String DEFAULT_KEY_FRAME_COLOR="pdf.default.frame-color";
    String DEFAULT_KEY_FRAME_WIDTH="pdf.default.frame-width";

    String DEFAULT_KEY_PAGE_SIZE="pdf.default.page-size";

    /**
     * Drawing surface of fixed width and height; callers draw on its Graphics2D and then hand it
     * to drawImageFrame with a position.
     */
    interface ImageFrame
    {
        double getWidth();
        double getHeight();
        Graphics2D getGraphics2D();
    }

    /**
     * Initializing this class
     * @param fileName  pdf file name
     * @throws Exception
     */
    void createDocument(String fileName) throws Exception;

    /**
     * Creates a frame for image to draw. Returns this frame.
     * @param pageWidth
     * @param pageHeight
     * @return
     */
    ImageFrame getImageFrame( double pageWidth, double pageHeight );

    void drawImageFrame( ImageFrame imageFrame, Point2D p, Color frameColor, double frameWidth );
    void drawTextFrame( String text, Rectangle2D rectangle2d, Color frameColor, double frameWidth ) throws Exception;
    void newPage(double pageWidth, double pageHeight);
    void setDefaults( Map< String, Object > defaultFonts );
    void putDefault( String key, Object value );
    void closeDocument();
}
