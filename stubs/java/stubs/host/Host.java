package stubs.host;

import gim.MessageNotifier;
import gim.print.IAppPrintoutControl;
import gim.util.JavaToCError;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import javax.xml.ws.Holder;

/**
 * Stands in for the native host program that embeds gim. The stand-in library
 * (stubs/native/host.c) forwards the host natives of MapaAccess, MessageNotifier and
 * RasterDrawParam to the static methods here; natives whose host answer is "nothing" or "cancel"
 * stay in the C file. Every line it logs goes to stderr, starting with "[host]".
 */
public final class Host {

    /** One translateMsgParams call, as the host received it. */
    public static final class Notification {
        public final Object o;
        public final long cTargetObjectPtr;
        public final long cHandent;
        public final int issuingTool;

        Notification(Object o, long cTargetObjectPtr, long cHandent, int issuingTool) {
            this.o = o;
            this.cTargetObjectPtr = cTargetObjectPtr;
            this.cHandent = cHandent;
            this.issuingTool = issuingTool;
        }

        @Override
        public String toString() {
            return "tool=" + issuingTool + " target=" + cTargetObjectPtr + " handent=" + cHandent + " o=" + o;
        }
    }

    /** What the host's database gives to the dynamic fetcher. */
    public interface Fetcher {
        /** Adds the items of the jobs (JobScheduler.JobFetch) to out. */
        void fetchObjects(Object[] jobs, List<Object> out);

        /** Adds the items of one object (linkId, identifier) to out. */
        void fetchIdentifier(int sectionId, String identifier, List<Object> out);
    }

    /** Notifications kept for readers; older ones are dropped. */
    private static final int KEPT_NOTIFICATIONS = 100;

    private static final LinkedList<Notification> notifications = new LinkedList<Notification>();

    /** Run on each repaint notification (issuingTool 10, REQUEST_REPAINT 11); set by the example host. */
    public static volatile Runnable onRepaint;

    /** Plugged in by a test; null leaves the fetched lists empty. */
    public static volatile Fetcher fetcher;

    private static long progressMax;
    private static long progressStep;

    private Host() {
    }

    /** The last notifications, oldest first. */
    public static List<Notification> notifications() {
        synchronized (notifications) {
            return new ArrayList<Notification>(notifications);
        }
    }

    public static void clearNotifications() {
        synchronized (notifications) {
            notifications.clear();
        }
    }

    private static void log(String line) {
        System.err.println("[host] " + line);
    }

    static void translateMsgParams(Object o, long cTargetObjectPtr, long cHandent, int issuingTool) {
        Notification n = new Notification(o, cTargetObjectPtr, cHandent, issuingTool);
        synchronized (notifications) {
            notifications.add(n);
            if (notifications.size() > KEPT_NOTIFICATIONS) {
                notifications.removeFirst();
            }
        }
        log("msg " + n);
        Runnable r = onRepaint;
        if (r != null && issuingTool == MessageNotifier.PRINTOUT_CONTROL_COMMUNICATION && cHandent == IAppPrintoutControl.NotifyType.REQUEST_REPAINT.getValue()) {
            r.run();
        }
    }

    static void getWaterMark(Holder<StringBuilder> waterMark) {
        waterMark.value.append("STAND-IN");
    }

    static void selectObjectId() {
        log("selectObjectId: no object picked (call restorePrintoutDialog to go on)");
    }

    /** The caller passes the maximum as the second argument. */
    static synchronized boolean startProgressBar(long maxValue, long x, String text) {
        progressMax = x;
        progressStep = 0;
        log("progress start \"" + text + "\" max=" + x);
        return true;
    }

    /** Logs each tenth of the maximum once. */
    static synchronized int setPositionInProgressBar(long position) {
        long step = progressMax > 0 ? position * 10 / progressMax : 0;
        if (step > progressStep) {
            progressStep = step;
            log("progress " + position + "/" + progressMax);
        }
        return 0;
    }

    static void stopProgressBar() {
        log("progress stop");
    }

    /** A non-null error: the host has no symbol definitions to give. */
    static JavaToCError loadSymbolDef(String file) {
        return new JavaToCError(1, "symbol " + file + " not available from stand-in host", "", null);
    }

    /** Never throws: a fetch that throws would leave the job scheduler waiting for ever. */
    static void fetchObjects(Object[] jobs, List<Object> out) {
        Fetcher f = fetcher;
        if (f != null) {
            try {
                f.fetchObjects(jobs, out);
            } catch (Throwable t) {
                log("fetchObjects failed: " + t);
            }
        }
    }

    static void fetchIdentifier(int sectionId, String identifier, List<Object> out) {
        Fetcher f = fetcher;
        if (f != null) {
            try {
                f.fetchIdentifier(sectionId, identifier, out);
            } catch (Throwable t) {
                log("fetchIdentifier failed: " + t);
            }
        }
    }

    static void saveWMSConfig(List<?> wmsConfig) {
        log("saveWMSConfig: " + wmsConfig.size() + " entries, not stored");
    }

    static void storeFreeTextAttributes(String frameName, List<?> attrib) {
        log("storeFreeTextAttributes " + frameName + ": " + (attrib == null ? 0 : attrib.size()) + " values, not stored");
    }

    static void insertRaster(long handent, String filePath) {
        log("insertRaster handent=" + handent + " " + filePath);
    }

    static void deleteRaster(long handent) {
        log("deleteRaster handent=" + handent);
    }
}
