/*
 * Reads primitive values from a byte array that holds zlib-compressed data, inflating it as it
 * reads.
 */
package gim.stream;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.zip.InflaterInputStream;

public class PackedInputStream extends BaseInputStream {

    public PackedInputStream(final byte[] inBytes) {
        super(new DataInputStream(
                new InflaterInputStream(
                        new ByteArrayInputStream(inBytes))));
    }

}
