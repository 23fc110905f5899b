package gestor.datos;

import java.util.Date;

/**
 * Conjunto de candidatos PRESENTES para la cola
 * 
 */
public class TablaPresentes extends TablaCandidatos
{

	static TablaPresentes yo = null;

	public static TablaPresentes getTablaPresentes()
	{
		if (yo == null) yo = new TablaPresentes();
		return yo;
	}	
	

	protected TablaPresentes()
	{
		super();
	}

	
	/**
	 * Clears first, then keeps only records whose estado is "P".
	 */
	public void recargarTabla(TablaCandidatos t)
    {
    	// Se copian las entradas por referencia.
    	// El uso es de solo lectura. Si alguna vez se modifica habra que copiar cada registro
    	datosFiltrados.clear();
    	for(RegistroCandidatos r : t.datosTotal) 
    			{
    				if(r.estado.equals("P")) datosFiltrados.add(r);
    			}
    }	


	/**
	 * Latest "P" cita for the cola that is later than now, plus one minute, e.g. 10:30 gives
	 * 10:31. If there is none, the current time is returned.
	 */
	public Date ultimoPresente(String cola)
	{
		Date hora=new Date();
		long ultimaCita=0;
		for(RegistroCandidatos r : datosFiltrados)
		{
			if(r.cola.equals(cola) && r.horaCita.after(hora) && r.estado.equals("P") ) 
			{
				hora=r.horaCita;
				ultimaCita=hora.getTime();
			}
		}
		if(ultimaCita>0)
		{
			hora=new Date(ultimaCita+(1*60*1000)); //asignamos hora de marcador
		}
		return hora;
	}

     
}
