package gim.tools;

import gim.adapter.MapObjectBag;
import gim.core.Boundary;
import gim.core.CoordinateTransform;

import java.awt.Shape;
import java.awt.geom.Rectangle2D;
import java.util.List;

/**
 * abstrakcyjna definicja podstawowych operacji potrzebnych do zaznaczenie
 * symbolu
 */
public abstract class SymbolControl extends SelectionControlListener {

    protected List<IPrintItem> printItems;  //lista symboli
    protected CoordinateTransform coordinateSystem = null; //obiekt przeliczający współrzędne ekranowe na mapowe
    protected int cursorSize; //rozmiar kursora


    /**
     * Sorts the given list in place by print hierarchy, so the caller's own list is reordered.
     * findItem relies on this order.
     */
    public SymbolControl(List<IPrintItem> printItems, MapObjectBag mapObjectBag, int cursorSize) {
        super(mapObjectBag.getTagStackControl());
        this.printItems = printItems;
        if (this.printItems != null) {
            Toolkit.sortIPrintItems(this.printItems);
        }
        this.coordinateSystem = mapObjectBag.coordinateSystem;
        this.cursorSize = cursorSize;

    }


    /**
     * metoda zwraca prostokąt który będzie stanowił obrys obszaru
     * kliknięcia myszy
     */
    private Rectangle2D.Double getCursorRect(double x, double y) {
        // Converts the cursor size from screen pixels to map units. Example: cursorSize 10 and
        // ratioXY 2 give a 5-unit square spanning x..x+5 and y-5..y, with the click point at its
        // corner.
        double length = cursorSize / this.coordinateSystem.ratioXY;
        return new Rectangle2D.Double(x, y - length, length, length);
    }

    /**
     * metoda przyjmuje współrzędne i
     * rysuje wokół nich obrys o wielkości cursorSize.
     * Następnie sprawdza czy jakiś symbol przecina się z zadanym
     * obrysem (IPrintItem.intersects()). Przeszukiwanie zaczyna się
     * od końca posortowanej listy.
     *
     * @param x - współrzędne myszy
     * @param y - współrzędne myszy
     * @return IPrintItem - znaleziony symbol
     */
    public IPrintItem findItem(double x, double y) {
        IPrintItem item = null;
        Shape shape1 = getCursorRect(x, y);
        if (shape1 != null) {
            Boundary cursorBdry = new Boundary(shape1.getBounds2D());
            if (this.printItems != null) {
                // Scans from the end so that, where items overlap, the one with the highest print
                // hierarchy wins. Null entries are skipped.
                for (int n = this.printItems.size() - 1; n >= 0; n--) {
                    // The lock is held only for each single read, not for the whole scan.
                    synchronized (this.printItems) {
                        item = this.printItems.get(n);
                    }
                    if (item != null && item.intersects(cursorBdry)) {
                        return item;
                    }
                }
            }
        }
        return null;
    }

    /**
     * ustawienie symboli na mapie
     */
    public void setItems(List<IPrintItem> printItems) {
        // Runs before the new list is stored. The new list is then sorted in place, as in the
        // constructor.
        resetTagShape();

        this.printItems = printItems;
        if (this.printItems != null) {
            Toolkit.sortIPrintItems(this.printItems);
        }
    }

    /**
     * zwraca symbole z mapy
     */
    public List<IPrintItem> getItems() {
        return this.printItems;
    }

    /**
     * metoda resetuje obszar zaznaczeń
     */
    @Override
    abstract public void resetTagShape();
}
