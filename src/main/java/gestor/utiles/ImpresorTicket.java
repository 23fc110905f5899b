package gestor.utiles;

import gestor.Configuracion;

import java.awt.AlphaComposite;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.font.FontRenderContext;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Paper;
import java.awt.print.Printable;
import java.awt.print.PrinterJob;
import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.imageio.ImageIO;
import javax.print.Doc;
import javax.print.DocFlavor;
import javax.print.DocPrintJob;
import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.SimpleDoc;
import javax.print.attribute.HashDocAttributeSet;
import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.standard.DocumentName;
import javax.print.attribute.standard.JobName;
import javax.swing.ImageIcon;
import javax.swing.JOptionPane;

/**
 * Prints one ticket on a page sized from the configuration, then optionally sends raw cut bytes to
 * the same printer. The setters must be called before print().
 */
public final class ImpresorTicket {

  PrintService prt;
  PrinterJob pj;
  Image logo;
  Font fntArial_Grande,fntTimes_13,fntTimes_12,fntTimes_10,fntTimesNegrita_10,fntTimes_8;
  SimpleDateFormat dateFormat;
  Configuracion conf;
  String nombreImpresora, plataforma, numTicket, horaCalculada, horaEmision;
  String nombreCola="",textoTicket="", idTicket="", nif="";
  static final float puntosMm = 2.834645748138427734375f;
  float altoPapel, anchoPapel, margenIzquierdo, margenDerecho, margenSuperior, margenInferior;
  boolean imprimirCorte = false;
  /**
   * Sent unchanged to the printer after each ticket when cutting is enabled.
   */
  byte [] codigos;	
  boolean imprimirHoraCita, imprimirHoraTicket;
  String textoHoraCita, textoHoraTicket;
  boolean imprimirlogo=false;

  /**
   * Size of the logo after resizing; its width also becomes the left offset of the header text
   * drawn beside it.
   */
  private static final int IMG_WIDTH  = 32;
  private static final int IMG_HEIGHT = 32;
  private int type;

  public void setIdTicket(String id) { idTicket = id; }

  public void setNombrePlataforma(String v) { plataforma = v; }

  public void setNumeroTicket(String n) { numTicket = n; }

  /**
   * Relies on the constructor having created dateFormat and read the label; the label is prefixed
   * when this setter runs.
   */
  public void setHoraCalculada(Date d) { horaCalculada = textoHoraCita + dateFormat.format(d); }

  public void setHoraEmision(Date d) { horaEmision = textoHoraTicket + Fecha.formatoHoraHMS(d); }

  public void setNombreCola(String nombre) { nombreCola = nombre; }

  public String getNombreImpresora() { return prt.getName(); }

  public void setImprimirCorte(boolean value) { imprimirCorte = value; }

  public void setTextoTicket(String texto) { textoTicket = texto; }
	
  public void setNif(String nif) { this.nif = nif; }
  
  public Image resizeImageWithHint(BufferedImage originalImage){
    // A BufferedImage cannot be created with TYPE_CUSTOM, so ARGB is used instead.
    type = originalImage.getType() == BufferedImage.TYPE_CUSTOM? BufferedImage.TYPE_INT_ARGB : originalImage.getType();
    BufferedImage resizedImage = new BufferedImage(IMG_WIDTH, IMG_HEIGHT, type);
    Graphics2D g = resizedImage.createGraphics();
    g.setComposite(AlphaComposite.Src);
    
    g.setRenderingHint(  
      RenderingHints.KEY_INTERPOLATION,  
      RenderingHints.VALUE_INTERPOLATION_BILINEAR);  
    
    g.setRenderingHint(  
      RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);  
    
    g.setRenderingHint(  
      RenderingHints.KEY_ANTIALIASING,  
      RenderingHints.VALUE_ANTIALIAS_ON);
    g.drawImage(originalImage, 0, 0, IMG_WIDTH, IMG_HEIGHT, null);
    g.dispose();
    
    return Toolkit.getDefaultToolkit().createImage(resizedImage.getSource());
  }

  /**
   * Returns null on a read failure. ImageIO.read also returns null when no reader knows the
   * format, and both cases lead to the built-in logo.
   */
  BufferedImage leerficheroexterno(String nombref){
    try {		
        return ImageIO.read(new File(nombref));
        }catch (IOException e){
           return null;
        }
 } 

