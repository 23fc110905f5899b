package gestor.utiles;

import gestor.datos.RegistroCandidatos;
import gestor.datos.TablaCandidatos;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.font.FontRenderContext;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;
import java.awt.print.PageFormat;
import java.awt.print.Paper;
import java.awt.print.Printable;
import java.awt.print.PrinterJob;
import java.util.Comparator;
import java.util.Date;

import javax.print.PrintService;

/**
 * Prints the appointment list as a bordered table, one row per candidate, split into pages that
 * fit the chosen paper.
 */
public final class ImpresionListadoCita {
    PrinterJob pj;
    PrintService prt;
    TablaCandidatos candidatos;
    Font fntNormal, fntNegrita;

    String cabecera;
    /**
     * 72 points per inch divided by 25.4 mm per inch, so 10 mm gives about 28.35 points.
     */
    static final float puntosMm = 2.834645748138427734375f; // puntos PostScript por mm.

    boolean filtrado = false;
    /**
     * False when the user cancelled the print dialog; imprimir then prints nothing.
     */
    boolean aceptado = false;

    public ImpresionListadoCita(boolean filtrado) {
      candidatos = TablaCandidatos.getTablaCandidatos().clonar(filtrado); // hago una copia de los candidatos
      this.filtrado = filtrado;
      // With no candidates, the fonts, header and printer job stay null; imprimir checks the count
      // before it touches any of them.
      if (candidatos.recordsCount() == 0)
        return;
      fntNormal = new Font(Font.MONOSPACED, Font.PLAIN, 10);
      fntNegrita = new Font(Font.MONOSPACED, Font.BOLD, 10);
      Date ahora = new Date();
      // The page number is appended after "pag." each time a page header is drawn.
      cabecera = "LISTADO DE CITA PREVIA DEL DIA " + Fecha.formatoHoraDMA(ahora) + "    obtenido a las " +
                 Fecha.formatoHoraHM(ahora) + "          pag.";
      pj = PrinterJob.getPrinterJob();
      aceptado = pj.printDialog(); // se pide al usuario que seleccione la impresora
      PageFormat format = pj.defaultPage(); // se obtiene el formato de página por defecto
      Paper papel = format.getPaper(); // tamaño de papel
      papel.setImageableArea(pmm(10), pmm(10), papel.getWidth() - pmm(20), papel.getHeight() - pmm(25)); // márgenes: 1 cm, 1,5 cm abajo
      format.setPaper(papel); // pongo el papel en el formato
      pj.setPrintable(new pagina(), format); // formato a la página.
    }

    void ordenaListado(int orden, boolean asc) {
      Comparator<RegistroCandidatos> comparador = candidatos.obtenerComparador(orden, asc);
      candidatos.ordena(comparador);
    }

    public void imprimir() {
      imprimir(TablaCandidatos.ORDEN_HORACITA,true);
    }
    public void imprimir(int orden, boolean asc) {
      try {
       if (candidatos.recordsCount() == 0)  {
         Global.principal.msgBox("No hay datos que listar"); return;
       }
       if (!aceptado) return;
       // Sorting happens before printing, so page breaks follow the requested order.
       ordenaListado(orden,asc);
       pj.print(); // se imprime
      } catch (Exception exc) {
        exc.printStackTrace();
        Global.principal.msgBox("No se ha podido imprimir el listado:\n" + exc.getMessage());
      }
    }

    float pmm(double mm) { return (float)(mm * puntosMm); }
    float pmm(float mm) { return mm * puntosMm; }
    float pmm(int mm) { return mm * puntosMm; }

  /**
   * Keeps the position in the list between calls, because the printer job asks for each page more
   * than once.
   */
  class pagina implements Printable {
    float posY=0f;
    Graphics2D g2;
    Rectangle2D r2d;
    FontRenderContext frc;
    int numRegistro = 0;
    boolean terminado = false;
    int primerRegistroPagina = 0;
    int registroActual = 0;
    boolean segundoPaso = false;
    boolean columnasCalculadas = false;
    /**
     * Nine edges bound the eight columns; columnas[8] is the right edge of the table.
     */
    float[] columnas = new float[9];
    float d = 3f, d2 = d * 2f;
    float posY1,posY2;
    Line2D linea = new Line2D.Float();
    BasicStroke lapiz = new BasicStroke(0.2f);

