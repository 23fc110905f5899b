package gestor.datos;

import gestor.Main;
import gestor.utiles.Fecha;
import gestor.utiles.Global;

import java.io.FileOutputStream;
import java.io.PrintStream;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.ListIterator;
import java.util.logging.Level;

/**
 * Tabla en Memoria con la lista de huecos (singleton)
 */
public class TablaHuecos
{

    protected ArrayList<RegistroHuecos> datos;
	protected int posActual;
	/**
	 * Created on the first call to getTablaHuecos and shared from then on.
	 */
	private static TablaHuecos yo = null; 
	public boolean cargada=false;
	
	HashMap<String,String> rangos;  //conversion de colas
	
	protected TablaHuecos()
	{
		datos=new ArrayList<RegistroHuecos>();
        rangos=new HashMap<String,String>();
	}

	public static TablaHuecos getTablaHuecos()
	{
		if (yo == null) yo = new TablaHuecos();
		return yo;
	}	
	
	/**
	 * Actualiza la tabla de rangos con la nueva informacion
	 * @param listarango tokens <cola>=<rango> separados por "|" 
	 */
	public void cargarRangoHuecos(String listarango)
	{
		// Previous mappings are dropped, so each call replaces the whole table rather than adding
		// to it.
		if(this.rangos==null) rangos=new HashMap<String,String>();
		this.rangos.clear();
        String[] lineas=Global.split(listarango,'|');
        for(String linea : lineas)
        {
        	String[] campos=Global.split(linea,'=');
        	// Tokens without exactly one '=' are skipped: "a=b=c" gives three fields, and "a="
        	// gives one because split drops a trailing empty field.
        	if(campos.length==2) rangos.put(campos[0],campos[1]);
        }
	}	
	
	
	/**
	* Busca si una cola tiene correspondencia en la tabla de rangos cargada.
	* @param cola clave a buscar
	* @return valor correspondiente o el mismo si no ha sido encontrado
	*/
	public String buscarRangoHuecos(String cola)
	{
		// An unmapped cola comes back unchanged, so callers can always compare records against the
		// result.
		if(rangos.containsKey(cola))
			return rangos.get(cola);
		return cola;		
	}

	public void vaciar()
	{
		datos.clear();
		this.cargada=false;
	}
	
	public void ordenar()
	{
		// Relies on RegistroHuecos ordering; incorporarCitas and finCarga call this after adding
		// records.
		Collections.sort(datos);
	}
	

	public int recordsCount()
	{
		return datos.size();
	}


	public RegistroHuecos getRegistroNum(int i)
	{
		return datos.get(i);	
	}

	

	public void copiaRegistro(RegistroHuecos nr)
	{
		datos.add(nr);
	}


	public void nuevoHueco(Timestamp hora,String cola,String turno)
	{
		RegistroHuecos r=new RegistroHuecos();	
		r.horaCita=hora;
		r.turno=turno;
		r.cola=cola;
		datos.add(r);
	}
	

	/**
	 * Matches on time only, across all colas; returns the first hit in list order, or null.
	 */
	public RegistroHuecos buscarPorHora(Timestamp hora)
	{
		int n=datos.size();
		if(n==0) return null;
		RegistroHuecos rb;
		for(int i=0;i<n;i++)
		{
			rb=datos.get(i);
			if(rb.horaCita.equals(hora))
				return rb;
		}
		return null;		
	}
	
	/**
	 * Eliminar una reserva de hueco de la tabla interna.
	 * Se busca la cola y la hora y se borran los primeros "cuantos" encontrados
	 * @param msg  <cola>|<hora>|<cuantos>
	 */
	public void eliminar(String msg)
	{
		
		String[] params=Global.split(msg,'|');
		try
		{
			String colaR=buscarRangoHuecos(params[0]);
			// Timestamp.valueOf needs "yyyy-mm-dd hh:mm:ss[.f]"; a bad or missing field throws
			// before anything is removed, and the exception is shown to the user.
			Timestamp hora=Timestamp.valueOf(params[1]);
			int cuantos=Integer.parseInt(params[2]);
			RegistroHuecos rb;
			ListIterator<RegistroHuecos> it=datos.listIterator();
			while(it.hasNext())
			{
				rb=it.next();
				if(rb.cola.equals(colaR) && rb.horaCita.equals(hora))
				{
					it.remove();
					// Only a positive count stops early: with cuantos 0 or negative the decrement
					// never reaches 0, so every matching record is removed.
					if(--cuantos==0) return;
				}
			}
		}
		catch(Exception exc)
		{
			Global.principal.msgBox("Excepción al eliminar registros de hueco:\n"+exc.getMessage());
		}
	}
	
	/**
	 * Eliminar todas las reservas de hueco de la lista interna
	 * para una cola y una hora.
	 * @param cola cola a buscar
	 * @param hora hora a buscar
	 */
	public void eliminarTodos(String cola,Timestamp hora)
	{
		try
		{
			String colaR=buscarRangoHuecos(cola);
			RegistroHuecos rb;
			ListIterator<RegistroHuecos> it=datos.listIterator();
			while(it.hasNext())
			{
				rb=it.next();
				if(rb.cola.equals(colaR) && rb.horaCita.equals(hora))
					it.remove();
			}
		}
		catch(Exception exc)
		{
			Global.principal.msgBox("Excepción al eliminar registros de hueco:\n"+exc.getMessage());
		}
	}



