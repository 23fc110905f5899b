package gestor.datos;

import gestor.utiles.DatosException;
import gestor.utiles.Fecha;
import gestor.utiles.Global;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;

/**
 * Tabla de citas para una sala. En su forma más sencilla, es una lista de registros de candidatos.
 * @see RegistroCandidatos
 *
 */
public class TablaCandidatos {
	public final static int ORDEN_NIF=0;
	public final static int ORDEN_NOMBRE=1;
	public final static int ORDEN_HORACITA=2;
	public final static int ORDEN_HORACALCULADA=3;
	public final static int ORDEN_TICKET=4;
	public final static int ORDEN_VINCULADA=5;
	
	/**
	 * datosFiltrados is what the views show and what most searches scan. datosTotal holds every
	 * record received. indice maps id to the same objects held in datosTotal.
	 */
	protected ArrayList<RegistroCandidatos> datosFiltrados;
	protected ArrayList<RegistroCandidatos> datosTotal;
	protected HashMap<Integer,RegistroCandidatos> indice; // guardaremos aqui los datos indexados por el id de la cita
	protected int orden=TablaCandidatos.ORDEN_HORACITA;
	private static TablaCandidatos yo=null;
	public boolean cargada=false; // Si esta tabla esta ya cargada con los registros recibidos
	
	/**
	 * Construimos la tabla vacía
	 */
	public TablaCandidatos() {
		datosFiltrados=new ArrayList<RegistroCandidatos>();
		datosTotal=new ArrayList<RegistroCandidatos>();
		indice=new HashMap<Integer,RegistroCandidatos>();
	}

	public static TablaCandidatos getTablaCandidatos() {
		if (yo==null) yo=new TablaCandidatos();
		return yo;
	}
	
	public void vaciar() {
		datosFiltrados.clear();
		datosTotal.clear();
		indice.clear();
	}
	
	/**
	 * Devuelve un clon con una copia de la lista filtrada o de la total como datos filtrados
	 */
	public TablaCandidatos clonar(boolean filtrado) {
		// Shallow copy: the clone shares the record objects. Its datosTotal and indice start
		// empty.
		TablaCandidatos clon=new TablaCandidatos();
    	if (filtrado) {
    		clon.datosFiltrados=(ArrayList<RegistroCandidatos>)this.datosFiltrados.clone();
    	} else {
     		clon.datosFiltrados=(ArrayList<RegistroCandidatos>)this.datosTotal.clone();
     	}
    	return clon;
	}
	
	/**
	 * Aplica el filtro actual al total para recrear la lista de datos filtrados que se ve desde el PC
	 */
	public void filtrarTabla() {		
		// Rebuilds in datosTotal order, so any earlier sort of the filtered list is lost.
		datosFiltrados.clear();
		for(RegistroCandidatos rc:datosTotal) {
			if (filtrarRegistro(rc)) datosFiltrados.add(rc);
		}
	}
	
	public void cambiaTurno() {
		filtrarTabla();
	}
	
	/**
	 * Devuelve si un registro pasa o no por el filtro actual.
	 */
	public boolean filtrarRegistro(RegistroCandidatos rc) {
		// The checks apply in turn: finished states "S"/"F", prior-appointment view, visible shift
		// (" " means every shift), then the renta view. A record must pass all of them.
		if (Global.main.filtrarTerminados && 
				(rc.estado.equals("S") || rc.estado.equals("F"))) return false;
		if (Global.main.vistaCitaPrevia && ! rc.esCitaPrevia()) return false;
		String turno=Global.main.getTurnoVisible();
		boolean enTurno = (turno.equals(" ") || rc.turno.equals(turno));
		if (!enTurno) return false;
		
		if (! Global.main.vistaRenta || rc.esRenta() ) 
			return true;
		else
			return false;
	}
	
	/**
	 * Eliminamos el registro indicado de la tabla. NOTA: el registro NO se toca, solo se elimina de la tabla. esto nos permite "eliminar" y reponer en el acto sin pasos intermedios.
	 */
	public RegistroCandidatos eliminar(int n) {
		// Removes by position in the filtered list only. datosTotal and indice keep the record.
		return datosFiltrados.remove(n);
	}
	
	/**
	 * Establece el número de elementos prefijado para esta tabla: muy útil para las de citas
	 */
	public void setNumElementos(int numero) {
		datosTotal.ensureCapacity(numero);
		datosFiltrados.ensureCapacity(numero);	
	}

