/*
 * Checked exception that wraps a save failure. Its fixed message gets the cause's message appended
 * in parentheses when that message is non-null, and release() stops the DbManager's progress bar
 * event if a query runner exists.
 */
package gim.db.exception;

import gim.db.schema.DbManager;

public class SavingSQLiteException extends java.lang.Exception {

    private DbManager dbManager ;

    public SavingSQLiteException(Exception sqe, DbManager dbm) {
        super("Błąd zapisu pliku z danymi"+((sqe.getMessage()!=null)?" ("+sqe.getMessage()+")":""), sqe);
        dbManager = dbm;
    }

    public void release() {
        if (dbManager.getQueryRunner()!=null) {
            dbManager.getQueryRunner().stopProgressBarEvent();
        }
    }

}
