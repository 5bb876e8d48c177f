/*
 * Stand-in for javax.media.jai.RenderedOp of Java Advanced Imaging (see JAI in this package): the
 * result of JAI.create("FileLoad", fileName), read with ImageIO when asked for its image.
 */
package javax.media.jai;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;

import javax.imageio.ImageIO;

/**
 * An image file to be loaded; the file is read when the image is asked for, as JAI renders on
 * demand.
 */
public class RenderedOp {

    private final String fileName;

    RenderedOp(String fileName) {
        this.fileName = fileName;
    }

    /**
     * The file's image; an unreadable file or a format ImageIO does not know throws.
     */
    public BufferedImage getAsBufferedImage() {
        try {
            BufferedImage image = ImageIO.read(new File(fileName));
            if (image == null) {
                throw new IllegalArgumentException("No image reader for " + fileName);
            }
            return image;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