        /**
         * @return el número de registros que tenemos cargados
         */
	public int recordsCount() {
		return datosFiltrados.size();
	}

	public void ordena(Comparator<RegistroCandidatos> comparador) {
		Collections.sort(datosFiltrados, comparador);
	}
	
	/**
	 * Añadimos un registro nuevo recibido desde el servidor
	 * creando un objeto de tipo RegistroCandidatos.
	 * @param reg string con los datos del registro.
	 * @return el registro creado o actualizado, o null si hay error en los datos
	 * @see RegistroCandidatos.
	 */
	public RegistroCandidatos nuevoRegistro(String reg) {
		try {
			// Parsing into a temporary object first gives the id. An existing record is then
			// re-read in place, so references held elsewhere see the new data.
			RegistroCandidatos r=new RegistroCandidatos(this);
			r.leerRegistroCompleto(reg);
			// buscamos primero si ya existíamos
			if (indice.containsKey(r.id)) {
				r=indice.get(r.id);
				r.leerRegistroCompleto(reg);
			} else {
				// no existe: lo creamos en el global
				datosTotal.add(r);
				indice.put(r.id,r);
			}
			// A record that passes the filter is replaced in place or appended at the end. So the
			// list may no longer be in sorted order.
			boolean pasaFiltro=filtrarRegistro(r);
			// ahora ponemos el registro en el filtrado.
			if (pasaFiltro) sustituirEnFiltrados(r);
			else eliminarDeFiltrados(r);
			return r;
		} catch (DatosException exc) {
			exc.printStackTrace();
		}
		
		return null;
	}

	/**
	 * Modificamos un registro ya existente cuando recibimos
	 * datos nuevos desde el servidor.
	 * @param reg string con los datos del registro.
	 * @see RegistroCandidatos.
	 */
	public void modificaRegistro(String reg) {
		try {
			RegistroCandidatos r=new RegistroCandidatos(this);
			r.leerRegistroCompleto(reg);
			// Records whose id is unknown are silently ignored, because the DatosException is
			// swallowed below.
			if (indice.containsKey(r.id)) {
				r=indice.get(r.id);
				r.leerRegistroCompleto(reg);
			} else throw new DatosException("HemosRecibidoUnRegistroQueNoExiste!!!");
			boolean pasaFiltro=filtrarRegistro(r);
			// ahora ponemos el registro en el filtrado.
			if (pasaFiltro) sustituirEnFiltrados(r);
			else eliminarDeFiltrados(r);
		} catch (DatosException exc) {}
	}
	
	/**
	 * Añade (copia) un registro nuevo a la tabla.
	 */
	public void copiaRegistro(RegistroCandidatos nr) {
		// Adds to the filtered list only, with no index entry. buscarPorId still finds it, but
		// nuevoRegistro will not.
		datosFiltrados.add(nr);
	}
	
        /**
         * @param n número de registro
         * @return el registro que ocupa esa posición, o null
         */
	public RegistroCandidatos getRegistroNum(int n) {
		if (n>=0 && n<datosFiltrados.size()) return datosFiltrados.get(n);
		else return null;
	}

        /**
         * @param id
         * @return el registro con código id
         */
	public RegistroCandidatos buscarPorId(int id) {
		for (RegistroCandidatos rb:datosFiltrados) {
			if (rb.id==id) return rb;
		}
		return null;
	}
        
        /**
         * Busca un registro por su ID en la lista total, en vez de en la de elementos filtrados...
		* @param id de la cita a buscar
		* @return la posición en la lista
		* @see buscarPorId
		*/
	public int buscarPorIdEnTotal(int id) {
		for (int i=0;i<datosTotal.size();i++) {
			RegistroCandidatos rb=datosTotal.get(i);
			if (rb.id==id) return i;
		}
		return -1;
	}

	/**
	 * Se busca el elemento r en la lista de elementos filtrados, y si está lo eliminamos
	 * @param r el elemento a borrar de la lista
	 * @return true si lo habíamos encontrado ( y borrado), false en caso contrario
	 */
	public boolean eliminarDeFiltrados(RegistroCandidatos r) {
		for (int i=0;i<datosFiltrados.size();i++) {
			if (datosFiltrados.get(i).id == r.id) {
				datosFiltrados.remove(i);
				return true;
			}
		}
		return false;
	}

