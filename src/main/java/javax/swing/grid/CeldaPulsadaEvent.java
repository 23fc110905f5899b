package javax.swing.grid;

import java.util.EventObject;

/**
 * Click on a cell or on a header of a JGrid: row, model or view column as the grid sends it, and
 * the extended modifiers of the mouse event.
 */
public class CeldaPulsadaEvent extends EventObject
{
  private final int fila, columna, modificadores;

  public CeldaPulsadaEvent(Object fuente,int fila,int columna,int modificadores) {
      super(fuente);
      this.fila = fila;
      this.columna = columna;
      this.modificadores = modificadores;
  }
  public int getFila() {return fila;}
  public int getColumna() {return columna;}
  public int getModificadores() {return modificadores;}
}
