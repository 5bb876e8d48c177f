package stubs.wms;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * Stands in for a WMS server (OGC Web Map Service 1.1.1 and 1.3.0), which the WMS jobs reach over
 * HTTP. It listens on 127.0.0.1 at {@link #getUrl()} and answers, from its own three layers in
 * EPSG:2180:
 * <ul>
 * <li>GetCapabilities: the layer list (a root layer holding the three named ones);</li>
 * <li>GetMap: a PNG or JPEG of the requested size showing the requested BBOX: a grid drawn in map
 * coordinates and each requested layer's box;</li>
 * <li>GetFeatureInfo: the map point under the queried pixel and the queried layers whose box holds
 * it, as text/plain or text/html.</li>
 * </ul>
 * In 1.3.0 the BBOX and BoundingBox coordinates come y first (EPSG:2180 is northing-first), in
 * 1.1.1 x first. Images larger than {@link #MAX_SIZE} are refused with a service exception.
 * Command line: {@code java stubs.wms.WmsServer [port]} (port 0 or none = a free one).
 */
public class WmsServer {

    public static final String CRS = "EPSG:2180";
    public static final int MAX_SIZE = 4096;

    /** A layer: name, title, queryable, box {minx, miny, maxx, maxy} (x easting), colour. */
    private static final class Layer {
        final String name;
        final String title;
        final boolean queryable;
        final double[] box;
        final Color color;

        Layer(String name, String title, boolean queryable, double[] box, Color color) {
            this.name = name;
            this.title = title;
            this.queryable = queryable;
            this.box = box;
            this.color = color;
        }

        boolean contains(double x, double y) {
            return x >= box[0] && x <= box[2] && y >= box[1] && y <= box[3];
        }
    }

    private static final Layer[] LAYERS = {
        new Layer("granice", "Granice", false, new double[] {170000, 140000, 870000, 780000}, new Color(120, 120, 120)),
        new Layer("drogi", "Drogi", true, new double[] {200000, 300000, 600000, 700000}, new Color(200, 40, 40)),
        new Layer("rzeki", "Rzeki", true, new double[] {400000, 150000, 800000, 500000}, new Color(40, 80, 200)),
    };

    private final HttpServer server;

    /** @param port the port to listen on, 0 = a free one */
    public WmsServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/wms", this::handle);
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** The service URL, e.g. http://127.0.0.1:8080/wms */
    public String getUrl() {
        return "http://127.0.0.1:" + getPort() + "/wms";
    }

    public static void main(String[] args) throws IOException {
        WmsServer wms = new WmsServer(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        wms.start();
        System.out.println("WMS stand-in: " + wms.getUrl());
    }

    private void handle(HttpExchange ex) throws IOException {
        Map<String, String> p = new HashMap<String, String>();
        String query = ex.getRequestURI().getRawQuery();
        if (query != null) {
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    p.put(pair.substring(0, eq).toUpperCase(Locale.ROOT), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
        }
        String request = p.containsKey("REQUEST") ? p.get("REQUEST") : "";
        try {
            if (request.equalsIgnoreCase("GetCapabilities")) {
                String version = p.containsKey("VERSION") && p.get("VERSION").startsWith("1.1") ? "1.1.1" : "1.3.0";
                send(ex, "text/xml", capabilities(version).getBytes("UTF-8"));
            } else if (request.equalsIgnoreCase("GetMap")) {
                getMap(ex, p);
            } else if (request.equalsIgnoreCase("GetFeatureInfo")) {
                getFeatureInfo(ex, p);
            } else {
                throw new IllegalArgumentException("Unknown REQUEST: " + request);
            }
        } catch (RuntimeException e) {
            // The report has no code attribute, such as InvalidCRS or LayerNotDefined, which WMS
            // defines for service exceptions, so a client gets only the message text.
            String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<ServiceExceptionReport><ServiceException>"
                    + escape(String.valueOf(e.getMessage())) + "</ServiceException></ServiceExceptionReport>\n";
            send(ex, "text/xml", xml.getBytes("UTF-8"));
        }
    }

    private static void send(HttpExchange ex, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(200, body.length);
        OutputStream out = ex.getResponseBody();
        out.write(body);
        out.close();
    }

    private String capabilities(String version) {
        boolean v13 = version.equals("1.3.0");
        String href = getUrl() + "?";
        String dcp = "<DCPType><HTTP><Get><OnlineResource xlink:type=\"simple\" xlink:href=\"" + href
                + "\"/></Get></HTTP></DCPType>";
        StringBuilder x = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
        x.append(v13 ? "<WMS_Capabilities version=\"1.3.0\" xmlns=\"http://www.opengis.net/wms\""
                : "<WMT_MS_Capabilities version=\"1.1.1\"");
        x.append(" xmlns:xlink=\"http://www.w3.org/1999/xlink\">\n");
        x.append("<Service><Name>").append(v13 ? "WMS" : "OGC:WMS").append("</Name><Title>WMS stand-in</Title>")
                .append("<Abstract>Stand-in WMS server for gim</Abstract><OnlineResource xlink:type=\"simple\" xlink:href=\"")
                .append(href).append("\"/>");
        if (v13) {
            x.append("<MaxWidth>").append(MAX_SIZE).append("</MaxWidth><MaxHeight>").append(MAX_SIZE).append("</MaxHeight>");
        }
        x.append("</Service>\n<Capability><Request>\n");
        x.append("<GetCapabilities><Format>").append(v13 ? "text/xml" : "application/vnd.ogc.wms_xml")
                .append("</Format>").append(dcp).append("</GetCapabilities>\n");
        x.append("<GetMap><Format>image/png</Format><Format>image/jpeg</Format>").append(dcp).append("</GetMap>\n");
        x.append("<GetFeatureInfo><Format>text/plain</Format><Format>text/html</Format>").append(dcp).append("</GetFeatureInfo>\n");
        x.append("</Request><Exception><Format>").append(v13 ? "XML" : "application/vnd.ogc.se_xml")
                .append("</Format></Exception>\n");
        String crsTag = v13 ? "CRS" : "SRS";
        // the root layer: geographic extent of Poland
        x.append("<Layer><Title>WMS stand-in</Title><").append(crsTag).append(">").append(CRS).append("</").append(crsTag).append(">");
        x.append(v13 ? "<EX_GeographicBoundingBox><westBoundLongitude>14.1</westBoundLongitude><eastBoundLongitude>24.2"
                + "</eastBoundLongitude><southBoundLatitude>49.0</southBoundLatitude><northBoundLatitude>54.9"
                + "</northBoundLatitude></EX_GeographicBoundingBox>"
                : "<LatLonBoundingBox minx=\"14.1\" miny=\"49.0\" maxx=\"24.2\" maxy=\"54.9\"/>");
        x.append('\n');
        for (Layer l : LAYERS) {
            double[] b = l.box;
            x.append("<Layer queryable=\"").append(l.queryable ? 1 : 0).append("\"><Name>").append(l.name)
                    .append("</Name><Title>").append(l.title).append("</Title>");
            x.append("<BoundingBox ").append(crsTag).append("=\"").append(CRS).append('"');
            if (v13) {
                x.append(" minx=\"").append(b[1]).append("\" miny=\"").append(b[0]).append("\" maxx=\"").append(b[3])
                        .append("\" maxy=\"").append(b[2]).append("\"/>");
            } else {
                x.append(" minx=\"").append(b[0]).append("\" miny=\"").append(b[1]).append("\" maxx=\"").append(b[2])
                        .append("\" maxy=\"").append(b[3]).append("\"/>");
            }
            x.append("</Layer>\n");
        }
        x.append("</Layer>\n</Capability>\n").append(v13 ? "</WMS_Capabilities>" : "</WMT_MS_Capabilities>").append('\n');
        return x.toString();
    }

    /** BBOX as {minx, miny, maxx, maxy} with x easting, whatever the version's axis order. */
    private static double[] bbox(Map<String, String> p) {
        String[] v = required(p, "BBOX").split(",");
        if (v.length != 4) {
            throw new IllegalArgumentException("BBOX needs 4 numbers");
        }
        double[] b = new double[4];
        for (int i = 0; i < 4; i++) {
            b[i] = Double.parseDouble(v[i]);
        }
        // A request with no VERSION is not refused, as WMS requires for GetMap and GetFeatureInfo.
        // It is read as 1.3.0, with y first.
        if (!"1.1.1".equals(p.get("VERSION"))) {
            b = new double[] {b[1], b[0], b[3], b[2]};
        }
        if (b[0] >= b[2] || b[1] >= b[3]) {
            throw new IllegalArgumentException("Empty BBOX");
        }
        String crs = p.containsKey("CRS") ? p.get("CRS") : p.get("SRS");
        if (!CRS.equals(crs)) {
            throw new IllegalArgumentException("CRS not supported: " + crs);
        }
        return b;
    }

    private static String required(Map<String, String> p, String key) {
        String v = p.get(key);
        if (v == null || v.isEmpty()) {
            throw new IllegalArgumentException("Missing parameter " + key);
        }
        return v;
    }

    private static int size(Map<String, String> p, String key) {
        int v = Integer.parseInt(required(p, key));
        if (v < 1 || v > MAX_SIZE) {
            throw new IllegalArgumentException(key + " must be 1.." + MAX_SIZE);
        }
        return v;
    }

    private static Layer layer(String name) {
        for (Layer l : LAYERS) {
            if (l.name.equals(name)) {
                return l;
            }
        }
        throw new IllegalArgumentException("Layer not defined: " + name);
    }

    /**
     * STYLES is neither required nor read, though WMS makes it mandatory for GetMap. EXCEPTIONS is
     * also ignored, so errors always come back as an XML report, never in the image.
     */
    private static void getMap(HttpExchange ex, Map<String, String> p) throws IOException {
        double[] b = bbox(p);
        int w = size(p, "WIDTH");
        int h = size(p, "HEIGHT");
        String format = required(p, "FORMAT");
        boolean png = format.equals("image/png");
        if (!png && !format.equals("image/jpeg")) {
            throw new IllegalArgumentException("Format not supported: " + format);
        }
        boolean transparent = png && "true".equalsIgnoreCase(p.get("TRANSPARENT"));
        BufferedImage img = new BufferedImage(w, h, transparent ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        if (!transparent) {
            g.setColor(Color.WHITE);
            g.fillRect(0, 0, w, h);
        }
        double sx = w / (b[2] - b[0]);
        double sy = h / (b[3] - b[1]);
        // grid lines at round map coordinates, about 4 to 40 across the box
        double step = Math.pow(10, Math.floor(Math.log10(Math.max(b[2] - b[0], b[3] - b[1]) / 4)));
        g.setColor(Color.LIGHT_GRAY);
        for (double x = Math.ceil(b[0] / step) * step; x <= b[2]; x += step) {
            int px = (int) Math.round((x - b[0]) * sx);
            g.drawLine(px, 0, px, h);
        }
        for (double y = Math.ceil(b[1] / step) * step; y <= b[3]; y += step) {
            int py = (int) Math.round((b[3] - y) * sy);
            g.drawLine(0, py, w, py);
        }
        g.setStroke(new BasicStroke(3));
        for (String name : p.containsKey("LAYERS") ? p.get("LAYERS").split(",") : new String[0]) {
            if (name.isEmpty()) {
                continue;
            }
            Layer l = layer(name);
            int x0 = (int) Math.round((l.box[0] - b[0]) * sx);
            int y0 = (int) Math.round((b[3] - l.box[3]) * sy);
            int x1 = (int) Math.round((l.box[2] - b[0]) * sx);
            int y1 = (int) Math.round((b[3] - l.box[1]) * sy);
            g.setColor(new Color(l.color.getRed(), l.color.getGreen(), l.color.getBlue(), 60));
            g.fillRect(x0, y0, x1 - x0, y1 - y0);
            g.setColor(l.color);
            g.drawRect(x0, y0, x1 - x0, y1 - y0);
        }
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, png ? "png" : "jpeg", out);
        send(ex, format, out.toByteArray());
    }

    private static void getFeatureInfo(HttpExchange ex, Map<String, String> p) throws IOException {
        double[] b = bbox(p);
        int w = size(p, "WIDTH");
        int h = size(p, "HEIGHT");
        boolean v111 = "1.1.1".equals(p.get("VERSION"));
        int i = Integer.parseInt(required(p, v111 ? "X" : "I"));
        int j = Integer.parseInt(required(p, v111 ? "Y" : "J"));
        String format = required(p, "INFO_FORMAT");
        boolean html = format.equals("text/html");
        if (!html && !format.equals("text/plain")) {
            throw new IllegalArgumentException("Info format not supported: " + format);
        }
        // the map point at the pixel's centre
        double x = b[0] + (i + 0.5) * (b[2] - b[0]) / w;
        double y = b[3] - (j + 0.5) * (b[3] - b[1]) / h;
        String point = String.format(Locale.ROOT, "x=%.1f y=%.1f", x, y);
        StringBuilder s = new StringBuilder(html ? "<html><body><p>" + point + "</p><ul>\n" : point + "\n");
        for (String name : required(p, "QUERY_LAYERS").split(",")) {
            Layer l = layer(name);
            if (!l.queryable) {
                throw new IllegalArgumentException("Layer not queryable: " + name);
            }
            if (l.contains(x, y)) {
                s.append(html ? "<li>" + l.name + ": " + l.title + "</li>\n" : l.name + ": " + l.title + "\n");
            }
        }
        if (html) {
            s.append("</ul></body></html>\n");
        }
        send(ex, format + "; charset=UTF-8", s.toString().getBytes("UTF-8"));
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