  public ImpresorTicket(String nombreImpresoraDeseada) {
    conf = Configuracion.instanciaUnica();
    codigos = conf.codigosCorteTicket;
    nombreImpresora = nombreImpresoraDeseada;
    try {
       altoPapel = pmm(conf.altoTicket);
       anchoPapel = pmm(conf.anchoTicket);
       margenIzquierdo = pmm(conf.margenTicketIzquierdo);
       margenDerecho = pmm(conf.margenTicketDerecho);
       margenSuperior = pmm(conf.margenTicketSuperior);
       margenInferior = pmm(conf.margenTicketInferior);
       imprimirHoraCita = conf.imprimirHoraCita;
       imprimirHoraTicket = conf.imprimirHoraTicket;
       // Only the 6 mm line depends on the condition; 1 mm is always added. With both times
       // printed the ticket grows by 7 mm, about 19.8 points; otherwise it grows by 1 mm.
       if (imprimirHoraCita && imprimirHoraTicket)
         altoPapel = altoPapel + pmm(6);
         altoPapel = altoPapel + pmm(1);
       textoHoraCita = conf.textoHoraCita;
       textoHoraTicket = conf.textoHoraTicket;
       imprimirlogo=conf.imprimirLogo;
       if (imprimirlogo) {
        BufferedImage buffer = null;
        // File names of four characters or fewer are not tried, so the built-in logo is used.
        if (conf.iconoImpresion.length()>4)
         buffer=leerficheroexterno(conf.iconoImpresion);
        // ImageIcon waits until the image is loaded, so its width is known for the first ticket.
        if (buffer != null)
         logo = new ImageIcon(resizeImageWithHint(buffer)).getImage();
        else
         logo = new ImageIcon(getClass().getResource("/recursos/logoTique.gif")).getImage();
       }
       fntArial_Grande = new Font("Arial", Font.BOLD, 48); // fuente número del cliente
       fntTimes_13 = new Font("Times New Roman", Font.PLAIN, 13); // fuente texto de la agencia
       fntTimes_12 = new Font("Times New Roman", Font.PLAIN, 12); // fuente texto de la cola
       fntTimes_10 = new Font("Times New Roman", Font.PLAIN, 10); // fuente de la cita previa texto de la plataforma
       fntTimesNegrita_10 = new Font("Times New Roman", Font.BOLD , 10);
       fntTimes_8 = new Font("Times New Roman", Font.PLAIN , 8);
       dateFormat = new SimpleDateFormat("dd/MM/yyyy  HH:mm");
       pj = PrinterJob.getPrinterJob();
       prt = buscarImpresora(nombreImpresora);
       if (prt == null) { // si no se encuentra el nombre de impresora que se pide se utiliza la impresora por defecto.
         pj.setPrintService(PrintServiceLookup.lookupDefaultPrintService());
         prt = pj.getPrintService();
       }
       else
        pj.setPrintService(prt);
       PageFormat format = pj.defaultPage(); // se obtiene el formato de página por defecto
       Paper papelTicket = format.getPaper();
       // se calculan los márgenes. En puntos PostScript: 1mm tiene 72/25.4 puntos, que es aproximádamente 2.83f.
       papelTicket.setSize(anchoPapel, altoPapel);
       papelTicket.setImageableArea(margenIzquierdo, margenSuperior, anchoPapel - margenIzquierdo - margenDerecho,
                        altoPapel - margenSuperior - margenInferior); 
       format.setPaper(papelTicket); // se pone el papel en el formato
       pj.setJobName("Tique Ateneo"); // nombre del trabajo de impresión.
       pj.setPrintable(new pagina(), format); // se aplica el formato a la página.
      } catch (Exception e) { e.printStackTrace(); }
  }

  // busca una impresora de entre las instaladas. Devuelve null si no hay coincidencias.
  PrintService buscarImpresora(String nombre) {
    // A null or empty name skips the search, so the caller falls back to the default printer; the
    // first case-insensitive match wins.
    if (nombre != null && nombre.length() > 0) {
      PrintService ps[] = PrintServiceLookup.lookupPrintServices(null, null);
      for (PrintService p:ps)
        if (p.getName().equalsIgnoreCase(nombre))
          return p;
    }
    return null; // no existe la impresora.
  }

  // llamada desde el exterior para imprimir el ticket
  public void print() {
    try {
      pj.print(); // se imprime
     // The cut is a separate raw job, sent only after the ticket job was handed over without an
     // exception.
     if (imprimirCorte)
       cortaTicket();
    } catch (Exception e) { JOptionPane.showMessageDialog(null, e.getMessage()); }
  }

  public void cortaTicket() {
     try {
      // se envía el corte en forma de comandos sin formato en forma de array de bytes tipo byte
      DocFlavor flavor = DocFlavor.BYTE_ARRAY.AUTOSENSE;
      HashDocAttributeSet att = new HashDocAttributeSet();
      att.add(new DocumentName("Corte Tique",null));
      Doc docCorte = new SimpleDoc(codigos,flavor,att);
      HashPrintRequestAttributeSet attpr = new HashPrintRequestAttributeSet();
      attpr.add(new JobName("Corte Tique",null));
      // Uses the same service as the ticket job, so the cut reaches the printer that printed the
      // ticket.
      DocPrintJob pjCorte = prt.createPrintJob();
      pjCorte.print(docCorte,attpr);
     } catch (Exception exc) { exc.printStackTrace(); }
  }

  float pmm(float mm) { return mm * puntosMm; }
  float pmm(int mm) { return mm * puntosMm; }

  // esta es la clase con la página a imprimir
  class pagina implements Printable {
    float posX=0f, posY=0f;
    Graphics2D g2;
    FontRenderContext frc;
    boolean primeraPasada = true;

