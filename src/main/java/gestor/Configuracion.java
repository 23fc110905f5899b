/*
 * Holds the manager's settings as public fields, filled by cargar() from ConfiguracionBase's ini
 * data into one shared instance reached through instanciaUnica(). cargar() reads the server
 * addresses (secondary values default to the primary ones), the ticket layout and texts, the cut
 * code bytes and the candidate script menu entries. guardar() writes back only the printer name
 * before the base class saves. Callers must run cargar() before reading most fields, since those
 * start as null or zero.
 */
package gestor;

import gestor.utiles.ConfiguracionBase;
import gestor.utiles.Global;

import java.io.File;
import java.util.ArrayList;

public class Configuracion extends ConfiguracionBase
{
    /**
     * Created on the first instanciaUnica() call; the private constructor means no other instance
     * is made here.
     */
    private static Configuracion _yo = null;

    public String centro;
    public String codigoCentro;
    public String nombreServidor;
    public String ipServidor;
    public int puertoIpServidor;
    public String ipServidorSec;
    public int puertoIpServidorSec;
    public String codigoGestor;
    public String impresora;
    public byte codigosCorteTicket[];
    public long margenRetraso;
    public long margenPenalizacion;
    public int tiempoAvisoSiguiente;
    public boolean imprimirTicket;
    public boolean gestorPrincipal;
    public float margenTicketSuperior;
    public float margenTicketInferior;
    public float margenTicketIzquierdo;
    public float margenTicketDerecho;
    public float anchoTicket;
    public float altoTicket;
    public String textoAgenciaTributaria;
    public String textoCortoAgenciaTributaria;
    public String textoSalaEspera;

    public static Configuracion instanciaUnica()
    {
        if (_yo == null)
        {
            _yo = new Configuracion();
        }

        return _yo;
    }
    /**
     * Field defaults set here act as fallbacks, because cargar() passes the current values of the
     * print-time fields to valor().
     */
    public boolean ActivarLogSocket = false;
    public boolean imprimirHoraCita = true;  
    public boolean imprimirHoraTicket = false;
    public String textoHoraCita = "Hora cita: "; 
    public String textoHoraTicket = "Hora emisión tique: ";
    public boolean usandoUDP = false;
    public String SalasValidas = "";
    public String iconoImpresion = "";
    public boolean imprimirLogo = false;
    public boolean permitirNoIden = true; 
    
    // Definición de Scripts de Candidato
     public ArrayList<ScriptCandidato> scriptsCandidato = new ArrayList<>();

    /**
     * Non-static inner class, so each entry is tied to a Configuracion instance. Its constructor
     * takes the path first and the menu text second, the reverse of their order in the ini value.
     */
    public class ScriptCandidato
    {
        public String path;
        public String menuTxt;
        /**
         * Stays null when the ini value has no third field.
         */
        public String argumentos = null;

        public ScriptCandidato(String p, String m)
        {
            path = p;
            menuTxt = m;
        }
    }

    private Configuracion()
    {
    }