	/**
	 * Se busca el elemento r en la lista de elementos filtrados, y se sustituye si se encuentra. En caso contrario, se pone al final...
	 * O sea, una vez sustituido, el orden que haya es point less...
	 * @param r el elemento a sustituir de la lista
	 */
	public void sustituirEnFiltrados(RegistroCandidatos r) {
		int n=datosFiltrados.size();
		for (int i=0;i<n;i++) {
			if (datosFiltrados.get(i).id == r.id) {
				datosFiltrados.set(i,r);
				return;
			}
		}
		// no lo hemos encontrado: ponlo al final...
		datosFiltrados.add(r);
	}

	/**
	 * Busca por el NIF del candidato: busca la primera cita que concuerde por los primeros caracteres...
	 * @param nif la cadena a buscar en el NIF.
	 * @return el registro buscado, o null en caso de que no exista en la tabla
	 */
	public RegistroCandidatos buscarPorNif(String nif) {
		for (RegistroCandidatos rb:datosFiltrados) {
			// Prefix match: the first record whose NIF starts with the given text wins.
			if (rb.nif.startsWith(nif)) return rb;
		}
		return null;
	}

	public RegistroCandidatos buscarPorNifPresente(String nif) {
		int n=datosFiltrados.size();
        for (int i=0;i<n;i++) {
        	RegistroCandidatos rb=datosFiltrados.get(i);
        	if (rb.nif.equals(nif)) {
        		if (rb.estado.equals("P")) return rb;
        	}
        }
        return null;
	}

	/**
	 * Busca en la lista total un registro dado su NIF y su cola, con estado vacío o "D"
	 * @param nif el NIF de la cita a buscar
	 * @param cola la cola en la que se cita
	 * @return el registro, o null si no se encuentra.
	 */
	public RegistroCandidatos buscarPorNifyCola(String nif,String cola) {
		// Scans datosTotal, so records hidden by the current filter are found too.
		for (RegistroCandidatos rb:datosTotal) {
			if (rb.nif.equals(nif) && rb.cola.equals(cola)) {
				if (rb.estadoVacio() || rb.estado.equals("D")) return rb;
			}
		}		
		return null;
	}
	
	/**
	 * Buscamos un registro por NIF exacto, y en caso de encontrarlo, nos devolvemos su nombre.
 	 * @param nif el NIF a buscar
	 * @return el nombre de la primera cita que corresponda al NIF, o "" si no existe
	 */
	public String buscarNombrePorNif(String nif) {
		int n=datosFiltrados.size();
        for (int i=0;i<n;i++) {
        	RegistroCandidatos rb=datosFiltrados.get(i);
        	if (rb.nif.equals(nif)) return rb.nombre;
        }
        return "";
	}

	/**
	 * Buscamos el primer registro cuya hora de cita es posterior a la indicada
	 * @return la posición en la tabla de este registro o -1 si no encontrado
	 */
	public int buscarHora(Timestamp h) {
		int n=datosFiltrados.size();
        for (int i=0;i<n;i++) {
        	RegistroCandidatos r=datosFiltrados.get(i);
        	// Strictly later than h. This is only "the next appointment" when the list is sorted
        	// by appointment time.
        	if (r.horaCita.compareTo(h)>0) return i;
        }
        return -1;
	}

	public void cargaEstimacion(String msj) {
		// formato "id|hora"
		String[] dat=Global.split(msj,'|');
		try {
			// Ids that are unknown or not numeric leave everything unchanged.
			RegistroCandidatos r=indice.get(Integer.valueOf(dat[0]));
			if (r!=null) r.horaEstimada=Global.nzt(dat[1]);
		} catch (NumberFormatException e) {}
	}

	public void igualarMesaYCola(RegistroCandidatos reg) {
		// Busca las citas que tengan el mismo código de cita vinculada y multiple, y les iguala la cola y la mesa:
		// se utiliza por ejemplo cuando se cita a una persona, y el evento posterior de cambio de cola y/o mesa
		// (que me hayan citado en la cola x y en la mesa n no indica que vaya a ser así definitivamente)
		if (reg.citaMultiple>1) {
			int n=datosFiltrados.size();
			for (int i=0;i<n;i++) {
				RegistroCandidatos r=datosFiltrados.get(i);
				if (r.citaVinculada.equals(reg.citaVinculada) && r.citaMultiple>1) {
					r.cola=reg.cola;
					r.operador=reg.operador;
				}
			}
		}
	}
	
