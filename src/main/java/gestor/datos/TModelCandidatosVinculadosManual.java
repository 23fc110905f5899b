/*
 * Table model for one appointment and its linked appointments, held in its own TablaCandidatos.
 * Rows are added by id and kept in appointment-time order. corregirDatosVinculados rewrites the
 * group when a ticket is assigned, and borrarFila takes rows out. enviarCambiosAlServidor then
 * reports each remaining row and each row removed while in state X.
 */
package gestor.datos;

import gestor.utiles.Fecha;
import gestor.utiles.Global;

import java.util.ArrayList;

import javax.swing.JTable;

public class TModelCandidatosVinculadosManual extends TModelCandidatos {
    // esta tabla aloja por el momento información de una sola cita y sus vinculadas, pero podría ampliarse sin más para varias...
	ArrayList<RegistroCandidatos> sacados=new ArrayList<RegistroCandidatos>(3);

    public TModelCandidatosVinculadosManual(JTable grid){
        super(grid);
        tabla = new TablaCandidatos();
        ponerOrden(TablaCandidatos.ORDEN_HORACITA);
        grid.setModel(this);
        anchosColumna(0);
        grid.changeSelection(0, 0, false, false);
    }

    /**
     * The argument is read as a column index: 0 sorts by name, 2 by appointment time, 3 by linked
     * code and 4 by ticket, all ascending. Any other value leaves order and selection as they
     * were. ORDEN_HORACITA is 2, so passing it takes the time case, which selects the first row
     * whose appointment is after now.
     */
    private boolean ponerOrden(int columna){
         switch (columna){
            case 0:{
                tabla.ordena(tabla.obtenerComparador(TablaCandidatos.ORDEN_NOMBRE, true));
                grid.changeSelection(0, 0, false, false);
                break;
            }
            case 2: {
                tabla.ordena(tabla.obtenerComparador(TablaCandidatos.ORDEN_HORACITA, true));
                int r = tabla.buscarHora(Fecha.ahora());
                if (r >= 0) grid.changeSelection(r, 0, false, false);
                break;
            }
            case 3:{
                tabla.ordena(tabla.obtenerComparador(TablaCandidatos.ORDEN_VINCULADA, true));
                grid.changeSelection(0, 0, false, false);
                break;
            }
            case 4:{
                tabla.ordena(tabla.obtenerComparador(TablaCandidatos.ORDEN_TICKET, true));
                grid.changeSelection(0, 0, false, false);
                break;
            }
        }
        return true;
    }
    
    public void add(RegistroCandidatos r) {
    	// Duplicate ids are ignored, and each accepted record triggers a full re-sort by
    	// appointment time.
    	if (tabla.buscarPorId(r.id)==null) {
    		tabla.copiaRegistro(r);
    		ponerOrden(TablaCandidatos.ORDEN_HORACITA);
    	}
    }

	public void vaciar() {
		tabla.vaciar();
	}

        public int size() {
            return tabla.recordsCount();
        }
	
	public RegistroCandidatos HayPresentes() {
		// buscamos uno en estado P cualquiera
		try {
			for (int i=0;i<tabla.recordsCount();i++) {
				RegistroCandidatos r=tabla.getRegistroNum(i);
				if (r.estado.equalsIgnoreCase("P")) return r;
			}
		} catch (Exception e) {};
		return null;
	}

        public RegistroCandidatos primeroEnHora() {
            return tabla.primeroEnHora();
        }

	public void corregirDatosVinculados(String ticket,RegistroCandidatos origen) {
		// cuando asignamos ticket a una persona, corregimos los datos vinculados
		// y actualizamos su estado si procede
		int n=tabla.recordsCount();
		for (int i=0;i<n;i++) {
			RegistroCandidatos r=tabla.getRegistroNum(i);
			// Every row gets the group size, so with 3 rows citaMultiple becomes 3 on each. Only
			// origen's row gets the ticket and state P; the rest become X with a blank ticket.
			r.citaMultiple=n;
			r.horaPresente=origen.horaPresente;
			r.horaCalculada=origen.horaCalculada;
			r.citaVinculada=ticket;
			r.horaCalculada2=origen.horaCalculada2;
			if (r.id==origen.id) {
				r.numeroTicket=ticket;
                r.estado="P";
			} else {
				r.numeroTicket=" ";
                r.estado="X";
			}
		}
	}

	public void recargardatosVinculados(TablaCandidatos fuente) {
		// ajustamos la tabla de vinculados a los cambios de la lista de candidatos.
		// lo hacemos eliminando las entradas obsoletas y no añadiendo nuevas
		int[] ids=new int[tabla.recordsCount()];
		for(int i=0;i<ids.length;i++) ids[i]=tabla.getRegistroNum(i).id;
		tabla.vaciar();
		for (int i=0;i<ids.length;i++) {
			RegistroCandidatos r=fuente.buscarPorId(ids[i]);
			if (r!=null) tabla.copiaRegistro(r);
		}
	}

	public void enviarCambiosAlServidor() {
		for (int i=0;i<tabla.recordsCount();i++) {
			Global.main.comunicaCambioEstado(tabla.getRegistroNum(i));
		}
		for (RegistroCandidatos sacado:sacados) {
			Global.main.comunicaCambioEstado(sacado);
		}
	}


	public void borrarFila(int fila) {
		RegistroCandidatos reg=tabla.getRegistroNum(fila);
		// fila must be a valid row, or getRegistroNum returns null. Only an X row is reset and
		// remembered, but the row is removed in every case.
		if (reg.estado.equals("X")) {
			reg.estado=" ";
			reg.citaMultiple=1;
			sacados.add(reg);
		}
		tabla.eliminar(fila);
	}

	public boolean colaAceptable(String cola) {
		// An empty table accepts any queue; otherwise the queue must equal the first row's.
		if (tabla.recordsCount()==0) return true;
		return tabla.getRegistroNum(0).cola.equals(cola);
	}

}
