/*
 * Shared time helpers: the current time as a Timestamp and three fixed display patterns, each of
 * which prints an empty string for horaNula.
 */
package gestor.utiles;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Fecha
{
	static SimpleDateFormat timeFormatHM=new SimpleDateFormat("HH:mm");
	static SimpleDateFormat timeFormatHMS=new SimpleDateFormat("HH:mm:ss");
	static SimpleDateFormat timeFormatDMA=new SimpleDateFormat("dd/MM/yyyy");

	/**
	 * Hora nula
	 */
	public static Timestamp horaNula=new Timestamp(0x00); 

	public static Timestamp ahora()
	{
		return new Timestamp(System.currentTimeMillis());
	}
	

    public static String formatoHoraHM(Date d)
    {
    	// getTime() below 1 covers the epoch value horaNula and any earlier instant, e.g. a
    	// Timestamp of 0 prints as "".
    	if(d.getTime()<1) return "";
    	return timeFormatHM.format(d);
    }
	
    public static String formatoHoraHMS(Date d)
    {
    	if(d.getTime()<1) return "";
    	return timeFormatHMS.format(d);
    }    
	
    public static String formatoHoraDMA(Date d)
    {
    	if(d.getTime()<1) return "";
    	return timeFormatDMA.format(d);
    }    
    
}
