/*
 * Backs an AWT DataBuffer with a memory-mapped temporary file instead of heap arrays. The private
 * constructor sizes a temp file to size × bytes per element × banks, maps it read-write and keeps
 * a byte, short or int view of the mapping. create picks the subclass for a data type, and each
 * subclass reads and writes through its own typed view. Banks lie one after another, so element i
 * of bank b sits at index b*size+i. deleteTempFiles sweeps the shared temp directory for files
 * left behind.
 */
package gim.raster.mappedimage;

import com.twelvemonkeys.lang.Validate;
import java.awt.image.DataBuffer;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.nio.MappedByteBuffer;
import java.nio.ShortBuffer;
import java.nio.channels.FileChannel;

public abstract class MappedFileBuffer extends DataBuffer {
    /**
     * Subdirectory of java.io.tmpdir that holds every buffer's temp file; deleteTempFiles cleans
     * the same path.
     */
    private static final String directory = "gimapa";
    /**
     * Typed view over the whole mapping (ByteBuffer, ShortBuffer or IntBuffer by data type); each
     * subclass casts it once into its own field.
     */
    private final Buffer buffer;

    private MappedFileBuffer(final int type, final int size,
                             final int numBanks) throws IOException {
        // Checks run inside the super call because nothing may come before it; a negative size is
        // reported as an integer overflow.
        super(type, Validate.isTrue(size >= 0, size, "Integer overflow for size: %d").intValue(),
                Validate.isTrue(numBanks >= 0, numBanks, "Number of banks must be positive").intValue());
        final File tempDir = new File(System.getProperty(
                "java.io.tmpdir") + File.separator + directory);
        if (tempDir != null) {
            tempDir.mkdirs();
        }
        // getDataTypeSize gives bits, so this yields bytes per element: 1 for byte, 2 for ushort,
        // 4 for int.
        final int componentSize = getDataTypeSize(type) / Byte.SIZE;
        // The prefix is the subclass's simple name in lower case, e.g. "databufferint-" followed
        // by a generated part and ".tmp".
        final File tempFile = File.createTempFile(String.format("%s-",
                getClass().getSimpleName().toLowerCase()), ".tmp", tempDir);
        try (final RandomAccessFile raf = new RandomAccessFile(tempFile, "rw")) {
            // Computed in long so the product cannot wrap; FileChannel.map accepts at most
            // Integer.MAX_VALUE bytes, e.g. 600,000,000 ints in one bank (2.4e9 bytes) fails
            // there.
            final long length = (long) size * (long) componentSize * (long) numBanks;
            // The file must be at least as long as the region being mapped.
            raf.setLength(length);
            final FileChannel channel = raf.getChannel();
            final MappedByteBuffer byteBuffer = channel.map(FileChannel.MapMode.READ_WRITE, 0L, length);
            switch (type) {
                case TYPE_BYTE:
                    buffer = byteBuffer;
                    break;
                case TYPE_USHORT:
                    // The short and int views index in elements rather than bytes, in the byte
                    // buffer's default big-endian order.
                    buffer = byteBuffer.asShortBuffer();
                    break;
                case TYPE_INT:
                    buffer = byteBuffer.asIntBuffer();
                    break;
                default:
                    throw new IllegalArgumentException("Unsupported data type: " + type);
            }
            // A mapping stays valid after its channel and file are closed.
            channel.close();
        } finally {
            // Runs on success and failure alike; where the platform refuses to delete a mapped
            // file, the file stays in the directory for deleteTempFiles.
            if (!tempFile.delete()) {
            }
        }
    }

    public static void deleteTempFiles() {
        // Requests a collection so that unreferenced mappings may be released, which can let their
        // files be deleted.
        System.gc();
        final File dir = new File(System.getProperty("java.io.tmpdir") + File.separator + directory);
        if (dir != null && dir.isDirectory()) {
            for (final File tempFile : dir.listFiles()) {
                if (!tempFile.isDirectory() && !tempFile.delete()) {
                    // Files that still cannot be deleted are scheduled for removal when the JVM
                    // exits.
                    tempFile.deleteOnExit();
                }
            }
        }
    }

    @Override
    public String toString() {
        return String.format("MappedFileBuffer: %s", buffer);
    }

    /**
     * An unsupported type throws here, before any temp file is created.
     */
    public static DataBuffer create(final int type, final int size, final int numBanks) throws IOException {
        switch (type) {
            case TYPE_BYTE:
                return new DataBufferByte(size, numBanks);
            case TYPE_USHORT:
                return new DataBufferUShort(size, numBanks);
            case TYPE_INT:
                return new DataBufferInt(size, numBanks);
            default:
                throw new IllegalArgumentException("Unsupported data type: " + type);
        }
    }

    final static class DataBufferByte extends MappedFileBuffer {
        /**
         * Field initializers run after the super constructor, so the inherited buffer is already
         * set when this cast runs.
         */
        private final ByteBuffer buffer = (ByteBuffer) super.buffer;

        public DataBufferByte(final int size, final int numBanks) throws IOException {
            super(TYPE_BYTE, size, numBanks);
        }

        @Override
        public int getElem(final int bank, final int i) {
            // The mask returns 0..255, e.g. a stored byte -1 reads as 255.
            return buffer.get(bank * size + i) & 0xff;
        }

        @Override
        public void setElem(final int bank, final int i, final int val) {
            // The cast keeps the low 8 bits: 300 is stored as 44.
            this.buffer.put((bank * size) + i, (byte) val);
        }
    }

    final static class DataBufferUShort extends MappedFileBuffer {
        private final ShortBuffer buffer = (ShortBuffer) super.buffer;

        public DataBufferUShort(final int size, final int numBanks) throws IOException {
            super(TYPE_USHORT, size, numBanks);
        }

        @Override
        public int getElem(final int bank, final int i) {
            // The mask returns 0..65535, e.g. a stored short -1 reads as 65535.
            return buffer.get(bank * size + i) & 0xffff;
        }

        @Override
        public void setElem(final int bank, final int i, final int val) {
            // Only the low 16 bits are kept: 70000 is stored as 4464.
            this.buffer.put((bank * size) + i, (short) val);
        }
    }

    final static class DataBufferInt extends MappedFileBuffer {
        private final IntBuffer buffer = (IntBuffer) super.buffer;

        public DataBufferInt(final int size, final int numBanks) throws IOException {
            super(TYPE_INT, size, numBanks);
        }

        @Override
        public int getElem(final int bank, final int i) {
            // No mask is needed, since int elements are returned exactly as stored.
            return buffer.get(bank * size + i);
        }

        @Override
        public void setElem(final int bank, final int i, final int val) {
            this.buffer.put((bank * size) + i, val);
        }
    }
}
