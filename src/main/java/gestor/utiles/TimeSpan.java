/*
 * Holds a duration in whole seconds, truncated from the millisecond difference of two dates, and
 * formats it or compares it with a limit.
 */
package gestor.utiles;

import java.text.NumberFormat;
import java.util.Date;

public class TimeSpan  {
	private long segundos;
	
	public TimeSpan(Date inicio,Date Final){
		// Defino el timestamp a partir de dos fechas 
        this.segundos = (Final.getTime()-inicio.getTime())/1000;
	}

	public TimeSpan(long segundos) {
		this.segundos = segundos;
	}


	@Override
	public String toString() { 
		// For example, 3725 seconds gives 1 hour, a remainder of 125, 2 minutes and 5 seconds,
		// shown as "01:02:05".
		int horas = (int) (segundos / 3600);
		int resto = (int) (segundos % 3600);
		int minutos= (resto/60);
		int ssegundos = resto % 60;
	    
        NumberFormat nf = NumberFormat.getInstance();
        nf.setMinimumIntegerDigits(2);

        return nf.format(horas) + ":" + nf.format(minutos)+":"+nf.format(ssegundos);
	}

    public boolean mayor(long segPlazo) {
    	return (segundos > segPlazo);
    }
	
}