    /**
     * This assumes exactly two calls per page. The first call records where the page starts, and
     * the second rewinds to that record and draws the same rows. When the records run out, both
     * passes of that last page still return PAGE_EXISTS, and the call after that ends the job; so
     * does a first call with no record left, when the previous page ended exactly on the last one.
     * terminado is never reset, so this instance serves one job only.
     */
    public int print(java.awt.Graphics g,PageFormat pf,int indicePag) {

      // cada página se pide dos veces: en la segunda pasada se vuelve al primer registro de la página
      if (segundoPaso)
         registroActual = primerRegistroPagina;
        else if (terminado || candidatos.getRegistroNum(registroActual) == null)
          return NO_SUCH_PAGE;
        else primerRegistroPagina = registroActual;

     g2 = (Graphics2D)g;
     // From here on, coordinates are relative to the top-left margin; the cast drops the
     // fractional point, so 28.35 becomes 28.
     g2.translate((int)pf.getImageableX(),(int)pf.getImageableY());
     g2.setStroke(lapiz);
     // Measuring the font needs a Graphics, so this runs on the first call. It also sets r2d,
     // whose height is used as the row height everywhere.
     if (!columnasCalculadas) calculaColumnas();
     posY=0f;
     imprimeCabecera(indicePag+1);
     ponFuente(fntNormal);
     g2.setColor(Color.black);
     // At least one row is drawn per page even if it does not fit; the loop stops once another row
     // would pass the imageable height.
     do {
       RegistroCandidatos reg = candidatos.getRegistroNum(registroActual); // obtiene siguiente candidato
       if (reg == null) {
         terminado = true;
         segundoPaso = !segundoPaso; // para que la siguiente pasada sea la primera página.
         return PAGE_EXISTS;
       }
       imprimeColumna(reg.nif,0);
       imprimeColumna(reg.nombre,1);
       imprimeColumna(Fecha.formatoHoraHM(reg.horaCita),2);
       imprimeColumna(Fecha.formatoHoraHM(reg.horaCalculada),3);
       imprimeColumna(reg.numeroTicket,4);
       imprimeColumna(reg.cola,5);
       imprimeColumna(reg.mesa,6);
       imprimeColumna(reg.estado,7);
       registroActual++;
     } while (posY+(float)r2d.getHeight() <= pf.getImageableHeight());
     segundoPaso = !segundoPaso;
     return PAGE_EXISTS;
    }

    void dibujaLinea(float x1,float y1,float x2,float y2) {
      linea.setLine(x1,y1,x2,y2);
     g2.draw(linea);
    }
    void imprimeCabecera(int indicePag) {
      ponFuente(fntNegrita);
      imprimeLinea(cabecera + indicePag);
      posY+=2f; // separación
      // Top border of the header row, drawn 2 points down, the same offset imprimeColumna uses for
      // the top edge of each row.
      dibujaLinea(columnas[0],posY+2f,columnas[8],posY+2f);
      imprimeColumna("NIF",0);
      imprimeColumna("NOMBRE",1);
      imprimeColumna("H.CITA",2);
      imprimeColumna("H.CALC",3);
      imprimeColumna("TIQUE",4);
      imprimeColumna("COLA",5);
      imprimeColumna("MESA",6);
      imprimeColumna("EST.",7);
    }
    void ponFuente(Font fuente) {
        g2.setFont(fuente);
        frc = g2.getFontRenderContext();
    }
    void imprimeLinea(String txt) {
      posY+=(int)r2d.getHeight();
      g2.drawString(txt,0f,posY);
    }
    /**
     * Column 0 must come first in every row: it advances posY, sets the row's top and bottom
     * edges, and draws the bottom and left borders. Every column then draws its right border at
     * the next edge, so col must be 0 to 7.
     */
    void imprimeColumna(String txt,int col) {
      if (col==0) {
        posY1 = posY + 2f;
        posY+=(float)r2d.getHeight();
        posY2 = posY + 2f;
        dibujaLinea(columnas[0],posY2,columnas[8],posY2);
        dibujaLinea(columnas[0],posY1,columnas[0],posY2);
      }
      g2.drawString(txt,columnas[col] + d,posY);
      dibujaLinea(columnas[col+1],posY1,columnas[col+1],posY2);
    }

    /**
     * Widths are counted in widths of "M" (15, 35, 6, 6, 6, 4, 4, 4), plus 6 points of padding
     * each. If m is 6, the table ends at 1 + 80·6 + 8·6 = 529 points.
     */
    void calculaColumnas() {
      ponFuente(fntNormal);
      r2d = g2.getFont().getStringBounds("M",frc);
      int m = (int)r2d.getWidth();
      columnas[0]=1f;
      columnas[1]=columnas[0]+m*15+d2;
      columnas[2]=columnas[1]+m*35+d2;
      columnas[3]=columnas[2]+m*6+d2;
      columnas[4]=columnas[3]+m*6+d2;
      columnas[5]=columnas[4]+m*6+d2;
      columnas[6]=columnas[5]+m*4+d2;
      columnas[7]=columnas[6]+m*4+d2;
      columnas[8]=columnas[7]+m*4+d2;
      columnasCalculadas = true;
    }
  }
}
