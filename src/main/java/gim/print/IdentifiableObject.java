package gim.print;

/**
 * Klasa modeluje obiekt, który posiada unikalny identyfikator, dostępny jako liczba całkowita,
 * oraz ma ustalony wzorzec "drukowania" obiektu za pomocą metody toString(). Modeluje składowe pozycji
 * list.
 */
public class IdentifiableObject implements IdentifiableItem {

    /**
     * określa identyfikator obiektu.
     */
    private int id;

    /**
     * zawiera wizualny opis obiektu.
     */
    private String text;

    /**
     * wzorzec opisu: znak inny niż % jest przepisywany. %% - oznacza %,
     * %t - tekst, %i - identyfikator.
     */
    private String pattern;

    /**
     * Konstruktor domyślny modeluje obiekt jako niezainicjowany: ID=0, tekst = null, wzorzec to %t
     */
     public IdentifiableObject() {
        // The resulting toString() is "", because a null text prints as empty.
        this(0, null);
    }

    /**
     * Konstruktor modeluje obiekt jako obiekt o podanym id i opisie, oraz z wzorcem %t.
     * @param id int
     * @param text String
     */
    public IdentifiableObject(int id, String text) {
        this.setId(id);
        this.setText(text);
        this.setToStringPattern("%t");
    }

    /**
     * Zwraca identyfikator obiektu.
     * @return int
     */
    @Override
    public int getId() {
        return this.id;
    }

    /**
     * Zapisuje identyfikator obiektu.
     * @param id identyfikator do ustawienia
     */
    public void setId(int id) {
        this.id = id;
    }

    /**
     * Zwraca tekstowy opis obiektu.
     * @return String
     */
    public String getText() {
        return this.text;
    }

    /**
     * Modyfikuje tekstowy opis obiektu.
     * @param text String tekst do ustawienia
     */
    public void setText(String text) {
        this.text = text;
    }

    /**
     * Zwraca wzorzec tekstu do drukowania obiektu (do toString()).
     * @return String
     */
    public String getToStringPattern() {
        return this.pattern;
    }

    /**
     * Modyfikuje wzorzec do drukowania obiektu (do toString()).
     * @param pattern String
     */
    public void setToStringPattern(String pattern) {
        this.pattern = pattern;
    }

    /**
     * Zwraca wartość dla elementu wzorca (znak % oznacza element wzorca). %% - oznacza %, %t - tekst, %i -
     * identyfikator.
     * @param pattern String
     * @return String
     */
    protected String getPatternValue(String pattern) {
        String result = "";

        // Unknown two-character codes return "", so "%x" disappears from the output.
        if (pattern.equals("%%")) {
            result = "%";
        } else if (pattern.equals("%t")) {
            result = (this.getText() != null ? this.getText() : "");
        } else if (pattern.equals("%i")) {
            result = String.valueOf(this.getId());
        }

        return result;
    }

    /**
     * Tworzy reprezentację tekstową obiektu na podstawie wzorca.
     * @return String tworzony tekst
     */
    private String createVisibleText() {
        // A null pattern makes toString() throw.
        StringBuffer result = new StringBuffer();
        String localPattern = this.getToStringPattern();

        for (int i = 0; i < localPattern.length(); i++) {
            char c = localPattern.charAt(i);

            // A "%" always consumes the next character, and a lone trailing "%" is dropped.
            // Example: pattern "%i: %t (100%%)" with id 7 and text "Ab" gives "7: Ab (100%)".
            if (c == '%') {
                if (i + 1 < localPattern.length()) {
                    result.append(this.getPatternValue(localPattern.substring(i, i + 2)));
                    i++;
                }
            } else {
                result.append(c);
            }
        }
        return result.toString();
    }

    /**
     * Zwraca reprezentację tekstową obiektu.
     * @return String otrzymana reprezentacja
     */
    @Override
    public String toString() {
        return this.createVisibleText();
    }
}
