package gim.graph;

import java.util.logging.Logger;

/**
 * Położenie symbolu (Kąt orientacji wstawionego symbolu).
 *
 */
public enum InsertAngle {

    /**
     * Wartość cyfrowa: 1. Orientacja na kąt.
     */
    ANY_ANGLE(1),

    /**
     * Wartość cyfrowa: 2. Orientacja wg. treści ramki.
     */
    TO_FRAME(2),

    /**
     * Wartość cyfrowa: 3. Orientacja zgodnie z kierunkiem północnym.
     */
    TO_NORTH(3),

    /**
     * Wartość cyfrowa: 4. Symbol ustawiony górą do góry ramki mapy.
     */
    UPPER_FRAME(4),

    /**
     * Wartość cyfrowa: 5. Symbol ustawiony spodem do góry ramki mapy.
     */
    BOTTOM_FRAME(5),

    /**
     * Wartość cyfrowa: 6. Symbol ustawiony lewą stroną do góry ramki mapy.
     */
    LEFT_FRAME(6),

    /**
     * Wartość cyfrowa: 7. Symbol ustawiony prawą stroną do góry ramki mapy.
     */
    RIGHT_FRAME(7),

    /**
     * Wartość cyfrowa: 8. Orientacja zgodnie z kierunkiem wschodnim.
     */
    TO_EAST(8),

    /**
     * Wartość cyfrowa: 9. Orientacja zgodnie z kierunkiem zachodnim.
     */
    TO_WEST(9),

    /**
     * Wartość cyfrowa: 10. Orientacja zgodnie z kierunkiem południowym.
     */
    TO_SOUTH(10);

    /* Logger */
    private static final Logger log
            = Logger.getLogger(InsertAngle.class.getPackage().getName());

    /* Wartość cyfrowa obiektu wyliczeniowego. */
    private int value;

    /**
     * Konstruuje obiekt wyliczeniowy InsertAngle o podanej wartości cyfrowej.
     *
     * @param value wartość cyfrowa obiektu wyliczeniowego InsertAngle.
     */
    InsertAngle(int value) {
        this.value = value;
    }

    /**
     * Parsuje łańcuch znaków na wartość odpowiadającą obiektowi
     * wyliczeniowemu InsertAngle.
     *
     * Oczekuje jednej liczby całkowitej z zakresu od 1 do 10.
     *
     * @param value łańcuch znaków do sparsowania.
     * @return wartość odpowiadającą obiektowi wyliczeniowemu InsertAngle;
     * jeśli wartość łańcucha nie spełnia wymagań, wówczas zwraca ANY_ANGLE.
     */
    public static InsertAngle parse(String value) {
        // value must not be null, because trim throws NullPointerException on it. Whitespace
        // around the number is ignored.
        log.finest("InsertAngle parse() początek dane wejściowe value = " + value);
        int intValue = -1;
        InsertAngle result = ANY_ANGLE;
        String v = value.trim();

        // 0 is the fallback passed to Parser.getInteger. No constant has the value 0, so that
        // fallback, like any number outside 1 to 10, leaves result at ANY_ANGLE.
        intValue = Parser.getInteger(v, 0);

        // Each constant needs its own branch here. A constant that is added to the enum but not to
        // this chain can never be parsed and falls back to ANY_ANGLE.
        if (intValue == ANY_ANGLE.value) {
            result = ANY_ANGLE;
        } else if (intValue == TO_FRAME.value) {
            result = TO_FRAME;
        } else if (intValue == TO_NORTH.value) {
            result = TO_NORTH;
        } else if (intValue == UPPER_FRAME.value) {
            result = UPPER_FRAME;
        } else if (intValue == BOTTOM_FRAME.value) {
            result = BOTTOM_FRAME;
        } else if (intValue == LEFT_FRAME.value) {
            result = LEFT_FRAME;
        } else if (intValue == RIGHT_FRAME.value) {
            result = RIGHT_FRAME;
        } else if (intValue == TO_EAST.value) {
            result = TO_EAST;
        } else if (intValue == TO_WEST.value) {
            result = TO_WEST;
        } else if (intValue == TO_SOUTH.value) {
            result = TO_SOUTH;
        }

        log.finest("InsertAngle parse() koniec dane wyjściowe result = " + result.value);
        return result;
    }
}
