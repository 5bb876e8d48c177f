package stubs.host;

import gim.JavaToCBridge;
import gim.MapaAccess;
import gim.MessageNotifier;
import gim.util.JavaToCError;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.io.File;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;
import javax.print.PrintServiceLookup;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.xml.ws.Holder;

import stubs.printer.FilePrintServiceLookup;

/**
 * Stands in for the native host program's own part: binds the host stand-in library, starts the
 * bridge on a run folder and shows the map in a window, forwarding the mouse to the bridge.
 * Arguments: {@code <host library> <run folder> [document] [-o output.png]}; with -o the view is
 * rendered once into the PNG and the program exits.
 */
public final class ExampleHost {
    private static final int WIDTH = 800;
    private static final int HEIGHT = 600;

    private ExampleHost() {
    }

    /** The bridge's 3-byte BGR bytes as an image, or null while it has none of its size. */
    private static BufferedImage image(JavaToCBridge bridge) {
        byte[] bgr = bridge.getImageAsByteArray();
        int w = bridge.getWidth();
        int h = bridge.getHeight();
        if (bgr == null || bgr.length != w * h * 3) {
            return null;
        }
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_3BYTE_BGR);
        System.arraycopy(bgr, 0, ((DataBufferByte) image.getRaster().getDataBuffer()).getData(), 0, bgr.length);
        return image;
    }

    public static void main(String[] args) throws Exception {
        String out = null;
        String document = null;
        for (int i = 2; i < args.length; i++) {
            if (args[i].equals("-o")) {
                out = args[++i];
            } else {
                document = args[i];
            }
        }
        String lib = new File(args[0]).getAbsolutePath();
        MapaAccess.getInstance().setDllLocation(lib);
        MapaAccess.getInstance().loadDll();
        MessageNotifier.getInstance().setDllLocation(lib);
        MessageNotifier.getInstance().loadDll();
        // The printer: printouts go to printout-N.ps in the working directory.
        PrintServiceLookup.registerServiceProvider(new FilePrintServiceLookup(new File("").getAbsoluteFile()));

        final JavaToCBridge bridge = new JavaToCBridge();
        JavaToCError error = bridge.initialize(new File(args[1]).getAbsolutePath());
        if (error == null) {
            bridge.componentResized(WIDTH, HEIGHT);
            if (document != null) {
                error = bridge.loadDocument(new File(document).getAbsolutePath(), new Holder<Object>(), "example");
            }
        }
        if (error != null && error.getGeoInfoCode() != 0) {
            System.err.println(error.getError());
            System.exit(1);
        }

        if (out != null) {
            // The first call starts the render; the repaint notification says it is done.
            final CountDownLatch rendered = new CountDownLatch(1);
            Host.onRepaint = rendered::countDown;
            bridge.getImageAsByteArray();
            rendered.await(30, TimeUnit.SECONDS);
            ImageIO.write(image(bridge), "png", new File(out));
            System.exit(0);
        }

        final JPanel map = new JPanel() {
            @Override
            protected void paintComponent(Graphics g) {
                super.paintComponent(g);
                BufferedImage image = image(bridge);
                if (image != null) {
                    g.drawImage(image, 0, 0, null);
                }
            }
        };
        Host.onRepaint = map::repaint;
        MouseAdapter mouse = new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                bridge.mousePressed(SwingUtilities.isLeftMouseButton(e), SwingUtilities.isMiddleMouseButton(e),
                        SwingUtilities.isRightMouseButton(e), e.getX(), e.getY());
            }

            @Override
            public void mouseReleased(MouseEvent e) {
                bridge.mouseReleased(SwingUtilities.isLeftMouseButton(e), SwingUtilities.isMiddleMouseButton(e), e.getX(), e.getY());
            }

            @Override
            public void mouseDragged(MouseEvent e) {
                bridge.mouseDragged(SwingUtilities.isLeftMouseButton(e), SwingUtilities.isMiddleMouseButton(e), e.getX(), e.getY());
            }

            @Override
            public void mouseMoved(MouseEvent e) {
                bridge.mouseMoved(e.getX(), e.getY());
            }

            @Override
            public void mouseClicked(MouseEvent e) {
                bridge.mouseClicked(e.getClickCount(), e.getX(), e.getY());
            }

            @Override
            public void mouseWheelMoved(MouseWheelEvent e) {
                bridge.mouseWheelMoved((e.getModifiersEx() & InputEvent.BUTTON1_DOWN_MASK) != 0, e.getWheelRotation(), e.getX(), e.getY());
            }
        };
        map.addMouseListener(mouse);
        map.addMouseMotionListener(mouse);
        map.addMouseWheelListener(mouse);
        map.addComponentListener(new ComponentAdapter() {
            @Override
            public void componentResized(ComponentEvent e) {
                bridge.componentResized(map.getWidth(), map.getHeight());
            }
        });
        map.setFocusable(true);
        map.addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent e) {
                if (e.getKeyCode() == KeyEvent.VK_P) {
                    // The host's print command: the print dialog over the current view.
                    bridge.activatePrintoutDialog(null, null, new Long[0], null, null, null, null, false, null,
                            0, 0, 0, 0, 0, 0, 0, false);
                }
            }
        });
        map.setPreferredSize(new Dimension(WIDTH, HEIGHT));
        JFrame frame = new JFrame("gim");
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        frame.add(map);
        frame.pack();
        frame.setVisible(true);
    }
}