  // esta función se llama desde el objeto PrinterJob que se crea en el constructor de la clase ImpresorTicket.
  public int print(Graphics g,PageFormat pf,int indicePag) {
    // The ticket has only page 0; a request for page 1 ends the job.
    if (indicePag == 1)
      return NO_SUCH_PAGE;
    // Page 0 is drawn only on every second call; the first call returns without drawing. The flag
    // flips back, so the next print() starts again with a non-drawing call.
    if (primeraPasada) {
      primeraPasada = false;
      return PAGE_EXISTS;
     } else
      primeraPasada = true;
      g2 = (Graphics2D)g;
      float anchoTicket, altoTicket;
      anchoTicket = (float)pf.getImageableWidth();
      altoTicket = (float)pf.getImageableHeight();
      posX = 0;
      posY = 0;
      g2.translate((int)pf.getImageableX(),(int)pf.getImageableY());
      // The logo sits in the top-left corner without moving posY, so the first two lines are
      // centred in the width to its right.
      if (imprimirlogo) {
       g2.drawImage(logo,0,0,null);
       posY = 0;
       posX = logo.getWidth(null);
      }
      float derechaDelLogo = anchoTicket - posX;
      ponFuente(fntTimes_13);
      imprimeTextoCentrado(conf.textoCortoAgenciaTributaria, derechaDelLogo);
      ponFuente(fntTimes_10);
      imprimeTextoCentrado(plataforma, derechaDelLogo);
      // The 4 mm only moves the queue name down; subtracting it afterwards places the number as if
      // the gap had not been added.
      posY+=pmm(4); // cuatro milímetros
      posX = 0; // en toda la página
      ponFuente(fntTimes_12);
      imprimeTextoCentrado(nombreCola, anchoTicket);
      posX = 0; // en toda la página
      posY-=pmm(4); // mantiene la línea
      ponFuente(fntArial_Grande);
      imprimeTextoCentrado(numTicket, anchoTicket);
      posY+=pmm(2); // dos milímetros de separación entre el número de cliente y la fecha y hora.
      if (imprimirHoraCita) {
       ponFuente(fntTimes_10);
       imprimeTextoCentrado(horaCalculada, anchoTicket);
      }
      if (imprimirHoraTicket) {
        ponFuente(fntTimes_10);
        imprimeTextoCentrado(horaEmision, anchoTicket);
      }
      posY+=pmm(1);
      // Texts of three characters or fewer, including the default empty text, print neither this
      // line nor the waiting-room line.
      if (textoTicket.length() > 3) {
        ponFuente(fntTimes_10);
        conf = Configuracion.instanciaUnica();
        imprimeTextoCentrado(conf.textoSalaEspera, anchoTicket);
        ponFuente(fntTimes_12);
        posY+=pmm(2);
        imprimeTextoCentrado(textoTicket, anchoTicket);
      }
	  ponFuente(fntTimes_8);
	  // Only a NIF equal to "XXX", in any case, drops the separator and the NIF.
	  imprimeLinea(idTicket + ((nif.equalsIgnoreCase("XXX"))?"":" - " + nif));
      ponFuente(fntTimes_10);
      String relleno = " "; // se imprime hasta que se acaba la página.
      Rectangle2D r2d = g2.getFont().getStringBounds(relleno,frc);
      float altoRelleno = (float)r2d.getHeight();
      // Blank lines push the end mark toward the bottom. With 100 points left and 12-point lines,
      // 100/12 gives 8, minus 1 gives 7. Each line advances by the height truncated to whole
      // points. If posY is already past the bottom, the count is negative and nothing is added.
      int vueltas = (int)((altoTicket-posY)/altoRelleno)-1; // -1 para que no se genere salto de página y fin de pagina.
      for (int i=0;i<vueltas;i++)
        imprimeLinea(relleno);
      imprimeTextoCentrado("_",anchoTicket); // marca final del tique
      return PAGE_EXISTS;
    }

    // esta función pone la fuente como predeterminada en el gráfico y "g2" y en el renderizador FontRenderContext (frc).
    void ponFuente(Font fuente) {
      g2.setFont(fuente);
      frc = g2.getFontRenderContext();
    }

    /**
     * The baseline moves down by the text height, truncated to whole points, before drawing. Text
     * wider than ancho is drawn from posX instead of being centred; for example, 150 points of
     * text in a width of 200 leaves 25 points on each side.
     */
    void imprimeTextoCentrado(String txt,float ancho) {
      Rectangle2D r2d = g2.getFont().getStringBounds(txt,frc);
      posY+=(int)r2d.getHeight();
      float deltaAncho = (ancho - (float)r2d.getWidth()) / 2f;
      if (deltaAncho < 0f) deltaAncho=0f; // en el caso de que el texto sea más ancho
      // que el espacio donde se debe centrar
      g2.drawString(txt,posX+deltaAncho,posY);
    }
    void imprimeLinea(String txt) {
        Rectangle2D r2d = g2.getFont().getStringBounds(txt,frc);
        posY+=(int)r2d.getHeight();
        g2.drawString(txt,posX,posY);
    }
  }
}
