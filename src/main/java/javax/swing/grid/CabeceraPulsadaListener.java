/*
 * Callback for a click on a JGrid header, carrying a CeldaPulsadaEvent.
 */
package javax.swing.grid;

import java.util.EventListener;

public interface CabeceraPulsadaListener extends EventListener
{
	public void cabeceraPulsada(CeldaPulsadaEvent evt);
}