	public void exportarNotificacionesAExcel(String path) {
	    try {
	        // Overwrites the file. Output is tab-separated, one line per record whose notification
	        // indicator is neither null nor "-". An I/O error is shown to the user.
	        PrintStream salida=new PrintStream(new FileOutputStream(path,false));
	        salida.println("NIF\tNombre\tNotificaciones");
	        for (RegistroCandidatos reg:datosFiltrados) {
	        	String noti=reg.indicadorNotificaciones();
	        	if (noti!=null && !noti.equals("-")) {
	        		StringBuilder sb=new StringBuilder(reg.nif);
	        		sb.append('\t').append(reg.nombre);
	        		sb.append('\t').append(reg.indicadorNotificaciones());
	        		salida.println(sb.toString());
	        	}
        	}
  	        salida.close();
	    } catch (IOException e) {
	        Global.principal.msgBox("Error al exportar las notificaciones:\n"+e.getMessage());
	    }
	}

	public void cambiaEstadoVinculados(String codigoCita, String nuevoEstado, Timestamp horaPresente,Timestamp horaCalculada) {
		// Rutina para uso interno del programa: si alguien cambia el estado a una cita que corresponda a un grupo de citas vinculadas
		// todos los hermanos del grupo cambiarán su estado también, para que nos sea más fácil luego encontrarlos.
		// Se excluyen las citas en estado "P".
		for (RegistroCandidatos r:datosFiltrados) {
			// Skips records already in "P" and single appointments.
			if (r.citaVinculada.equals(codigoCita) && !r.estado.equals("P") && r.citaMultiple>1) {
				r.cambiaEstado(nuevoEstado,horaPresente,horaCalculada);
			}
		}		
	}

	/**
	 * Nos dice cuantos hay vinculados con la misma CódigoDeCita en esta tabla
	 * @param codigoCita por el que estamos preguntando
	 * @return el número de registros con este código de cita
	 */
	public int contarVinculados(String codigoCita) {
		int result=0;
		for (RegistroCandidatos r:datosFiltrados) {
			if (r.citaVinculada.equals(codigoCita) && r.citaMultiple>1) result++;
		}
		return result;
	}

	/**
	 * Nos dice cuantos hay NIF distintos en nuestra tabla
	 * @return el número de NIF distintos
	 */
	public int nifDistintos() {
		HashSet<String> norepes=new HashSet<String>();
		for (RegistroCandidatos r:datosFiltrados) {
			if (! norepes.contains(r.nif)) norepes.add(r.nif);
		}
		return norepes.size();
	}
	
	/**
	 * Nos dice el texto asociado a los vinculados con la citavinculada. Usaremos el codigo para ver asimismo los demás datos
	 * @param codigoCita por el que estamos preguntando
	 * @param copia los registros que veamos se copian a la tabla copia, que se pasa como parámetro
	 * @return una línea con NIF y nombre por cada registro con este código de cita
	 */
	public String getListaVinculados(String codigoCita,TablaCandidatos copia) {
		String cad="";
		for (RegistroCandidatos r:datosFiltrados) {
			if (r.citaVinculada.equals(codigoCita) && r.citaMultiple>1) {
				cad+=r.nif+"  "+r.nombre+"\n";
				if (copia!=null) copia.copiaRegistro(r);
			}
		}
		if (copia!=null) copia.ordena(copia.obtenerComparador(TablaCandidatos.ORDEN_HORACITA, true));
		return cad;
	}

	public void quitarEstadoVinculados(String codigoCita) {
		for (RegistroCandidatos r:datosFiltrados) {
			// Unlike the other group methods, this does not check citaMultiple. Each matching
			// record is made single and reported to the server.
			if (r.citaVinculada.equals(codigoCita)) {
				r.citaMultiple=1;
				r.citaVinculada="     ";
				Global.main.comunicaCambioEstado(r);
			}
		}		
	}

	public void igualarHoraCalculada(Timestamp horaCalculada) {
		for (RegistroCandidatos reg:datosFiltrados) {
			reg.horaCalculada=horaCalculada;
		}
	}
	
	/**
	 * Devuelve el primer registro cuya hora de cita está en plazo, calculándole su hora, o null
	 */
	public RegistroCandidatos primeroEnHora() {
	    try {
	    	// One instant is used for the whole scan. The first record whose check returns below 3
	    	// gets its horaCalculada overwritten and is returned.
	    	long ahoraMismo=System.currentTimeMillis();
	        for (RegistroCandidatos reg:datosFiltrados) {
	            int r=Global.compruebaHoraCalculada(ahoraMismo,reg.horaCita.getTime());
	            if (r<3) {
	            	reg.horaCalculada=Global.calcularHora(r,reg.horaCita, ahoraMismo);
	            	return reg;
	            }
	        }
	    } catch (Exception e) {
	        return null;
	    }
	    return null;
	}
	
