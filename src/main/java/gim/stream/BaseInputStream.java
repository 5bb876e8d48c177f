/*
 * DataInputStream base type that the readers here extend and that DataStreamable reads from.
 */
package gim.stream;

import java.io.DataInputStream;
import java.io.InputStream;

public class BaseInputStream extends DataInputStream {

    public BaseInputStream(final InputStream in) {
        super(in);
    }

}
