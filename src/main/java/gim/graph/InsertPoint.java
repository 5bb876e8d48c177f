package gim.graph;

import java.util.logging.Logger;

/**
 * Punkt wyrównania. Położenie opisu (napisu) względem obiektu.
 *
 * Pierwszych sześć stałych InsertPoint (od LEFT_TOP do MIDDLE_BOTTOM)
 * stosowane są zarówno do opisania współrzędnych uogólnionych z
 * opisem (napisem), jak i do punktu wyrównania wstawionego symbolu.
 *
 * W plikach danych parsowanych przez klienta L-GIM używane są liczby
 * całkowite.
 *
 */
public enum InsertPoint {

    /**
     * Wartość cyfrowa: 1. Wyrównanie lewy górny narożnik.
     */
    LEFT_TOP(1),

    /**
     * Wartość cyfrowa: 2. Wyrównanie prawy górny narożnik.
     */
    RIGHT_TOP(2),

    /**
     * Wartość cyfrowa: 3. Wyrównanie środek u góry.
     */
    MIDDLE_TOP(3),

    /**
     * Wartość cyfrowa: 4. Wyrównanie lewy dolny narożnik.
     */
    LEFT_BOTTOM(4),

    /**
     * Wartość cyfrowa: 5. Wyrównanie prawy dolny narożnik.
     */
    RIGHT_BOTTOM(5),

    /**
     * Wartość cyfrowa: 6. Wyrównanie środek u dołu.
     */
    MIDDLE_BOTTOM(6),

    /**
     * Wartość cyfrowa: 7. Punkt środek z lewej.
     */
    MIDDLE_LEFT(7),

    /**
     * Wartość cyfrowa: 8. Punkt środek z prawej.
     */
    MIDDLE_RIGHT(8),

    /**
     * Wartość cyfrowa: 9.
     *
     * W przypadku wyświetlania opisu (napisu) zarówno jego lewy dolny
     * narożnik, jak i prawy górny narożnik leżą na linii prostej
     * w zadanym położeniu (zgodnie z zadanym kątem). W przypadku
     * wstawiania symbolu, oznacza ustawienie swobodne symbolu.
     */
    ANY_PLACE(9),

    /**
     * Wartość cyfrowa: 10.
     *
     * Lewy dolny narożnik opisu (napisu) jest na przecięciu linii prostych
     * przedłużających krawędzie prawego górnego narożnika.
     */
    LEFT_BOTTOM_CROSS(10),

    /**
     * Wartość cyfrowa: 11.
     *
     * Prawy górny narożnik opisu (napisu) jest na przecięciu linii prostych
     * przedłużających krawędzie lewego dolnego narożnika.
     */
    RIGHT_TOP_CROSS(11);

    /* Logger */
    private static final Logger log
            = Logger.getLogger(InsertPoint.class.getPackage().getName());

    /* Wartość cyfrowa obiektu wyliczeniowego. */
    private int value;

    /**
     * Konstruuje obiekt wyliczeniowy InsertPoint o podanej wartości cyfrowej.
     *
     * @param value wartość cyfrowa obiektu wyliczeniowego InsertPoint.
     */
    InsertPoint(int value) {
        this.value = value;
    }

    /**
     * Zwraca wartość odpowiadającą obiektowi wyliczeniowemu InsertPoint.
     *
     * @param value int; wartość cyfrowa
     * @return wartość odpowiadającą obiektowi wyliczeniowemu InsertPoint.
     */
    public static InsertPoint getInsertPoint(int value) {
        // Maps by the declared values, the same for every caller. Any value outside 1 to 11 gives
        // ANY_PLACE, whereas parse falls back to LEFT_TOP.
        switch (value) {
            case 1:
                return LEFT_TOP;
            case 2:
                return RIGHT_TOP;
            case 3:
                return MIDDLE_TOP;
            case 4:
                return LEFT_BOTTOM;
            case 5:
                return RIGHT_BOTTOM;
            case 6:
                return MIDDLE_BOTTOM;
            case 7:
                return MIDDLE_LEFT;
            case 8:
                return MIDDLE_RIGHT;
            case 9:
                return ANY_PLACE;
            case 10:
                return LEFT_BOTTOM_CROSS;
            case 11:
                return RIGHT_TOP_CROSS;
            default:
                return ANY_PLACE;
        }
    }

    /**
     * Wylicza, z którego komponentu L-GIM została wywołana <code>parse()</code>.
     * 
     * Metodę statyczną parse() wywołują komponenty Description oraz Symbol,
     * znaczenie wartości przekazanych w parametrze <code>value</code> zależy
     * od komponentu (metody) wywołującego.
     */
    public static enum CallingComponent {

