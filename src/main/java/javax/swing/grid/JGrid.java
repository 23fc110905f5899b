/*
 * Extends JTable with a sorted row view, clickable header and "button" cells, and an incremental
 * key search. When the model is a SortTableModel, ordenar builds indice, an array of (model row,
 * sort value) pairs ordered by ComparadorOrdenacion. getValueAt reads view rows through that
 * array, and getSelectedRow maps the selection back to model rows. Mouse presses on the header or
 * on button columns record the pressed cell so the renderers draw it lowered. Releases clear that
 * state and notify listeners kept in listenerList. BuscadorIncremental binary-searches the same
 * indice array, so it needs an active sort.
 */
package javax.swing.grid;

import java.awt.Component;
import java.awt.Font;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.border.BevelBorder;
import javax.swing.border.Border;
import javax.swing.event.EventListenerList;
import javax.swing.table.DefaultTableCellRenderer;

public class JGrid extends JTable implements Serializable 
{
  /**
   * View column whose header is held down, or -1 when none; BotonCabeceraRenderer draws that
   * column with the pressed border.
   */
  private int cabeceraColumnaPulsada = -1;
  /**
   * View row and view column of the held button cell; a release resets only the row, which is
   * enough to stop the renderer matching.
   */
  private int celdaFilaPulsada = -1,celdaColumnaPulsada = -1;
  


  /**
   * Column indices set up as row buttons; processMouseEvent tests membership with model indices,
   * while ponColumnaFija uses the same number as a column-model position.
   */
  private ArrayList<Integer> columnasBotones;

  /**
   * One label is shared by every BotonFilaRenderer, so each button cell is painted by
   * reconfiguring it just before use.
   */
  private JLabel botonFila;
  private boolean cabeceraResaltada = false;
  private boolean cabeceraPulsable = false;
  /**
   * Position in the array is the view row and idx is the model row; it stays null until ordenar
   * first runs.
   */
  private IndObj[] indice;
  private int numFilasOrdenadas;
  /**
   * Model column of the current sort, -1 when unsorted; most sorted-view logic switches on this
   * value rather than on indice.
   */
  private int columnaIndice = -1;
  private boolean ordAsc = true;
  private ComparadorOrdenacion comparador = new ComparadorOrdenacion();
  private boolean iconoOrdenacion= true;
  private ImageIcon iconoAscendente,iconoDescendente;
  private BuscadorIncremental busIncr;
  /**
   * Model row saved by guardaPosicion, or -1 when nothing was selected.
   */
  private int indiceGuardado;
  public JGrid() {
      super();
      listenerList = new EventListenerList();
      columnasBotones = new ArrayList();
     // Both header flags are still false here, so nothing is installed yet; the setters call
     // preparaCabecera again when a flag changes.
     preparaCabecera();
     preparaBotonFila();
     iconoAscendente = new ImageIcon(getClass().getResource("/recursos/ascendente.png"));
     iconoDescendente = new ImageIcon(getClass().getResource("/recursos/descendente.png"));
     busIncr = new BuscadorIncremental();
  }
  void preparaCabecera() {
      if (cabeceraPulsable || cabeceraResaltada) tableHeader.setDefaultRenderer(new BotonCabeceraRenderer());
      if (cabeceraPulsable) tableHeader.addMouseListener(new HeaderMouseListener());
  }
  void preparaBotonFila() {
      botonFila = new JLabel();
      botonFila.setBackground(tableHeader.getBackground());
      
      Font fuente = botonFila.getFont();
      botonFila.setFont(fuente.deriveFont(Font.PLAIN));
      botonFila.setOpaque(true);
  }
  
  public JLabel etiquetaBoton() {
      return botonFila;
  }
  
  /**
   * Repeated calls for the same column are ignored; the renderer paints the column's values as
   * raised button labels.
   */
  public void ponColumnaFija(int columna) {
      if (columnasBotones.contains(columna)) return;
      columnasBotones.add(columna);
      columnModel.getColumn(columna).setCellRenderer(new BotonFilaRenderer());
  }
  public void quitaColumnaFija(int columna) {
      if (!columnasBotones.contains(columna)) return	;
      // Boxing selects remove(Object), so the value is removed rather than the element at that
      // list position.
      columnasBotones.remove(Integer.valueOf(columna));
      columnModel.getColumn(columna).setCellRenderer(new DefaultTableCellRenderer());

  }

