/*
 * Stand-in for javax.media.jai.JAI of Java Advanced Imaging, which Maven Central does not serve.
 * It covers the one call gim makes (RasterItem): JAI.create("FileLoad", fileName)
 * .getAsBufferedImage(), loading the image file with ImageIO.
 */
package javax.media.jai;

/**
 * Makes image operations by name; only "FileLoad" (parameter: the file name) exists here.
 */
public final class JAI {

    private JAI() {
    }

    public static RenderedOp create(String opName, Object param) {
        if (!"FileLoad".equalsIgnoreCase(opName)) {
            throw new IllegalArgumentException("Operation not available in this stand-in: " + opName);
        }
        return new RenderedOp(String.valueOf(param));
    }
}
