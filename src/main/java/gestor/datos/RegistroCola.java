/*
 * Holds one queue's settings, filled from a pipe-separated line by leerRegistroCompleto.
 */
package gestor.datos;

import gestor.utiles.DatosException;
import gestor.utiles.Global;

public class RegistroCola
	{
	
	public int id;
	public String cola;
	public String descripcion;
	public int bonificacion;
	public int numero;
	public boolean activa;
	public boolean citaPrevia;
	public boolean cerrada;
	public String salaEspera;
	public boolean nifObligatorio;
	public boolean colaEspecial;
	public boolean actualizado = false;
	

	public RegistroCola()
		{
		}

	
	public boolean necesitaApellido()
		{
		return (false);
		}
	
	
	/**
	 * Needs at least sixteen fields, and positions 6, 9, 10 and 12 are not read. Flag fields are
	 * true only for the exact text "1". A short line or bad id is rethrown as DatosException.
	 */
	public void leerRegistroCompleto(String s) throws DatosException
		{
		String[] cs = Global.split(s, '|');
		
		try
			{
			id = Integer.parseInt(cs[0]);
			cola = cs[1];
			descripcion = cs[2];
			bonificacion = Global.nz(cs[3]);
			numero = Global.nz(cs[4]);
			activa = cs[5].equals("1");
			citaPrevia = cs[7].equals("1");
			cerrada = cs[8].equals("1");
			if (cs[11].equals("null"))
				salaEspera = " ";
			else
				salaEspera = cs[13];
			nifObligatorio = cs[14].equals("1");
			// A citaPrevia queue always requires a NIF, whatever field 14 says.
			if (citaPrevia)
				nifObligatorio = true;

			colaEspecial = cs[15].equals("1");
			}
		catch (Exception exc)
			{
			throw  new DatosException("Error en registro seriado: " + exc.getMessage());
			}
		}

	}