  /**
   * A press in a button column stores the hit cell and repaints so it shows sunken. A release
   * clears it and fires celdaPulsada with the release point's view row and model column. super
   * always runs, so selection and other listeners still see every event.
   */
  protected void processMouseEvent(MouseEvent e) {
    int col = columnAtPoint(e.getPoint());
    int columna = convertColumnIndexToModel(col);
    
    if (columnasBotones.contains(columna)) {
        int fila = rowAtPoint(e.getPoint());
        switch (e.getID()) {
            case MouseEvent.MOUSE_PRESSED:
                celdaFilaPulsada = fila;
	            celdaColumnaPulsada = col;
	            repaint();
                break;
            case MouseEvent.MOUSE_RELEASED:
	            celdaFilaPulsada = -1;
                lanzaCeldaPulsada(e,fila,columna);
	            repaint();
                break;
        }
    }
    super.processMouseEvent(e);
  }

  /**
   * With cabeceraResaltada set, headers are raised and a pressed header has no border; otherwise
   * headers are etched and a pressed one is a lowered bevel.
   */
  class BotonCabeceraRenderer extends DefaultTableCellRenderer
  {
    Border bordeNormal, bordePresionado;
      public BotonCabeceraRenderer() {
      if (cabeceraResaltada) {
        bordeNormal = BorderFactory.createBevelBorder(BevelBorder.RAISED);
        bordePresionado = null;
      }
      else {
        bordeNormal = BorderFactory.createEtchedBorder();
        bordePresionado = BorderFactory.createBevelBorder(BevelBorder.LOWERED);
      }
    }

    public Component getTableCellRendererComponent(JTable table,
	Object value, boolean isSelected, boolean hasFocus, int row, int column) {
        if (column == cabeceraColumnaPulsada) setBorder(bordePresionado);
        else setBorder(bordeNormal);
        setHorizontalAlignment(SwingConstants.CENTER);
        setHorizontalTextPosition(SwingConstants.LEADING); 
        setValue(value);
        if (iconoOrdenacion) {
            // The arrow goes only on the header whose model column is the sort column, pointing by
            // ordAsc.
            if (convertColumnIndexToModel(column) == columnaIndice) {
               if (ordAsc) setIcon(iconoAscendente);
               else setIcon(iconoDescendente);
           }
           else setIcon(null);
        }
	return this;
      }
  }
  class BotonFilaRenderer extends DefaultTableCellRenderer
  {
      Border bordeNormal, bordePresionado;
      public BotonFilaRenderer() {
        bordeNormal = BorderFactory.createBevelBorder(BevelBorder.RAISED);
        bordePresionado = null;
    }
      public Component getTableCellRendererComponent(JTable table,
  	    Object value, boolean isSelected, boolean hasFocus, int row, int col) {
        // Both arguments are view indices, matching what processMouseEvent stored on press.
        if (row == celdaFilaPulsada && col == celdaColumnaPulsada) 
          botonFila.setBorder(bordePresionado);
        else botonFila.setBorder(bordeNormal);
        // Values in button columns must be Strings; anything else fails this cast.
        botonFila.setText((String) value);
	    return botonFila;
      }
  }
  class HeaderMouseListener extends MouseAdapter
  {
    /**
     * The release fires for the column recorded here even if the pointer has moved off it.
     */
    public void mousePressed(MouseEvent ev){
    	int col = tableHeader.columnAtPoint(ev.getPoint());
	cabeceraColumnaPulsada = col;
    	tableHeader.repaint();
    }
    public void mouseReleased(MouseEvent ev) {
    	// Ignores a release with no recorded press.
    	if (cabeceraColumnaPulsada == -1) return;
    	int sePulso = cabeceraColumnaPulsada;
    	cabeceraColumnaPulsada = -1;
    	lanzaCabeceraPulsada(ev,sePulso);
        tableHeader.repaint();	
    }
      
   }
  

    public boolean isCabeceraResaltada() {
        return cabeceraResaltada;
    }

    public void setCabeceraResaltada(boolean cabeceraResaltada) {
        if (this.cabeceraResaltada != cabeceraResaltada) {
            this.cabeceraResaltada = cabeceraResaltada;
            preparaCabecera();
        }
    }

