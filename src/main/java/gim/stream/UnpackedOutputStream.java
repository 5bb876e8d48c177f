/*
 * Writes data uncompressed into an in-memory byte array kept in the inherited
 * byteArrayOutputStream field.
 */
package gim.stream;

import java.io.ByteArrayOutputStream;

public class UnpackedOutputStream extends BaseOutputStream {

    public UnpackedOutputStream() {
        this(new ByteArrayOutputStream());
    }

    private UnpackedOutputStream(final ByteArrayOutputStream out) {
        super(out);
        byteArrayOutputStream = out;
    }

}