    public boolean cargar()
    {
        super.cargar("ConfiguracionGestor.ini");
        
        nombreServidor = valor("nombreServidor", "");
        // A server name switches on UDP discovery; the fixed addresses below are still read.
        if (!nombreServidor.equals(""))
            usandoUDP = true;
        
        ipServidor = valor("IpServidor", "0.0.0.0");
        puertoIpServidor = valor("IpPort", 5000);
        ipServidorSec = valor("IpServidorSec", "");
        // An empty secondary host falls back to the primary host, and a secondary port of 0 falls
        // back to the primary port.
        if (ipServidorSec.equals(""))
        {
            ipServidorSec = ipServidor;
        }
        puertoIpServidorSec = valor("IpPortSec", 0);
        if (puertoIpServidorSec == 0)
        {
            puertoIpServidorSec = puertoIpServidor;
        }

        centro = valor("centro", "AGENCIA TRIBUTARIA");
        codigoCentro = valor("codigoCentro", "");
        impresora = valor("impresora", "");
        // Stored multiplied by 1000, so the default 3 becomes 3000.
        tiempoAvisoSiguiente = valor("tiempoAvisoSiguiente", 3) * 1000;
        imprimirTicket = valor("imprimirTicket", false);

        gestorPrincipal = valor("gestorPrincipal", false);

        String codigoCorte = valor("codigosCorte", "");
        preparaCorte(codigoCorte);

        margenTicketSuperior = valor("MargenTicketsuperior", 5f);
        margenTicketInferior = valor("MargenTicketInferior", 0f);
        margenTicketIzquierdo = valor("MargenTicketIzquierdo", 5f);
        margenTicketDerecho = valor("MargenTicketDerecho", 5f);
        anchoTicket = valor("AnchoTicket", 65f);
        altoTicket = valor("AltoTicket", 65f);
        textoAgenciaTributaria = valor("Titulo", "Dirección General de Ingresos");
        textoCortoAgenciaTributaria = valor("TituloCorto", "DGI");
        textoSalaEspera = valor("TextoSalaDeEspera", "Sala de espera:");

        imprimirHoraCita = valor("ImprimirHoraCita", imprimirHoraCita);
        imprimirHoraTicket = valor("ImprimirHoraTicket", imprimirHoraTicket);
        textoHoraCita = valor("TextoHoraCita", textoHoraCita);
        textoHoraTicket = valor("TextoHoraTique", textoHoraTicket);
        SalasValidas = valor("salasValidas", "Vacio");


        // Carga de Scripts
        for (Dato d : data)
        {
            // The key match ignores case, so "Script1" and "SCRIPT_X" both count. The value splits
            // on ';', e.g. "Listar;listar.bat;-v" gives menuTxt "Listar", path "listar.bat" and
            // argumentos "-v". Each value needs at least two fields, because p[1] is always read.
            String clave = d.clave.toLowerCase();

            if (clave.startsWith("script"))
            {
                String v = d.valor;
                String[] p = Global.split(v, ';');
                ScriptCandidato sc = new ScriptCandidato(p[1], p[0]);

                if (p.length > 2)
                {
                    sc.argumentos = p[2];
                }
                scriptsCandidato.add(sc);
            }
        }
        
        iconoImpresion = valor("iconoImpresion","");
        // The icon name is resolved against the working directory and becomes "" when the file is
        // missing.
        String curDir = System.getProperty("user.dir");
        iconoImpresion = existeFichero(iconoImpresion, curDir);
        
        imprimirLogo = valor("imprimirLogo", false);
        
        return true;
    }

    /**
     * Returns the full path when the file exists, otherwise "". Names of four characters or fewer
     * count as absent: "a.pn" gives "", while "logo.png" becomes curdir + "\logo.png" when that
     * file exists.
     */
    public String existeFichero(String fichero, String curdir)
    {
        if (fichero.length() <= 4)
        {
            return "";
        }
        fichero = curdir + "\\" + fichero;
        boolean exists = new File(fichero).exists();
        if (!exists)
            return "";
        return fichero;
    }
    
    /**
     * An empty setting leaves codigosCorteTicket null. Otherwise each comma-separated part becomes
     * one byte, so "10,20" gives {10, 20}. A part that is not numeric or lies outside -128..127
     * makes Byte.parseByte throw NumberFormatException.
     */
    void preparaCorte(String codigoCorte)
    {
        if (codigoCorte.equals(""))
        {
            codigosCorteTicket = null;
            return;
        }
        String cods[] = Global.split(codigoCorte, ',');
        codigosCorteTicket = new byte[cods.length];

        for (int i = 0; i < cods.length; i++)
        {
            codigosCorteTicket[i] = Byte.parseByte(cods[i]);
        }
    }

    /**
     * Only the printer name is written back; other fields changed at runtime are not saved by this
     * override.
     */
    @Override
    public boolean guardar()
    {
        ponValor("impresora", impresora);

        return super.guardar();
    }
}
