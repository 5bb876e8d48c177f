package gim.stream;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.OutputStream;

/**
 * Common type so writeData accepts packed and unpacked output alike. It also holds the bounds of
 * the geometry being written: coordinates go to the stream as float offsets from (minX, minY).
 */
public class BaseOutputStream extends DataOutputStream {

    /**
     * The buffer that receives the bytes in the end; subclasses set it.
     */
    protected ByteArrayOutputStream byteArrayOutputStream;

    public double minX;

    public double minY;

    public double maxX;

    public double maxY;

    public BaseOutputStream(final OutputStream out) {
        super(out);
    }

    /**
     * Note the order: minX, maxX, minY, maxY.
     */
    public void setBoundary(double minX, double maxX, double minY, double maxY) {
        this.minX = minX;
        this.maxX = maxX;
        this.minY = minY;
        this.maxY = maxY;
    }

    /**
     * The bytes written so far, as the matching input stream reads them.
     */
    public byte[] toByteArray() {
        return byteArrayOutputStream.toByteArray();
    }
}
