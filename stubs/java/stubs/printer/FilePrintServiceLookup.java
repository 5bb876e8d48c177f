package stubs.printer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.print.DocFlavor;
import javax.print.MultiDocPrintService;
import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.StreamPrintServiceFactory;
import javax.print.attribute.AttributeSet;

/**
 * Stands in for the printers of the system (a device): one printer, the JDK's PostScript stream
 * service ("Postscript output"), whose output goes to a new file printout-N.ps in the folder
 * given. The JDK's PrinterJob writes PostScript straight into that service's stream. Registered
 * by the caller with {@code PrintServiceLookup.registerServiceProvider(new
 * FilePrintServiceLookup(folder))}; every lookup gives a new service, and a file is made only
 * when a job writes to it.
 */
public class FilePrintServiceLookup extends PrintServiceLookup {

    private static int printouts;

    private final File folder;

    public FilePrintServiceLookup(File folder) {
        this.folder = folder;
    }

    /** A PostScript service writing to the next file of the folder. */
    private PrintService printer() {
        StreamPrintServiceFactory[] factories = StreamPrintServiceFactory.lookupStreamPrintServiceFactories(
                DocFlavor.SERVICE_FORMATTED.PAGEABLE, DocFlavor.BYTE_ARRAY.POSTSCRIPT.getMimeType());
        return factories[0].getPrintService(new OutputStream() {
            private OutputStream file;

            @Override
            public void write(int b) throws IOException {
                write(new byte[] { (byte) b }, 0, 1);
            }

            @Override
            public void write(byte[] b, int off, int len) throws IOException {
                if (file == null) {
                    synchronized (FilePrintServiceLookup.class) {
                        file = new FileOutputStream(new File(folder, "printout-" + (++printouts) + ".ps"));
                    }
                }
                file.write(b, off, len);
            }

            @Override
            public void close() throws IOException {
                if (file != null) {
                    file.close();
                }
            }
        });
    }

    @Override
    public PrintService[] getPrintServices(DocFlavor flavor, AttributeSet attributes) {
        PrintService service = printer();
        return flavor == null || service.isDocFlavorSupported(flavor) ? new PrintService[] { service } : new PrintService[0];
    }

    @Override
    public PrintService[] getPrintServices() {
        return new PrintService[] { printer() };
    }

    @Override
    public MultiDocPrintService[] getMultiDocPrintServices(DocFlavor[] flavors, AttributeSet attributes) {
        return new MultiDocPrintService[0];
    }

    @Override
    public PrintService getDefaultPrintService() {
        return printer();
    }
}
