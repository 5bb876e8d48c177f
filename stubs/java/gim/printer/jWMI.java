/*
 * Stand-in for jWMI, the helper that runs Windows Management Instrumentation (WMI) queries.
 * WMI exists only on Windows; here every query finds nothing. Its only caller,
 * PrinterUtils.getPrintersInSystemOld, has no caller itself (printers come from javax.print).
 */
package gim.printer;

/**
 * Answers WMI queries with no rows.
 */
public class jWMI {

    /**
     * The rows of a WMI query, one array of the requested fields per row; here always no row, so
     * the caller finds nothing.
     */
    public static String[][] getWMIValue(String query, String fields) {
        return new String[0][];
    }
}
