package gestor.utiles;

import gestor.Configuracion;
import gestor.FormPrincipal;
import gestor.Main;

import java.awt.Toolkit;
import java.io.File;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.HashMap;

/**
 * Clase con funciones y variables de utilidad global
 * 
 */

public class Global
{

    /**
     * Estado del operador: NOCONECTADO
     */
    public static final String NOCONECTADO="0";    

    /**
     * Estado del operador: CONECTADO
     */
    public static final String CONECTADO="1";        
    
    /**
     * Estado del operador: DISPONIBLE
     */
    public static final String LIBRE="2";
    
    /**
     * Estado del operador: EN TRANSITO
     */
    public static final String ENTRANSITO="3";
    
    /**
     * Estado del operador:  OCUPADO
     */
    public static final String OCUPADO="4";    
    
    /**
     * Estado del operador:  DESCANSO
     */
    public static final String DESCANSO="5";    
    
    
    /**
     * Link global al programa principal
     */
    public static Main main;
    
    /**
     * Link global a la ventana de la aplicacion
     */
    public static FormPrincipal principal;

    // Datos globales

    /**
     * Determina si la aplicacion del operador está en modo automático
     */
    public static boolean modoAutomatico=false;
    
    
    /**
     * Valor temporal compartido
     */
    public static ValorRef respTiketManual=new ValorRef();
    
    /**
     * Valor temporal compartido
     */
    public static ValorRef respCitasTurnoTarde=new ValorRef();
        
    
    //--------------------------------------------------

    private static ValidaNif valNif=new ValidaNif();

    /**
     * Empty fields between separators are kept, but a trailing separator adds nothing: "a||b|"
     * gives [a, "", b], "|a" gives ["", a], and "" gives an empty array.
     */
    public static String[] split(String s, char sep)
    {
        ArrayList<String> array=new ArrayList<String>();
        int comi=0;
        
        for(int i=0;i<s.length();i++)
        {
            if(s.charAt(i)==sep)
            {
                array.add(s.substring(comi,i));
                comi=i+1;
            }
        }
        if(comi<s.length())
            array.add(s.substring(comi));
        
        String[] res=new String[array.size()];
        return array.toArray(res);
    }

    /**
     * Null or non-numeric input gives 0.
     */
    public static int nz(String s)
    {
        if(s==null) return 0;
        try
        {
            return Integer.parseInt(s);
        }
        catch(Exception exc)
        {
            return 0;
        }
    }

    /**
     * Null or malformed input gives horaNula, never null.
     */
    public static Timestamp nzt(String s)
    {
        if(s==null) return Fecha.horaNula;
        try
        {
            return Timestamp.valueOf(s);
        }
        catch(Exception exc)
        {
            return Fecha.horaNula;
        }
    }
    
    
    /**
     * Verificar si una cadena es un NIF/NIE
     * @return true si es un nif válido
     */
    public static boolean nifValido(String nif)
    {
            // Upper-cased so lowercase letters are accepted; a null nif throws.
            return valNif.checkNif(nif.toUpperCase());
    }    

    /**
     * Parar la ejecucion
     */
    public static void sleep(int miliseg)
    {
        // Interruption is swallowed, so the call may return early.
        try{ Thread.sleep(miliseg); }catch(Exception e){}
    }   
    
    /**
     * Mostrar mensaje importante, emitir sonidos y espera por parte del usuario
     * @param mensaje
     */
    public static void mensajeUrgente(String mensaje) 
    {
        Toolkit.getDefaultToolkit().beep();
        Toolkit.getDefaultToolkit().beep();
        Toolkit.getDefaultToolkit().beep();
        principal.msgBox(mensaje);
    }


    /**
     * r uses the codes from compruebaHoraCalculada. Code 3 or any other value gives null; code 2
     * is now plus margenPenalizacion in milliseconds.
     */
    public static Timestamp calcularHora(int r,Timestamp horaCita,long ahoraMismo)
    {
        switch(r)
        {
            case 0:
                return horaCita;
                
            case 1: 
                return new Timestamp(ahoraMismo);

            case 2:     
                return new Timestamp(ahoraMismo+Configuracion.instanciaUnica().margenPenalizacion);
        }
        return null;
    }
    
    /**
     * Determina si la hora de una cita se puede aceptar
     * @param ahora hora actual
     * @param cita hora de la cita
     * @return 0=es correcta, 1=retraso leve, 2=penalización, 3=mal día
     */
    public static int compruebaHoraCalculada(long ahora,long cita) throws Exception
    {
        // Example for a 10:00 cita with margenRetraso 900000: 09:59 gives 0, 10:03 gives 1, 10:07
        // gives 2, 10:20 gives 3. Exactly at 10:00 already gives 1, and the margin counts from the
        // cita, not from the 5-minute mark.
        if(cita>ahora) return 0; // Aún no ha llegado la hora de cita
        if(cita+300000>ahora) return 1; //No está más de 5 min retrasado
        cita+=Configuracion.instanciaUnica().margenRetraso;
        if(cita>ahora) return 2; // Se considera retrasado
        else return 3;  // no ha llegado en el plazo máximo, se considera mal dia

       
    }
    
    static HashMap<String,String> variablesEntorno=null;
    
    static String pideVariableEntorno(String varName)
    {
        return System.getenv(varName);
    }
    
    /**
     * Borra los ficheros de log mas antiguos
     * @param path directorio de los ficheros de log
     * @param raiz prefijo de los ficheros a considerar
     * @param numDias máximo número de días a mantener
     */
    public static void borrarLogsAntiguos(String path,String raiz,int numDias) 
    {
       try
       { 
           File dirLogs=new File(path);
           // Ponemos un filtro para que acepte ficheros de esta configuracion
           File[] logs=dirLogs.listFiles( (File dir, String name) -> name.startsWith(raiz));
           // listFiles returns null when path is missing or is not a directory.
           if(logs==null || logs.length==0) return;
           GregorianCalendar gc = new GregorianCalendar();
           // Cutoff is this clock time numDias calendar days ago; older files are deleted, and
           // errors are ignored.
           gc.add(GregorianCalendar.DAY_OF_YEAR,-numDias);
           for (File f : logs)
           {
               if (f.lastModified() < gc.getTimeInMillis())
               {
                   f.delete();
               }
           }
       }
       catch(Exception exc){}
       
    }   
    
}
