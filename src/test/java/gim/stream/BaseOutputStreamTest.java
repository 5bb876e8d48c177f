package gim.stream;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import gim.core.Boundary;
import gim.graph.AreaExt2D;
import gim.graph.CurveExt2D;
import gim.graph.PointExt2D;

import org.junit.Test;

/** Geometry written by AreaExt2D / CurveExt2D through BaseOutputStream reads back the same, packed and unpacked. */
public class BaseOutputStreamTest {

    private static final byte V = PointExt2D.LINEVISIBLE;

    private static PointExt2D p(double x, double y) {
        return new PointExt2D(x, y, V);
    }

    @Test
    public void areaWithHoleReadsBackTheSame() {
        // two rings (outer square, hole), each closed by repeating its first vertex, far from 0
        // so the float offsets from (minX, minY) matter
        PointExt2D[] pts = { p(5000000, 6000000), p(5000040, 6000000), p(5000040, 6000030), p(5000000, 6000030), p(5000000, 6000000),
                p(5000010.5, 6000010.25), p(5000020.5, 6000010.25), p(5000020.5, 6000020.75), p(5000010.5, 6000010.25) };
        for (boolean packed : new boolean[] { true, false }) {
            byte[] bytes = new AreaExt2D().pointsToStream(pts, packed).toByteArray();
            AreaExt2D read = new AreaExt2D(bytes, packed);
            assertTrue("packed=" + packed, new AreaExt2D(pts).equals(read));
        }
    }

    @Test
    public void curveReadsBackTheSamePoints() throws Exception {
        PointExt2D[] pts = { p(7000000.5, 300.25), p(7000100, 250), new PointExt2D(7000050.75, 400, (byte) 0), p(7000000, 320) };
        for (boolean packed : new boolean[] { true, false }) {
            byte[] bytes = new CurveExt2D().pointsToStream(pts, packed).toByteArray();
            BaseInputStream in = packed ? new PackedInputStream(bytes) : new UnpackedInputStream(bytes);
            // an empty (inverted) box, so aggregate takes the stored header as it is
            Boundary boundary = new Boundary(Double.MAX_VALUE, Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE);
            PointExt2D[] read = new CurveExt2D().readData(in, boundary, true);
            assertEquals(pts.length, read.length);
            for (int i = 0; i < pts.length; i++) {
                assertArrayEquals("packed=" + packed + " point " + i, new double[] { pts[i].x, pts[i].y, pts[i].s },
                        new double[] { read[i].x, read[i].y, read[i].s }, 1e-6);
            }
            assertArrayEquals(new double[] { 7000000, 250, 7000100, 400 },
                    new double[] { boundary.xMin, boundary.yMin, boundary.xMax, boundary.yMax }, 1e-6);
        }
    }
}
