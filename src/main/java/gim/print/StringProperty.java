package gim.print;

/**
 * A special tuple to make arrays of properties
 */
public class StringProperty
{
    /**
     * Both fields are public and mutable, and nothing checks them for null.
     */
    public String key;
    public String value;
    
    public StringProperty(String key,String value)
    {
        this.key = key;
        this.value = value;
    }
}
