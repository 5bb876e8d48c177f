/*
 * Reads primitive values directly from an uncompressed byte array.
 */
package gim.stream;

import java.io.ByteArrayInputStream;

public class UnpackedInputStream extends BaseInputStream {

    public UnpackedInputStream(final byte[] inBytes) {
        super(new ByteArrayInputStream(inBytes));
    }

}
