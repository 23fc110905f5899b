/*
 * A fake javax.print service for the tests. Busqueda, a PrintServiceLookup, answers every lookup
 * and the default-service query with the single static IMPRESORA, so print requests reach it. Each
 * job from createPrintJob records its Doc as a Trabajo in the static trabajos list. Byte-array
 * data is kept as is. Pageable data goes through pintar, which renders each page into SVG text and
 * counts the pages that received ink. Tests clear trabajos before printing and then poll its size
 * and contents.
 */
package gestor;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Pageable;
import java.awt.print.Printable;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.print.Doc;
import javax.print.DocFlavor;
import javax.print.DocPrintJob;
import javax.print.MultiDocPrintService;
import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.ServiceUIFactory;
import javax.print.attribute.Attribute;
import javax.print.attribute.AttributeSet;
import javax.print.attribute.HashAttributeSet;
import javax.print.attribute.HashPrintServiceAttributeSet;
import javax.print.attribute.PrintJobAttributeSet;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.print.attribute.PrintServiceAttribute;
import javax.print.attribute.PrintServiceAttributeSet;
import javax.print.attribute.standard.PrinterName;
import javax.print.event.PrintJobAttributeListener;
import javax.print.event.PrintJobListener;
import javax.print.event.PrintServiceAttributeListener;

import org.jfree.svg.SVGGraphics2D;

/**
 * Impresora de las pruebas (registrada en META-INF/services): pinta cada página de un trabajo en
 * una imagen y en SVG, y guarda los bytes de los trabajos en crudo, para comprobar qué se imprimió.
 */
public class ImpresoraDePrueba implements PrintService {

    /** Un trabajo recibido: páginas pintadas (con algo dibujado) y su SVG, o bytes en crudo. */
    public static class Trabajo {
        /**
         * Pages whose raster pass left at least one non-white pixel, not the number of pages asked
         * for; a blank page is not counted.
         */
        public int paginas;
        /**
         * SVG elements of every page requested, appended in order, including the last request
         * whose Printable reported no such page.
         */
        public String svg = "";
        /**
         * Stays null for Pageable jobs; only raw byte-array documents fill it.
         */
        public byte[] bytes;
    }

    /**
     * A copy-on-write list lets the printing thread add jobs while a test thread polls size() and
     * get() without extra locking.
     */
    public static final List<Trabajo> trabajos = new CopyOnWriteArrayList<>();
    /**
     * The one instance handed out by the lookup and by each job's getPrintService, so identity
     * comparisons between them hold.
     */
    static final ImpresoraDePrueba IMPRESORA = new ImpresoraDePrueba();

    public static class Busqueda extends PrintServiceLookup {
        /**
         * Flavor and attributes are ignored: this service is offered for any request.
         */
        public PrintService[] getPrintServices(DocFlavor flavor, AttributeSet attributes) {
            return new PrintService[] {IMPRESORA};
        }
        public PrintService[] getPrintServices() {
            return new PrintService[] {IMPRESORA};
        }
        public MultiDocPrintService[] getMultiDocPrintServices(DocFlavor[] flavors, AttributeSet attributes) {
            // Offers no multi-document services.
            return new MultiDocPrintService[0];
        }
        public PrintService getDefaultPrintService() {
            return IMPRESORA;
        }
    }

    /** Cada página se pide dos veces, como al imprimir por bandas: la primera se pinta en SVG. */
    static int pintar(Pageable paginas, Trabajo t) throws Exception {
        // Loops over page indexes 0 to 49 and stops at the first index whose Printable does not
        // report PAGE_EXISTS.
        int n = 0;
        for (int i = 0; i < 50; i++) {
            PageFormat pf = paginas.getPageFormat(i);
            Printable p = paginas.getPrintable(i);
            // Page size in points is truncated to whole pixels at one pixel per point; for
            // example, a width of 595.2 gives 595 columns.
            BufferedImage imagen = new BufferedImage((int) pf.getWidth(), (int) pf.getHeight(), BufferedImage.TYPE_INT_RGB);
            boolean existe = true;
            SVGGraphics2D svg = new SVGGraphics2D(pf.getWidth(), pf.getHeight());
            for (int pasada = 0; pasada < 2; pasada++) {
                // Pass 0 paints into the SVG canvas and pass 1 into the raster, each Graphics
                // being disposed right after its pass.
                Graphics2D g = pasada == 0 ? svg : imagen.createGraphics();
                g.setColor(Color.WHITE);
                // Both passes clear an area the size of the raster and then draw in black. Any
                // pixel that is not white afterwards therefore came from the Printable.
                g.fillRect(0, 0, imagen.getWidth(), imagen.getHeight());
                g.setColor(Color.BLACK);
                // Overwritten on each pass, so only the raster pass decides whether the page
                // exists.
                existe = p.print(g, pf, i) == Printable.PAGE_EXISTS;
                g.dispose();
            }
            // Appended before the existence check, so the SVG of the final, non-existent page is
            // kept as well.
            t.svg += svg.getSVGElement();
            if (!existe) break;
            // Scans columns until the first non-white pixel. It then counts the page once and
            // pushes x and y to their limits to leave both loops. Example: one printed page gives
            // n=1, and index 1 then breaks the loop, so pintar returns 1.
            for (int x = 0; x < imagen.getWidth(); x++) {
                for (int y = 0; y < imagen.getHeight(); y++) {
                    if (imagen.getRGB(x, y) != Color.WHITE.getRGB()) {
                        n++;
                        y = imagen.getHeight();
                        x = imagen.getWidth();
                    }
                }
            }
        }
        return n;
    }

