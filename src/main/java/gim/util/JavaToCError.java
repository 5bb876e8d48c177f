package gim.util;

/**
 * The outcome of a call from the host: a code (0 success, 1 general failure, 3 not found, 11 low
 * memory), the message shown to the user, a detail text and the cause.
 */
public class JavaToCError {

    private int geoInfoCode;
    private String error;
    private String detail;
    private Throwable cause;

    public JavaToCError() {
        this(0, "", "", null);
    }

    public JavaToCError(int geoInfoCode, String error, String detail, Throwable cause) {
        this.geoInfoCode = geoInfoCode;
        this.error = error;
        this.detail = detail;
        this.cause = cause;
    }

    public int getGeoInfoCode() {
        return geoInfoCode;
    }

    public String getError() {
        return error;
    }
}
