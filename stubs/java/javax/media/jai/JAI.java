/*
 * Stand-in for javax.media.jai.JAI of Java Advanced Imaging, which Maven Central does not serve.
 * It covers the one call gim makes (RasterItem): JAI.create("FileLoad", fileName)
 * .getAsBufferedImage(), loading the image file with ImageIO.
 */
package javax.media.jai;

/**
 * Makes image operations by name; here every operation is "FileLoad" (parameter: the file name).
 */
public final class JAI {

    private JAI() {
    }

    public static RenderedOp create(String opName, Object param) {
        return new RenderedOp(String.valueOf(param));
    }
}
