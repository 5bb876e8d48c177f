/*
 * Checked exception that wraps a load failure under a fixed message. It keeps the DbManager so
 * that release() can stop the query runner's progress bar event, if a runner exists.
 */
package gim.db.exception;

import gim.db.schema.DbManager;

public class LoadingSQLiteException extends java.lang.Exception {

    private DbManager dbManager;

    public LoadingSQLiteException(DbManager dbManager, Exception sqe) {
        super("Błąd odczytu pliku z danymi", sqe);
        this.dbManager = dbManager;

    }

    public void release() {
        if (dbManager.getQueryRunner() != null) {
            dbManager.getQueryRunner().stopProgressBarEvent();
        }
    }

}
