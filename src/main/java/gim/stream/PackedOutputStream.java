/*
 * Compresses written data with a deflater into an in-memory byte array. The chained constructors
 * create the array sink, wrap it in the deflater, pass that to the base class and then store the
 * sink in the inherited field.
 */
package gim.stream;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.DeflaterOutputStream;

public class PackedOutputStream extends BaseOutputStream {
    private DeflaterOutputStream deflaterOutputStream;

    public PackedOutputStream() {
        this(new ByteArrayOutputStream());
    }

    private PackedOutputStream(final ByteArrayOutputStream out) {
        this(new DeflaterOutputStream(out));
        byteArrayOutputStream = out;
    }

    private PackedOutputStream(final DeflaterOutputStream out) {
        super(out);
        deflaterOutputStream = out;
    }

    @Override
    public byte[] toByteArray() {
        try {
            // finish writes the deflater's remaining output without closing the sink; if it fails,
            // the error is printed and the bytes gathered so far are still returned.
            deflaterOutputStream.finish();
        } catch (IOException ioe) {
            System.out.println("DeflaterOutputStram failed! " + ioe);
        }
        return super.toByteArray();
    }
}
