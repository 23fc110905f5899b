/*
 * Holds an id, horaCita, cola and turno read from a pipe-separated line. Ordering, equals and
 * hashCode all key on cola plus horaCita, so two records with the same cola and time count as one
 * in sets and maps.
 */
package gestor.datos;

import gestor.utiles.Fecha;
import gestor.utiles.Global;

import java.sql.Timestamp;

public class RegistroHuecos implements Comparable<RegistroHuecos>
	{
	public int id;
	public Timestamp horaCita;
	public String cola;
	public String turno;
	
	
	/**
	 * Returns Fecha.horaNula for null or for text that Timestamp.valueOf rejects, so this method
	 * never returns null.
	 */
	Timestamp nzt(String s)
		{
		if (s == null)
			return (Fecha.horaNula);

		try
			{
			return (Timestamp.valueOf(s));
			}
		catch (Exception exc)
			{
			return (Fecha.horaNula);
			}
		}

	
	/**
	 * Fewer than four fields throws. A non-numeric id is silently ignored, and because id is
	 * parsed first, all four fields then keep their previous values.
	 */
	public void leerRegistroCompleto(String s) throws Exception
		{
		String[] cs = Global.split(s, '|');
		
		if (cs.length < 4)
			throw  new Exception("Error en registro seriado: pocos campos " + "(" + cs.length + ")");
		
		try
			{
			id = Integer.parseInt(cs[0]);
			horaCita = nzt(cs[1]);
			cola = cs[2];
			turno = cs[3];
			}
		catch (Exception exc)
			{
			}
		}

	
	public String toString()
		{
		StringBuilder buf = new StringBuilder();
		try
			{
			buf.append(String.valueOf(id)).append('|');
			buf.append(horaCita.toString()).append('|');
			buf.append(cola).append('|');
			buf.append(turno);
			}
		catch (Exception exc)
			{
			exc.printStackTrace();
			}
		
		return buf.toString();
		}
	
	
	
	/**
	 * Orders by cola, then by horaCita within the same cola.
	 */
	public int compareTo(RegistroHuecos r) 
		{
		if (r.cola.equals(this.cola))
			return(this.horaCita.compareTo(r.horaCita));
		else
			return(this.cola.compareTo(r.cola));
		}
	
	
	public boolean equals(Object obj)
		{ 
		RegistroHuecos r = (RegistroHuecos)obj;
		if(r.cola.equals(this.cola) && r.horaCita.equals(this.horaCita))
			return true;
		else
			return false;
		}
	
	@Override
	public int hashCode()
		{
		String s = cola + "-" + horaCita;
		return(s.hashCode());
		}
	}
