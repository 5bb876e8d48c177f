package gim.graph;

/**
 * Obiekt graficzny uogólniony: element ramki wydruku (symbol, opis, wypełnienie) opisany numerem,
 * nazwą, kolorem, skalą, warstwą i hierarchią, tak jak odczytuje je parser pliku ramek.
 */
public class BaseGeometricObject {

    /**
     * Indeks obiektu (liczba z etykiety linii, np. 403 w "SYMBOL403=").
     */
    private int number;

    /**
     * Etykieta (nazwa) obiektu.
     */
    private String name;

    /**
     * Kolor obiektu (RGB).
     */
    private int color;

    /**
     * Skala obiektu.
     */
    private double scale;

    /**
     * Etykieta (nazwa) warstwy zawierającej obiekt.
     */
    private String layer;

    /**
     * Hierarchia obiektu, według której obiekty są rysowane.
     */
    private double hierarchy;

    /**
     * Konstruktor domyślny; obiekt buduje się metodami setXxx.
     */
    public BaseGeometricObject() {
    }

    public BaseGeometricObject(int number, String name, int color, double scale, String layer, double hierarchy) {
        this.number = number;
        this.name = name;
        this.color = color;
        this.scale = scale;
        this.layer = layer;
        this.hierarchy = hierarchy;
    }

    public int getNumber() {
        return number;
    }

    public void setNumber(int number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public double getScale() {
        return scale;
    }

    public void setScale(double scale) {
        this.scale = scale;
    }

    public String getLayer() {
        return layer;
    }

    public void setLayer(String layer) {
        this.layer = layer;
    }

    public double getHierarchy() {
        return hierarchy;
    }

    public void setHierarchy(double hierarchy) {
        this.hierarchy = hierarchy;
    }
}