	/*********************** Objetos comparadores para cada orden en especial **********************/
	public Comparator<RegistroCandidatos> obtenerComparador(int orden, boolean asc) {
		Comparator<RegistroCandidatos> comparador=null;
		switch(orden) {
		  case ORDEN_NIF:
			  comparador=new ComparadorNif(asc);
			  break;
		  case ORDEN_NOMBRE:
			  comparador=new ComparadorNombre(asc);
			  break;
		  case ORDEN_TICKET:
			  comparador=new ComparadorTicket(asc);
			  break;
		  case ORDEN_VINCULADA:
			  comparador=new ComparadorVinculada(asc);
			  break;
		  case ORDEN_HORACALCULADA:
			  comparador=new ComparadorHoraCalculada(asc);
			  break;
		  // ORDEN_HORACITA and any unknown value fall here and sort by appointment time.
		  default:
			  comparador=new ComparadorHoraCita(asc);
		  	
		}
		return comparador; 
	}

	public class ComparadorNif implements Comparator<RegistroCandidatos> {
		boolean asc;
		public ComparadorNif(boolean asc) {
			this.asc=asc;
		}
		public int compare(RegistroCandidatos r1, RegistroCandidatos r2) {
		    if (asc) return r1.nif.compareTo(r2.nif);
		    else return r2.nif.compareTo(r1.nif);
		}		
	}

	public class ComparadorNombre implements Comparator<RegistroCandidatos> {
		boolean asc;
		public ComparadorNombre(boolean asc) {
			this.asc=asc;
		}
		public int compare(RegistroCandidatos r1, RegistroCandidatos r2) {
		    if (asc) return r1.nombre.compareTo(r2.nombre);
		    else return r2.nombre.compareTo(r1.nombre);
		}		
	}

	public class ComparadorVinculada implements Comparator<RegistroCandidatos> {
		boolean asc;
		public ComparadorVinculada(boolean asc) {
			this.asc=asc;
		}
		public int compare(RegistroCandidatos r1, RegistroCandidatos r2) {
		    if (asc) return r1.citaVinculada.compareTo(r2.citaVinculada);
		    else return r2.citaVinculada.compareTo(r1.citaVinculada);
		}		
	}

	public class ComparadorTicket implements Comparator<RegistroCandidatos> {
		boolean asc;
		public ComparadorTicket(boolean asc) {
			this.asc=asc;
		}
		public int compare(RegistroCandidatos r1, RegistroCandidatos r2) {
		    if (asc) return r1.numeroTicket.compareTo(r2.numeroTicket);
		    else return r2.numeroTicket.compareTo(r1.numeroTicket);
		}		
	}

	public class ComparadorHoraCita implements Comparator<RegistroCandidatos> {
		boolean asc;
		public ComparadorHoraCita(boolean asc) {
			this.asc=asc;
		}
		Timestamp hora(RegistroCandidatos r) {
			return r.horaCita;
		}
		public int compare(RegistroCandidatos r1, RegistroCandidatos r2) {
				Timestamp t1=Fecha.horaNula,t2=Fecha.horaNula;
			    if (asc) {
			    	t1=hora(r1);
			    	t2=hora(r2);
			    } else {
			    	t1=hora(r2);
			    	t2=hora(r1);
			    }
		    
		    // Null times are treated as Fecha.horaNula so compareTo never gets null.
		    if (t1==null) t1=Fecha.horaNula;
		    if (t2==null) t2=Fecha.horaNula;
		    int v=t1.compareTo(t2);
		    // Ties are broken by horaPresente, always ascending whatever asc says.
		    if (v==0) {
		    	t1=r1.horaPresente;
		    	t2=r2.horaPresente;
		    	if (t1==null) t1=Fecha.horaNula;
		    	if (t2==null) t2=Fecha.horaNula;
		    	return t1.compareTo(t2);
		    } else return v;
		}		
	}

	/** ComparadorHoraCita's order on horaCalculada instead of horaCita. */
	public class ComparadorHoraCalculada extends ComparadorHoraCita {
		public ComparadorHoraCalculada(boolean asc) {
			super(asc);
		}
		Timestamp hora(RegistroCandidatos r) {
			return r.horaCalculada;
		}
	}

}
