package gim.raster.mappedimage;

import java.awt.Point;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.SampleModel;
import java.awt.image.WritableRaster;
import java.io.IOException;

/**
 * Makes BufferedImages whose pixels live in a {@link MappedFileBuffer} (a memory-mapped temp
 * file) instead of the heap, for images too large for memory: print pages, WMS tiles.
 */
public final class MappedImageFactory {

    private MappedImageFactory() {
    }

    /**
     * An image of the given size with the sample and colour model of a BufferedImage of the given
     * type (BufferedImage.TYPE_*). Its getType() is TYPE_CUSTOM, since the JDK only names images on
     * its own buffers.
     */
    public static BufferedImage createCompatibleMappedImage(int width, int height, int type) throws IOException {
        BufferedImage temp = new BufferedImage(1, 1, type);
        SampleModel sampleModel = temp.getSampleModel().createCompatibleSampleModel(width, height);
        ColorModel colorModel = temp.getColorModel();
        DataBuffer buffer = MappedFileBuffer.create(sampleModel.getDataType(),
                width * height * sampleModel.getNumDataElements(), 1);
        WritableRaster raster = new MappedRaster(sampleModel, buffer);
        return new BufferedImage(colorModel, raster, colorModel.isAlphaPremultiplied(), null);
    }

    /**
     * A raster over any DataBuffer; the JDK's own rasters need the JDK's buffers.
     */
    private static final class MappedRaster extends WritableRaster {
        MappedRaster(SampleModel sampleModel, DataBuffer dataBuffer) {
            super(sampleModel, dataBuffer, new Point());
        }
    }
}
