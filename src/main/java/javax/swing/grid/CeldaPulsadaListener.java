/*
 * Callback for a click on a JGrid cell, carrying a CeldaPulsadaEvent.
 */
package javax.swing.grid;

import java.util.EventListener;

public interface CeldaPulsadaListener extends EventListener
{
	public void celdaPulsada(CeldaPulsadaEvent evt);
}