    public boolean isCabeceraPulsable() {
        return cabeceraPulsable;
    }

    public void setCabeceraPulsable(boolean cabeceraPulsable) {
        if (cabeceraPulsable != this.cabeceraPulsable) {
            this.cabeceraPulsable = cabeceraPulsable;
            preparaCabecera();
        }
    }

  /**
   * Returns a model row when sorted. Example: indice idx values [2,0,1] and view row 1 selected
   * give model row 0.
   */
  public int getSelectedRow() {
      if (indice == null) return super.getSelectedRow();
      if (indice.length == 0) return -1;
      int fila = super.getSelectedRow();
      if (columnaIndice != -1 && fila != -1) return indice[fila].idx;
      else return fila;
  }
    public void addCabeceraPulsadaListener(CabeceraPulsadaListener listener) {
        listenerList.add(CabeceraPulsadaListener.class,listener);
    }   
    public void removeCabeceraPulsadaListener(CabeceraPulsadaListener listener) {
        listenerList.remove(CabeceraPulsadaListener.class,listener);
    }  
    public void lanzaCabeceraPulsada(MouseEvent ev,int columna) {
        // Header events always carry row 0 and the view column.
        CeldaPulsadaEvent evt = new CeldaPulsadaEvent(this,0,columna,ev.getModifiersEx());
        CabeceraPulsadaListener[] listeners = listenerList.getListeners(CabeceraPulsadaListener.class);
        for (int i = 0; i<listeners.length; i++) {
              listeners[i].cabeceraPulsada(evt);
         }
    }    
    public int busquedaIncremental(char c) {
        return busIncr.buscarIncremental(c);
    }
  
  public void addCeldaPulsadaListener(CeldaPulsadaListener listener) {
      listenerList.add(CeldaPulsadaListener.class,listener);
  }   
  public void removeCeldaPulsadaListener(CeldaPulsadaListener listener) {
      listenerList.remove(CeldaPulsadaListener.class,listener);
  } 
  
  public void lanzaCeldaPulsada(MouseEvent e,int fila,int columna) {
      CeldaPulsadaEvent evt = new CeldaPulsadaEvent(this,fila,columna,e.getModifiersEx());
      CeldaPulsadaListener[] listeners = listenerList.getListeners(CeldaPulsadaListener.class);
      for (int i = 0; i<listeners.length; i++) {
            listeners[i].celdaPulsada(evt);
       }
  }
  
 @Override 
  public Object getValueAt(int row,int column) {
     // The view column is converted to a model column. When sorted, a changed row count triggers a
     // re-sort before the view row is mapped through indice.
     int col = convertColumnIndexToModel(column);
     if (columnaIndice == -1) return getModel().getValueAt(row,col);
     if (indice.length != getModel().getRowCount()) ordenar();
     return getModel().getValueAt(indice[row].idx,col);
  }

    public boolean isIconoOrdenacion() {
        return iconoOrdenacion;
    }

    public void setIconoOrdenacion(boolean value) {
        iconoOrdenacion = value;
    }
    /**
     * indice is kept, but every caller tests columnaIndice first, so the view falls back to model
     * order.
     */
    public void quitarOrden() {columnaIndice = -1; ordAsc = true;}
    public boolean ordenAscendente() {return ordAsc;}
    