    public DocPrintJob createPrintJob() {
        return new DocPrintJob() {
            public PrintService getPrintService() {
                return IMPRESORA;
            }
            public PrintJobAttributeSet getAttributes() {
                return null;
            }
            public void addPrintJobListener(PrintJobListener l) {
            }
            public void removePrintJobListener(PrintJobListener l) {
            }
            public void addPrintJobAttributeListener(PrintJobAttributeListener l, PrintJobAttributeSet a) {
            }
            public void removePrintJobAttributeListener(PrintJobAttributeListener l) {
            }
            // Ignores the request attributes. The kind of print data decides the path: a byte
            // array is stored, and anything else is cast to Pageable and painted.
            public void print(Doc doc, PrintRequestAttributeSet a) throws javax.print.PrintException {
                Trabajo t = new Trabajo();
                try {
                    Object datos = doc.getPrintData();
                    if (datos instanceof byte[]) t.bytes = (byte[]) datos;
                    else t.paginas = pintar((Pageable) datos, t);
                } catch (Exception e) {
                    // A cast or painting failure surfaces as a PrintException, and the job is not
                    // recorded.
                    throw new javax.print.PrintException(e);
                }
                // Added only after a successful print, so the list size counts completed jobs.
                trabajos.add(t);
            }
        };
    }

    public String getName() {
        return "Impresora de prueba";
    }
    public void addPrintServiceAttributeListener(PrintServiceAttributeListener l) {
    }
    public void removePrintServiceAttributeListener(PrintServiceAttributeListener l) {
    }
    public PrintServiceAttributeSet getAttributes() {
        return new HashPrintServiceAttributeSet(new PrinterName(getName(), null));
    }
    public <T extends PrintServiceAttribute> T getAttribute(Class<T> categoria) {
        // Only the PrinterName category gets a value, built from getName(); every other category
        // gives null.
        return categoria == PrinterName.class ? categoria.cast(new PrinterName(getName(), null)) : null;
    }
    public DocFlavor[] getSupportedDocFlavors() {
        return new DocFlavor[] {DocFlavor.SERVICE_FORMATTED.PAGEABLE, DocFlavor.SERVICE_FORMATTED.PRINTABLE, DocFlavor.BYTE_ARRAY.AUTOSENSE};
    }
    public boolean isDocFlavorSupported(DocFlavor flavor) {
        // Matches through DocFlavor equality against the three advertised flavors.
        return List.of(getSupportedDocFlavors()).contains(flavor);
    }
    public Class<?>[] getSupportedAttributeCategories() {
        return new Class<?>[0];
    }
    public boolean isAttributeCategorySupported(Class<? extends Attribute> categoria) {
        // No attribute category is reported as supported. Yet every value is accepted and
        // getUnsupportedAttributes returns an empty set, so requests carrying attributes are not
        // turned away.
        return false;
    }
    public Object getDefaultAttributeValue(Class<? extends Attribute> categoria) {
        return null;
    }
    public Object getSupportedAttributeValues(Class<? extends Attribute> categoria, DocFlavor flavor, AttributeSet a) {
        return null;
    }
    public boolean isAttributeValueSupported(Attribute valor, DocFlavor flavor, AttributeSet a) {
        return true;
    }
    public AttributeSet getUnsupportedAttributes(DocFlavor flavor, AttributeSet a) {
        return new HashAttributeSet();
    }
    public ServiceUIFactory getServiceUIFactory() {
        return null;
    }
}