        /**
         * Wartości 3, 4 i 5 oznaczają odpowiednio LEFT_BOTTOM, RIGHT_BOTTOM
         * i MIDDLE_TOP; wartości 9 i 10 oznaczają LEFT_BOTTOM_CROSS
         * i RIGHT_TOP_CROSS.
         */
        DESCRIPTION,
        /**
         * Wartości 3, 4 i 5 oznaczają odpowiednio MIDDLE_TOP, LEFT_BOTTOM
         * i RIGHT_BOTTOM; wartość 9 oznacza ANY_PLACE.
         */
        SYMBOL;
    }

    /**
     * Parsuje, zależnie od komponentu wywołującego, podany łańcuch znaków
     * na wartość odpowiadającą obiektowi wyliczeniowemu InsertPoint.
     *
     * Oczekuje jednej liczby całkowitej z zakresu od 1 do 10.
     *
     * @param value łańcuch znaków do sparsowania;
     * @param callingComponent komponent wywołujący metodę statyczną <code>parse()</code>.
     * @return wartość odpowiadającą obiektowi wyliczeniowemu
     * {@link InsertPoint}; jeśli wartość łańcucha nie spełnia wymagań,
     * wówczas zwraca LEFT_TOP.
     */
    public static InsertPoint parse(String value, CallingComponent callingComponent) {
        log.finest("InsertPoint parse() początek dane wejściowe value = " + value);
        int intValue = -1;
        InsertPoint result = LEFT_TOP;
        // value must not be null, because trim throws NullPointerException on it.
        String v = value.trim();

        // 0 is the fallback passed to Parser.getInteger. No constant is matched by 0, so that
        // fallback and any unmatched number leave result at LEFT_TOP.
        intValue = Parser.getInteger(v, 0);

        // Only 1, 2 and 6 to 8 mean the same for both components. 3, 4, 5, 9 and 10 follow the
        // CallingComponent table, so the logged result.value can differ from the input:
        // DESCRIPTION with "3" gives LEFT_BOTTOM, which is logged as 4.
        if (intValue == LEFT_TOP.value) {
            result = LEFT_TOP;
        } else if (intValue == RIGHT_TOP.value) {
            result = RIGHT_TOP;
        }

        // LEFT_BOTTOM
        else if (intValue == 4 && callingComponent == CallingComponent.SYMBOL) {
            // These branches test both value and component, so their order among themselves does
            // not matter. A null callingComponent matches none of them and leaves LEFT_TOP.
            result = LEFT_BOTTOM;
        } else if (intValue == 3 && callingComponent == CallingComponent.DESCRIPTION) {
            result = LEFT_BOTTOM;
        }

        // RIGHT_BOTTOM
        else if (intValue == 5 && callingComponent == CallingComponent.SYMBOL) {
            result = RIGHT_BOTTOM;
        } else if (intValue == 4 && callingComponent == CallingComponent.DESCRIPTION) {
            result = RIGHT_BOTTOM;
        }

        // MIDDLE_TOP
        else if (intValue == 3 && callingComponent == CallingComponent.SYMBOL) {
            result = MIDDLE_TOP;
        } else if (intValue == 5 && callingComponent == CallingComponent.DESCRIPTION) {
            result = MIDDLE_TOP;
        } else if (intValue == MIDDLE_BOTTOM.value) {
            result = MIDDLE_BOTTOM;
        } else if (intValue == MIDDLE_LEFT.value) {
            result = MIDDLE_LEFT;
        } else if (intValue == MIDDLE_RIGHT.value) {
            result = MIDDLE_RIGHT;
        }

        // ANY_PLACE
        else if (intValue == 9 && callingComponent == CallingComponent.SYMBOL) {
            result = ANY_PLACE;
        }

        // LEFT_BOTTOM_CROSS
        else if (intValue == 9 && callingComponent == CallingComponent.DESCRIPTION) {
            result = LEFT_BOTTOM_CROSS;
        }

        // RIGHT_TOP_CROSS
        else if (intValue == 10 && callingComponent == CallingComponent.DESCRIPTION) {
            // 11 is not matched for either component and gives LEFT_TOP. For SYMBOL, 10 does the
            // same.
            result = RIGHT_TOP_CROSS;
        }

        log.finest("InsertPoint parse() koniec dane wyjściowe result = " + result.value);
        return result;
    }
}
