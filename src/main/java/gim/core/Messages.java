/*
 * Holds shared constant strings for messages and labels. The file, stream, printing and encoding
 * error texts and the page-size warning are in Polish. The labels for hatch, edge, symbol and text
 * items and their groups are in English. Since every member is a public static final String,
 * callers read the values directly and never create an instance.
 */
package gim.core;

public class Messages {

    public static final String ErrorClosingFile = "Błąd zamknięcia pliku";
    public static final String ErrorWhileReadingFile = "Błąd czytania pliku";
    public static final String ErrorFileNotFound = "Nie znaleziono pliku";

    public static final String HatchItemID = "Hatch item ID";
    public static final String Hatches = "Hatches";
    public static final String EdgeItem = "Edge item";
    public static final String Edges = "Edges";
    public static final String SymbolItem = "Symbol item";
    public static final String Symbol = "Symbol";
    public static final String TextItem = "Text item";
    /**
     * Text item labels join their variant qualifiers with dots, in the order Linear or Curved,
     * then Referenced, then Padded.
     */
    public static final String TextLinearItem = "Text.Linear item";
    public static final String TextLinearReferencedItem = "Text.Linear.Referenced item";
    public static final String TextLinearReferencedPaddedItem = "Text.Linear.Referenced.Padded item";
    public static final String TextLinearPaddedItem = "Text.Linear.Padded item";
    public static final String TextCurvedItem = "Text.Curved item";
    public static final String TextCurvedReferencedItem = "Text.Curved.Referenced item";
    public static final String TextCurvedReferencedPaddedItem = "Text.Curved.Referenced.Padded item";
    public static final String TextCurvedPaddedItem = "Text.Curved.Padded item";
    public static final String Text = "Text";

    public static final String ErrorStreamNotOpened = "Błąd otwarcia strumienia";
    public static final String PrinterException = "Błąd drukowania";
    public static final String UsuportedEncoding = "Błędne kodowanie";
    public static final String Error = "Błąd";

    /**
     * Warning text for a paper size smaller than the print area.
     */
    public static final String WarningPageSizeTooSmall = "wielkość papieru nie może być mniejsza od obszaru wydruku";

}