	/**
	 * Devuelve los registros de la tabla para una cola y a partir de una hora,
	 * ordenados, o null si no hay ninguno.
	 */
	public RegistroHuecos[] buscarDisponibles(String cola,Timestamp hora)
	{
		int n=datos.size();
		if(n==0) return null;

		String colaR=buscarRangoHuecos(cola);
		// Keyed by the record itself, so records that RegistroHuecos equality treats as equal are
		// returned once.
		HashMap<RegistroHuecos,RegistroHuecos> encontrados = new HashMap<RegistroHuecos,RegistroHuecos>();
		RegistroHuecos rb;
		for(int i=0;i<n;i++)
		{
				rb=datos.get(i);
				// Inclusive: a record exactly at hora counts as available.
				if(rb.cola.equals(colaR) && rb.horaCita.compareTo(hora)>=0)
				{
					encontrados.put(rb,rb);
				}
		}
		if(encontrados.size()>0)
		{
			RegistroHuecos[] regs=new RegistroHuecos[encontrados.size()];
			regs=encontrados.values().toArray(regs);
			// Needed because HashMap values come back in no particular order.
			Arrays.sort(regs);
			return regs;
		}
		return null;
	}
	
	/**
	 * Comprueba si la reserva para una hora y cola sigue libre.
	 */
	public boolean sigueDisponible(String cola,Timestamp hora)
	{
		cola=buscarRangoHuecos(cola);
		for(RegistroHuecos rh : datos)
		{
			if(rh.cola.equals(cola) && rh.horaCita.equals(hora))
				return true;
		}
		return false;
		
		
	}
	
	/**
	 * Añadir huecos
	 * El mapa está formado por bloques de 6 cifras: 4 con los minutos desde el inicio del dia
	 * y 2 con el número de huecos a añadir a esa hora
	 * @param cola
	 * @param turno
	 * @param mapa
	 */
	public void incorporarCitas(String cola,String turno,String mapa)
	{
        // Horario inicial del dia
        Calendar cal=new GregorianCalendar();
        cal.set(Calendar.HOUR_OF_DAY,0);
        cal.set(Calendar.MINUTE,0);
        cal.set(Calendar.SECOND,0);
        cal.set(Calendar.MILLISECOND,0);
        // Midnight of the current day in the default time zone; the map offsets are added to it.
        long inicioDia=cal.getTimeInMillis();

        // Each 6-character block is handled on its own, e.g. "054002" is 540 min = 32,400,000 ms,
        // so two records at 09:00. A bad or truncated block is logged and skipped; the other
        // blocks are still added.
        for(int i=0;i<mapa.length();i+=6)
        {
            String sm="",sn="";
            try
            {
                sm=mapa.substring(i,i+4);
                long delta=Long.parseLong(sm)*60*1000;
                Timestamp hora=new Timestamp(inicioDia+delta);
                sn=mapa.substring(i+4,i+6);
                int numero=Integer.parseInt(sn);
                for(int j=0;j<numero;j++)
                {
                    nuevoHueco(hora,cola,turno);
                }		        
            }
            catch(Exception ex)
            {
                Main.log.log(Level.SEVERE,"Error al incorporar Hueco: {0} {1}\n{2}",new Object[]{sm,sn,ex.getMessage()});
                ex.printStackTrace();
            }
        }

        ordenar();	
	}


	 /**
     * Añade un registro a partir de su representación en cadena.
     * @return el registro creado, o null si la cadena no es válida
     */
    public RegistroHuecos nuevoRegistro(String reg)
    {
    	// The record is added only if leerRegistroCompleto did not throw.
    	try
    	{
    		RegistroHuecos r=new RegistroHuecos();
    		r.leerRegistroCompleto(reg);
			datos.add(r);
    		return r;
    	}
		catch(Exception exc)
		{
			exc.printStackTrace();  //algo anómalo en la cadena leida
		}   		
    	return null;
	}
		
		
    /**
     * Marks the table as loaded and sorts once, after all nuevoRegistro calls.
     */
    public void finCarga()
    {
    	cargada=true;
        ordenar();
    }

    
    /**
     * Listado de Huecos en fichero
     */
	public void listarHuecos()
	{
		try 
		{
			// Opened in append mode, so each listing is added after the previous ones.
			PrintStream salida=new PrintStream(new FileOutputStream("ListadoHuecos.log", true));
			
			salida.println("Huecos a "+Fecha.ahora().toString());
			salida.println("--------------------------------------------");
			synchronized(datos)
			{
				for(RegistroHuecos rb : datos)
				{
					salida.println(rb.toString());
				}
			}
			salida.close();
		} 
		catch (Exception exc)
		{
			exc.printStackTrace(); 
		} 			
	}	
    

	public boolean todosFueraDeTurno(RegistroHuecos[] regs)
	{
                // Null or empty input gives false, not "all out of turn".
                if(regs==null || regs.length==0) return false;
                String turno=Global.main.getTurno();
		for(RegistroHuecos reg : regs)
		{
			if(reg.turno.equals(turno))
				return false;
		}
		return true;
	}		
	
	
}
