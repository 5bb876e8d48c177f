package gim.graph;

import gim.core.Boundary;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

/**
 * Obiekt graficzny wstawiany, na przykład symbol w L-GIM.
 *
 * Rozszerza użyteczność (funkcjonalność) klasy bazowej – obiektu
 * graficznego uogólnionego o cechy obiektu wstawianego w obiekt nadrzędny.
 *
 */
public class InsertedGeometricObject extends BaseGeometricObject {

    /**
     * Współrzędna X początku układu współrzędnych (0,0) w symbolu.
     *
     * Wartość wyrażona <b>w systemie 1/100 mm</b>.
     */
    private double offsetX;

    /**
     * Współrzędna Y początku układu współrzędnych (0,0) w symbolu.
     *
     * Wartość wyrażona <b>w systemie 1/100 mm</b>.
     */
    private double offsetY;

    /**
     * Kąt orientacji wstawianego symbolu.
     */
    private InsertAngle insertAngle;

    /**
     * Punkt wyrównania.
     */
    private InsertPoint insertPoint;

    /**
     * Ramka obiektu wstawianego (uwzględnia kształt wypełnienia
     * wstawionego (przykładowo: mur ogrodzenia).
     *
     * Wartość wyrażona <b>w metrach</b>.
     */
    private Boundary box;

    /**
     * Konstruktor domyślny obiektu wstawianego.
     *
     * Budowanie obiektu – za pomocą metod setXxx.
     */
    public InsertedGeometricObject() {
        // insertAngle, insertPoint and box stay null until their setters are called. drawOutline
        // needs box.
        super();
    }

    /**
     * Konstruuje obiekt wstawiany.
     *
     * @param number        liczba reprezentująca indeks obiektu wstawianego;
     * @param name          etykieta (nazwa) obiektu wstawianego;
     * @param color         liczba reprezentująca kolor obiektu wstawianego;
     * @param scale         skala obiektu wstawianego;
     * @param layer         etykieta (nazwa) warstwy zawierającej obiekt wstawiany;
     * @param hierarchy     hierarchia obiektu graficznego uogólnionego, pod którym obiekt
     *                      {@link InsertedGeometricObject} jest położony;
     * @param offsetX       współrzędna X symbolu;
     * @param offsetY       współrzędna Y symbolu;
     * @param insertAngle   kąt orientacji wstawianego symbolu;
     * @param insertPoint   punkt wyrównania (położenia opisu).
     */
    public InsertedGeometricObject(int number, String name,
                          int color, int scale,
                          String layer, double hierarchy,
                          double offsetX, double offsetY,
                          InsertAngle insertAngle, InsertPoint insertPoint) {
        super(number, name, color, scale, layer, hierarchy);
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        this.insertAngle = insertAngle;
        this.insertPoint = insertPoint;
        // The box is not a constructor argument. getBox returns null, and drawOutline throws
        // NullPointerException, until setBox is called.
        this.box = null;
    }

    /**
     * Zwraca ramkę wstawianego obiektu graficznego.
     *
     * @return ramka wyrażona <b>w metrach</b>.
     */
    public Boundary getBox() {
        return box;
    }

    /**
     * Ustawia wartość ramki wstawianego obiektu graficznego.
     *
     * @param xMin minimalna wartość współrzędnej X
     * @param yMin minimalna wartość współrzędnej Y
     * @param xMax maksymalna wartość współrzędnej X
     * @param yMax maksymalna wartość współrzędnej Y
     */
    public void setBox(double xMin, double yMin, double xMax, double yMax) {
        // Each bound is divided by 100 before it is stored. For example, setBox(250, 0, 500, 100)
        // stores Boundary(2.5, 0, 5, 1). A later call replaces the whole box.
        box = new Boundary(xMin / 100, yMin / 100, xMax / 100, yMax / 100);
    }

    /**
     * Zwraca współrzędną X początku układu współrzędnych (0,0) w symbolu.
     *
     * @return współrzędna wyrażona <b>w systemie 1/100 mm</b>.
     */
    public double getOffsetX() {
        return offsetX;
    }

    /**
     * Ustawia współrzędną X początku układu współrzędnych (0,0) w symbolu.
     *
     * @param offsetX współrzędna wyrażona <b>w systemie 1/100 mm</b>.
     */
    public void setOffsetX(double offsetX) {
        this.offsetX = offsetX;
    }

    /**
     * Zwraca współrzędną Y początku układu współrzędnych (0,0) w symbolu.
     *
     * @return współrzędna wyrażona <b>w systemie 1/100 mm</b>.
     */
    public double getOffsetY() {
        return offsetY;
    }

    /**
     * Ustawia wsółrzędną Y początku układu współrzędnych (0,0) w symbolu.
     *
     * @param offsetY współrzędna wyrażona <b>w systemie 1/100 mm</b>.
     */
    public void setOffsetY(double offsetY) {
        this.offsetY = offsetY;
    }

    /**
     * Zwraca kąt orientacji wstawianego symbolu.
     *
     * @return kąt orientacji {@link InsertAngle} wstawianego symbolu.
     */
    public InsertAngle getInsertAngle() {
        return insertAngle;
    }

    /**
     * Ustawia kąt orientacji {@link InsertAngle} wstawianego symbolu.
     *
     * @param insertAngle kąt orientacji {@link InsertAngle} wstawianego
     * symbolu.
     */
    public void setInsertAngle(InsertAngle insertAngle) {
        this.insertAngle = insertAngle;
    }

    /**
     * Zwraca punkt wyrównania.
     *
     * @return punkt wyrównania {@link InsertPoint}.
     */
    public InsertPoint getInsertPoint() {
        return insertPoint;
    }

    /**
     * Ustawia punkt wyrównania.
     *
     * @param insertPoint punkt wyrównania {@link InsertPoint}
     * obiektu graficznego wstawianego.
     */
    public void setInsertPoint(InsertPoint insertPoint) {
        this.insertPoint = insertPoint;
    }

    /**
     * Rysuje ramkę (box) obiektu graficznego wstawianego.
     *
     * @param g2D              kontekst graficzny;
     * @param insPoint         punkt, w którym umieszczona jest ramka;
     * @param scale            skala rysowania.
     */
    public void drawOutline(Graphics2D g2D, Point2D.Double insPoint,
                            double scale) {
        // The caller's color is restored at the end, so the red outline does not carry over into
        // later drawing on the same context.
        Color savedColor = g2D.getColor();
        g2D.setColor(Color.RED);
        // Width and height are the box extents times scale. For example, an extent of 2.5 at scale
        // 4 gives 10. The corner is shifted from insPoint by the box minimum plus an offset, also
        // times scale.
        g2D.draw(new Rectangle2D.Double(insPoint.x + (box.xMin + offsetY)*scale,
                                        insPoint.y + (box.yMin + offsetX)*scale,
                                        box.getXdist()*
                                        scale, box.getYdist()*
                                        scale));
        g2D.setColor(savedColor);
    }
}