    public int columnaOrdenacionDatos() {return columnaIndice;}
  /**
   * Same column: flips direction only when invertir is true. New column: always starts ascending.
   * Only row 0's value is tested for Comparable; a column that fails it leaves the sort as it was.
   */
  public void ordenar(int columna,boolean invertir) {
    // Only a SortTableModel supplies sort values, so any other model leaves the sort unchanged.
    if (!(dataModel instanceof SortTableModel)) return;
    // Stored as a model index so the sort survives column reordering.
    columna = convertColumnIndexToModel(columna);
    Object primero = ((SortTableModel) dataModel).getSortValueAt(0,columna);
    if (!(primero instanceof Comparable)) return;
    if (columna == columnaIndice) {
    	if (invertir) ordAsc = !ordAsc;
    }
    else {
        ordAsc = true;
        columnaIndice = columna;
    }
    numFilasOrdenadas = dataModel.getRowCount();
    indice = new IndObj[numFilasOrdenadas];
    for (int i = 0; i<numFilasOrdenadas; i++) indice[i] = new IndObj(i,((SortTableModel) dataModel).getSortValueAt(i,columna));
    // Arrays.sort on objects is stable, so rows with equal values keep their model order.
    Arrays.sort(indice,comparador);
    }
  /**
   * Re-sorts on the current column and direction; it requires an active sort column and a
   * SortTableModel.
   */
  public void ordenar() {
  	numFilasOrdenadas = dataModel.getRowCount();
        indice = new IndObj[numFilasOrdenadas];
        for (int i = 0; i<numFilasOrdenadas; i++) indice[i] = new IndObj(i,((SortTableModel) dataModel).getSortValueAt(i,columnaIndice));
        Arrays.sort(indice,comparador);
  }
  /**
   * Returns true only when a row-count change forced a rebuild.
   */
  public boolean comprobarYOrdenar() {
    if (columnaIndice == -1) return false;
    if (indice.length != getModel().getRowCount()) {
      ordenar();
      return true;
    }
    else return false;
    }

   /**
    * Saves a model row through the getSelectedRow override, so it stays valid after re-sorting.
    */
   public void guardaPosicion() {indiceGuardado = getSelectedRow();}
   /**
    * Moves by view row; with no selection (-1) it selects row 0.
    */
   public void bajarUnaLinea() {
       int i = super.getSelectedRow();
       changeSelection(i + 1,0,false,false); 
    }
   public void recuperarPosicion() {
       if (indiceGuardado == -1) return; 
       // When sorted, a linear search finds the view row now holding the saved model row; if none
       // matches, the selection is left as is.
       if (columnaIndice >= 0) {
           for (int i = 0; i<indice.length; i++) if (indice[i].idx == indiceGuardado) {
               changeSelection(i,0,false,false);
               return;
           }
       }
       else changeSelection(indiceGuardado,0,false,false);
   }
   
  class ComparadorOrdenacion implements Comparator<IndObj>
  {
    public int compare(IndObj o1,IndObj o2) {
      // Raw Comparable casts mean sort values of mixed types in one column throw
      // ClassCastException. Descending order just swaps the operands.
      Comparable c1 = (Comparable) o1.valor;
      Comparable c2 = (Comparable) o2.valor;
        if (ordAsc) return c1.compareTo(c2);
        else return c2.compareTo(c1);
    }
  }
  class IndObj
  {
      IndObj(int fila,Object dato) {
          idx = fila;
          valor = dato;
      }
      int idx;
      Object valor;
  }
  public class BuscadorIncremental
  {
    /**
     * Keys typed within maxTiempo milliseconds of the previous one extend the same search key.
     */
    long tiempoTecla = 0,maxTiempo = 1500;
      StringBuffer claveAcumulada = new StringBuffer();
      
      public int buscarIncremental(char c) {
          long tiempoActual;
          if (columnaIndice == -1) return -1;
          // VK_ESCAPE and VK_BACK_SPACE equal the ESC and backspace characters, so either one
          // resets the key.
          if (c == KeyEvent.VK_ESCAPE || c == KeyEvent.VK_BACK_SPACE) {
              // delete clamps the end to the buffer length, removing up to the first 20
              // characters.
              claveAcumulada.delete(0,20);
              return -1;
          }
          try
          {
              tiempoActual = System.currentTimeMillis();
              if (tiempoActual - tiempoTecla > maxTiempo) claveAcumulada.delete(0,20);
              claveAcumulada.append(c);
              tiempoTecla = tiempoActual;
              // The upper-cased key is compared with sort values by the same comparator.
              // Non-String values make the cast fail, and the catch turns that into -1.
              IndObj claveBuscar = new IndObj(0,claveAcumulada.toString().toUpperCase());
              int pos = Arrays.binarySearch(indice,claveBuscar,comparador);
              // A miss returns -(insertion point)-1. Example: key "B" in ["A","C","D"] yields -2,
              // so pos 1 selects "C".
              if (pos < 0) pos = Math.abs(pos + 1);
              // Clamps past-the-end hits to the last row; in descending order it steps back one
              // row.
              if (pos >= indice.length) pos = indice.length - 1;
              else if (!ordAsc) if (pos > 0) pos = pos - 1;
              return pos;
          }
          catch (Exception e) {return -1;}
      }
  }
}
