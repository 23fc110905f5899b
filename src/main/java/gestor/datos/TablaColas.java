/*
 * Singleton list of queues, keeping only those whose waiting room is in the configured
 * comma-separated room list, where a first entry of Vacio admits every room. A refresh cycle marks
 * all entries not updated, passes each received queue to nuevoRegistro, then calls
 * borrarNoActualizados to drop the entries that were not received. misColas records every accepted
 * queue name, and vaciar does not clear it, so contieneCola can still answer true afterwards.
 */
package gestor.datos;

import gestor.utiles.DatosException;
import gestor.utiles.Global;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;

public class TablaColas implements Iterable<RegistroCola> {
    protected ArrayList<RegistroCola> datos;
    protected int posActual;
    private static TablaColas yo=null;
    private boolean _completa=false;
    /**
     * Read once when the singleton is built, so the configuration must be loaded before the first
     * getTablaColas call.
     */
    private final String[] salasValidas=Global.main.conf.SalasValidas.split(",");
    private final Hashtable misColas;

    protected TablaColas() {
        datos=new ArrayList<RegistroCola>();
        misColas=new Hashtable();
    }
    public boolean completa() {
    	return _completa;
    }
    public boolean contieneSala(String sala) {
    	if (salasValidas[0].equalsIgnoreCase("Vacio")) return true;
    	int n=salasValidas.length;
    	for (int i=0;i<n;i++) {
    		if (salasValidas[i].equalsIgnoreCase(sala)) return true;
    	}
    	return false;
    }
    public boolean contieneCola(String cola) {
    	// Exact, case-sensitive match, unlike buscar and posCola, which ignore case.
    	return misColas.containsKey(cola);
    }
    public static TablaColas getTablaColas() {
    	if (yo==null) yo=new TablaColas();
    	return yo;
    }
    public void vaciar() {
    	datos.clear();
    }
    public int recordsCount() {
    	return datos.size();
    }
    public Iterator<RegistroCola> iterator() { return datos.iterator(); }
    public void marcarTodosNoActualizados() {
    	for (RegistroCola r:datos) r.actualizado=false;
    }
    // devuelve el registro que se ha creado en la tabla
    public RegistroCola nuevoRegistro(String reg) {
    	try {
    		RegistroCola r=new RegistroCola();
    		r.leerRegistroCompleto(reg);
    		if (!contieneSala(r.salaEspera)) return null;
    		misColas.put(r.cola,r.cola);

    		int pos=posCola(r.cola);
    		// Matched by queue name ignoring case. The old object and its flag are discarded, and
    		// the new one is marked updated.
    		if (pos>-1) datos.set(pos,r);
    		else datos.add(r);
    		r.actualizado=true;
    		return r;
    	} catch (DatosException e) {
    		return null;
    	}
    }
    public void borrarNoActualizados() {
		// Removal waits until the scan ends, since removing inside the for-each over datos would
		// throw ConcurrentModificationException.
		ArrayList<RegistroCola> borrables=new ArrayList<RegistroCola>();
    	for (RegistroCola r:datos) {
    		if (! r.actualizado) borrables.add(r);
    	}
    	for (RegistroCola r:borrables) {
    		datos.remove(r);
    	}
    }
    public void estaCompleta() {
    	// Set once; nothing in this class resets it.
    	_completa=true;
    }
    public void modificaRegistro(String reg) {
    	try {
    		RegistroCola r=new RegistroCola();
    		r.leerRegistroCompleto(reg);
    		if (!contieneSala(r.salaEspera)) return;
    		// The name is recorded even when no entry has this id.
    		misColas.put(r.cola,r.cola);
    		// Matched by id, not by queue name. Unknown ids are dropped. The replacement counts as
    		// updated, so a refresh cycle keeps it.
    		for (int i=0;i<datos.size();i++) {
    			RegistroCola rb=datos.get(i);
    			if (rb.id==r.id) {
    				r.actualizado=true;
    				datos.set(i,r);
    				return;
    			}
    		}
    	} catch (DatosException e) {}
    }
    public RegistroCola buscar(String cola) {
    	for (RegistroCola rb:datos) {
    		if (rb.cola.equalsIgnoreCase(cola)) return rb;
    	}
    	return null;
    }
    private int posCola(String cola) {
    	int n=datos.size();
    	for (int i=0;i<n;i++) {
    		RegistroCola rb=datos.get(i);
    		if (rb.cola.equalsIgnoreCase(cola)) return i;
    	}
    	return -1;
    }

}
