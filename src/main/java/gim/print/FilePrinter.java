/*
 * Contract for drawing to a file: init with file name, size and resolution, draw through
 * getGraphics2D, then close.
 */
package gim.print;

import java.awt.Graphics2D;
import java.awt.print.PageFormat;
import java.io.IOException;

public interface FilePrinter {
	void init(String fileName, double width, double height, int resolution) throws Throwable;
	Graphics2D  getGraphics2D();
	PageFormat  getPageFormat();
	void        close() throws IOException;
}
