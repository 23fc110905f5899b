/*
 * Holds one candidate row as public fields, filled from a pipe-separated line by
 * leerRegistroCompleto and written back by toString in the same field order. The sort order is not
 * fixed: compareTo reads the orden setting of the TablaCandidatos given to the constructor, so
 * changing that setting changes how a list of these records sorts. cambiaEstado and forzarEstado
 * update estado, mesa and the calculated times together and then report the record through
 * Global.main.comunicaCambioEstado, so state changes made through them reach that listener while
 * direct field assignments do not.
 */
package gestor.datos;

import gestor.utiles.DatosException;
import gestor.utiles.Fecha;
import gestor.utiles.Global;

import java.sql.Timestamp;
import java.util.Date;

public class RegistroCandidatos implements Comparable<RegistroCandidatos>
	{
	
	public int id;
	public String nif;
	public String nombre;
	public Timestamp horaCita;
	public String estado;
	public Timestamp horaCalculada;
	public Timestamp horaAtendido;
	public Timestamp horaPresente;
	public Timestamp horaCalculada2;
	public String turno;
	public int citaMultiple;
	public String numeroTicket;
	public String cola;
	public String operador;
	public Timestamp horaFinalizado;
	public String codigoEstadistico;
	public String citaVinculada;
	public String codigoGestor;
	public String mesa;
	public String niu;
	public Date horaEstimada;
	
	/**
	 * Read on every compareTo call, so a record built with a null table throws
	 * NullPointerException as soon as it is compared.
	 */
	TablaCandidatos tabla;		// Es el manager YA instanciado.
	
	public RegistroCandidatos(TablaCandidatos tablaCandidatos)
		{
		tabla = tablaCandidatos;
		}

	public int compareTo(RegistroCandidatos r) 
		{
		
		// The ORDEN_ values of TablaCandidatos choose the key, and any other value makes all
		// records compare equal. A null key field throws NullPointerException.
		switch (tabla.orden)
			{
			case TablaCandidatos.ORDEN_NIF:
				return nif.compareTo(r.nif);
			case TablaCandidatos.ORDEN_NOMBRE:
				return nombre.compareTo(r.nombre);
			case TablaCandidatos.ORDEN_HORACITA:
				return horaCita.compareTo(r.horaCita);

			// Ties on horaCalculada fall back to horaPresente, so two records with the same
			// calculated time sort by their present time.
			case TablaCandidatos.ORDEN_HORACALCULADA:
				int v = horaCalculada.compareTo(r.horaCalculada);
				if (v == 0)
					return horaPresente.compareTo(r.horaPresente);
				else
					return v;

			case TablaCandidatos.ORDEN_TICKET:
				return numeroTicket.compareTo(r.numeroTicket);
			case TablaCandidatos.ORDEN_VINCULADA:
				return citaVinculada.compareTo(r.citaVinculada);
			}
		
		return 0;
		}
	
	
	public void leerRegistroCompleto(String s) throws DatosException
		{
		String[] cs = Global.split(s, '|');
		
		// cs[20] is read below, so a record needs 21 fields.
		if (cs.length < 21)
			throw  new DatosException("Error en registro seriado: pocos campos (" + cs.length + ")");
		
		// Any parse failure, such as a non-numeric id, is rethrown as DatosException carrying the
		// original message.
		try
			{
			id = Integer.parseInt(cs[0]);
			nif = cs[1];
			nombre = cs[2];
			horaCita = Global.nzt(cs[3]);
			estado = cs[4];
			horaCalculada = Global.nzt(cs[5]);
			horaAtendido = Global.nzt(cs[6]);
			horaPresente = Global.nzt(cs[7]);
			horaCalculada2 = Global.nzt(cs[8]);
			turno = cs[9];
			citaMultiple = Global.nz(cs[10]);
			numeroTicket = cs[11];
			cola = cs[12];
			operador = cs[13];
			horaFinalizado = Global.nzt(cs[14]);
			codigoEstadistico = cs[15];
			citaVinculada = cs[16];
			codigoGestor = cs[17];
			niu = cs[18];
			mesa = cs[19];
			horaEstimada = Global.nzt(cs[20]);
			}
		catch (Exception exc)
			{
			throw  new DatosException("Error en registro seriado: " + exc.getMessage());
			}
		}

	/**
	 * Writes twenty fields, id through mesa, each followed by '|'. A null Timestamp field stops
	 * the output at that field: the exception is printed and the text built so far is returned.
	 */
	public String toString()
		{
		StringBuilder buf = new StringBuilder();
		
		try
			{
			buf.append(String.valueOf(id)).append('|');
			buf.append(nif).append('|');
			buf.append(nombre).append('|');
			buf.append(horaCita.toString()).append('|');
			buf.append(estado).append('|');
			buf.append(horaCalculada.toString()).append('|');
			buf.append(horaAtendido.toString()).append('|');
			buf.append(horaPresente.toString()).append('|');
			buf.append(horaCalculada2.toString()).append('|');
			buf.append(turno).append('|');
			buf.append(String.valueOf(citaMultiple)).append('|');
			buf.append(numeroTicket).append('|');
			buf.append(cola).append('|');
			buf.append(operador).append('|');
			buf.append(horaFinalizado.toString()).append('|');
			buf.append(codigoEstadistico).append('|');
			buf.append(citaVinculada).append('|');
			buf.append(codigoGestor).append('|');
			buf.append(niu).append('|');
			buf.append(mesa).append('|');
			}
		catch (Exception exc)
			{
			exc.printStackTrace();
			}
	
		return buf.toString();
		}
	

	
	/**
	 * Estado " " resets the record: the ticket becomes a single space and the three calculated
	 * times become Fecha.horaNula. Any other estado stores the given times and sets horaCalculada2
	 * to the later of horaCalculada and now, e.g. a calculated 10:00 read at 10:05 gives 10:05.
	 */
	public void cambiaEstado(String estado, Timestamp horaPresente, Timestamp horaCalculada)
		{
			
		this.estado = estado;

		if (estado.equals(" "))
			{
			this.numeroTicket = " ";
			this.horaPresente  = Fecha.horaNula;
			this.horaCalculada  = Fecha.horaNula;
			this.horaCalculada2  = Fecha.horaNula;
			}
		else
			{
			this.horaPresente = horaPresente;
			this.horaCalculada = horaCalculada;
			
			
			if (horaCalculada.after(Fecha.ahora()))
				this.horaCalculada2 = horaCalculada;
			else
				this.horaCalculada2 = Fecha.ahora();
			
			
			}
		
		// Both " " and "P" clear mesa to a single space; other states keep it.
		if (estado.equals(" ") || estado.equals("P"))
			this.mesa = " ";
			
		
		// Notification comes last, so the listener sees the record with every field already
		// updated.
		Global.main.comunicaCambioEstado(this);
		}
	

	/**
	 * Works like the three-argument form, but stores numero in citaMultiple in both branches, and
	 * the " " reset sets numeroTicket to "" and citaVinculada to five spaces.
	 */
	public void cambiaEstado(String estado, Timestamp horaPresente, Timestamp horaCalculada, int numero)
		{
			
		this.estado = estado;


		if (estado.equals(" "))
			{
			this.numeroTicket = "";
			this.citaVinculada = "     ";
			this.horaPresente  = Fecha.horaNula;
			this.horaCalculada  = Fecha.horaNula;
			this.horaCalculada2  = Fecha.horaNula;
			this.citaMultiple = numero;
			}
		else
			{
			this.horaPresente = horaPresente;
			this.horaCalculada = horaCalculada;
			this.citaMultiple = numero;
			
			if (horaCalculada.after(Fecha.ahora()))
				this.horaCalculada2 = horaCalculada;
			else
				this.horaCalculada2 = Fecha.ahora();

			}
		
		
		if (estado.equals(" ") || estado.equals("P"))
			this.mesa = " ";
			
		
		Global.main.comunicaCambioEstado(this);
		}


	/**
	 * Leaves horaPresente and horaCalculada alone and only moves horaCalculada2 to the later of
	 * horaCalculada and now; mesa is always cleared. horaCalculada must not be null here.
	 */
	public void forzarEstado(String estado)
		{
		this.estado = estado;
		this.mesa = " ";
		
		if (horaCalculada.after(Fecha.ahora()))
			this.horaCalculada2 = horaCalculada;
		else
			this.horaCalculada2 = Fecha.ahora();
					
		
		Global.main.comunicaCambioEstado(this);
		}

	
	/**
	 * True only when the trimmed ticket has three or more characters, so " " or "12" count as no
	 * ticket and "A-1" counts.
	 */
	public boolean tieneTicket()
		{
		return (this.numeroTicket.trim().length() > 2);
		}

	
	/**
	 * Any estado that sorts before "A", such as " " or "", counts as empty; "P" does not.
	 */
	public boolean estadoVacio()
		{
		return (this.estado.compareTo("A") < 0);
		}
	
	public boolean esCitaPrevia()
		{
		return (niu.startsWith("·"));
		}

	public boolean esRenta()
		{
		return(false);
		}

	
	public String indicadorNotificaciones()
		{
		return ("-");	
		}
		

	}
