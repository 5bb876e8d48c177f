package gim.print;

/**
 * Modeluje obiekt, który posiada unikalny identyfikator, dostępny jako liczba całkowita.
 */
public interface IdentifiableItem {

    /**
     * Zwraca identyfikator obiektu.
     * @return liczba całkowita
     */
    int getId();
}
