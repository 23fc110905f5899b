/*
 * Starts the gestor and then receives, one method per server message, the data that fills the
 * queue, slot and candidate tables and the main window. main installs the instance in Global.main
 * and calls arrancar, which loads the configuration, opens Comunicaciones and sends the connection
 * request. conexionAceptada stores the server's values, opens or refreshes FormPrincipal and asks
 * for the candidate table. The queue load must start with iniciarEnvioDeColas, because
 * iniciaCargaCandidatos drops the queues left unmarked. finCargaCandidatos then marks the table
 * loaded once the announced number of candidates has arrived.
 */
package gestor;

import gestor.datos.RegistroCandidatos;
import gestor.datos.RegistroCola;
import gestor.datos.TablaCandidatos;
import gestor.datos.TablaColas;
import gestor.datos.TablaHuecos;
import gestor.utiles.Fecha;
import gestor.utiles.Global;
import gestor.utiles.ISmartCardAvisable;
import gestor.utiles.ImpresorTicket;
import gestor.utiles.LectorSmartCard;
import gestor.utiles.Mensaje;
import gestor.utiles.Parametros;

import java.net.InetAddress;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JOptionPane;

/**
 * Arranque del gestor: carga la configuración, conecta con el servidor y recibe en sus métodos los
 * mensajes que Comunicaciones le pasa para las tablas y la ventana principal.
 */
public class Main {

    public static Logger log = Logger.getLogger("gestor");

    public Configuracion conf;
    public Comunicaciones comunicaciones;
    public TablaColas colas;
    public TablaHuecos huecos;
    TablaCandidatos candidatos;
    LectorSmartCard lectorSC;
    /**
     * Cambios de estado de mesa llegados antes de abrirse la ventana principal.
     */
    public ArrayList<String> mensajesPendientes = new ArrayList<String>();

    /**
     * Stays "0" until conexionAceptada stores the number the server assigns. nuevoCandidato
     * compares it with reg.codigoGestor to decide which tickets are issued at this station.
     */
    public String numeroGestor = "0";
    /**
     * FormCandidatos.resetComboTurno shows Mañana only for "M".
     */
    public String turno = "M";
    public String turnoVisible = "M"; // " " son todos los turnos
    public boolean filtrarTerminados = false;
    public boolean vistaCitaPrevia = false;
    public boolean vistaRenta = false;
    public boolean gestionHuecos = false;
    /**
     * numeroCandidatos is the count announced when a load starts, and candidatosRecibidos counts
     * the records received since then.
     */
    int numeroCandidatos = 0;
    int candidatosRecibidos = 0;

    /**
     * Parámetros: gestor=NOMBRE da el código del gestor; sin él, el nombre del equipo.
     */
    public static void main(String[] args) {
        // Global.main is assigned before arrancar, since other classes read their shared state
        // through it, for example FormCandidatos for the turn and the view filters.
        Global.main = new Main();
        if (!Global.main.arrancar(new Parametros(args))) {
            JOptionPane.showMessageDialog(null, "No se ha podido conectar con el servidor", "ATENCIÓN", JOptionPane.ERROR_MESSAGE);
            System.exit(1);
        }
    }

    boolean arrancar(Parametros parametros) {
        conf = Configuracion.instanciaUnica();
        conf.cargar();
        // A present, non-null "gestor" parameter wins. Otherwise the host name is used, or
        // "gestor" if the host lookup throws.
        conf.codigoGestor = parametros.contieneNoNulo("gestor") ? parametros.valor("gestor") : nombreEquipo();
        colas = TablaColas.getTablaColas();
        huecos = TablaHuecos.getTablaHuecos();
        candidatos = TablaCandidatos.getTablaCandidatos();
        lectorSC = new LectorSmartCard();
        comunicaciones = new Comunicaciones();
        // If the connection fails nothing is sent, and main shows the error dialog and exits with
        // status 1.
        if (!comunicaciones.abrir()) {
            return false;
        }
        comunicaciones.enviar(Comunicaciones.CONEXION, conf.codigoGestor, "0");
        return true;
    }

    String nombreEquipo() {
        try {
            return InetAddress.getLocalHost().getHostName();
        } catch (Exception e) {
            return "gestor";
        }
    }

    public String getTurno() {
        return turno;
    }

    public String getTurnoVisible() {
        return turnoVisible;
    }

    /**
     * 401: valores con nombre del servidor. La ventana se crea la primera vez; tras una
     * reconexión se conserva y el día se vuelve a cargar.
     */
    public void conexionAceptada(Mensaje m) {
        numeroGestor = m.valor("gestor");
        turno = m.valor("turno");
        turnoVisible = turno;
        gestionHuecos = m.boolValor("huecos");
        Global.modoAutomatico = m.boolValor("automatico");
        // A missing or non-numeric margin makes parseLong throw, leaving the fields above already
        // updated and no window opened or table requested.
        conf.margenRetraso = Long.parseLong(m.valor("margenretraso"));
        conf.margenPenalizacion = Long.parseLong(m.valor("margenpenalizacion"));
        if (Global.principal == null) {
            FormPrincipal principal = new FormPrincipal(m.intValor("mesas"));
            principal.setSize(1000, 700);
            principal.setLocationRelativeTo(null);
            principal.setVisible(true);
        } else {
            Global.principal.ponerTituloVentana();
            Global.principal.pasoAAutomatico(Global.modoAutomatico);
        }
        // The reply drives iniciaCargaCandidatos and the nuevoRegistroCandidatos calls that follow
        // it.
        comunicaciones.enviar(Comunicaciones.ENVIAR_TABLA_CANDIDATOS, numeroGestor);
    }

    public void iniciarEnvioDeColas() {
        // Queues that the server re-sends are marked again through nuevoRegistroColas, and
        // iniciaCargaCandidatos later deletes those still unmarked.
        colas.marcarTodosNoActualizados();
        huecos.vaciar();
    }

    public void nuevoRegistroColas(String msj) {
        colas.nuevoRegistro(msj);
    }

    public void iniciaCargaCandidatos(String msj) {
        colas.borrarNoActualizados();
        colas.estaCompleta();
        Global.principal.eliminaFormNuevoCandidato();
        // For a message "3", the third nuevoRegistroCandidatos call ends the load. With zero no
        // record will arrive to trigger the end, so the load ends here.
        numeroCandidatos = Global.nz(msj);
        candidatosRecibidos = 0;
        // The table is flagged as not loaded while it is refilled.
        candidatos.cargada = false;
        candidatos.vaciar();
        candidatos.setNumElementos(numeroCandidatos);
        if (numeroCandidatos == 0) {
            finCargaCandidatos();
        }
    }

    public void nuevoRegistroCandidatos(String msj) {
        candidatos.nuevoRegistro(msj);
        // The end runs only on an exact match. If more records arrive than announced it does not
        // run again, and if fewer arrive cargada stays false.
        if (++candidatosRecibidos == numeroCandidatos) {
            finCargaCandidatos();
        }
    }

    /**
     * Tabla cargada: se abren las ventanas que se pidieron durante la carga.
     */
    void finCargaCandidatos() {
        candidatos.cargada = true;
        Global.principal.refrescarDatos(true);
        // Each flag is cleared before its window opens, so a request made during the load opens
        // that window once.
        if (Global.principal.solicitadaAperturaNuevo) {
            Global.principal.solicitadaAperturaNuevo = false;
            Global.principal.abreFormNuevoCandidato(null);
        }
        if (Global.principal.solicitadaAperturaRelacion) {
            Global.principal.solicitadaAperturaRelacion = false;
            Global.principal.abrirVentanaCandidatos();
        }
    }

    public void nuevoRegistroHuecos(String msj) {
        huecos.nuevoRegistro(msj);
        // The slot load is closed after every single record.
        huecos.finCarga();
    }

    /**
     * 419: cola|turno|mapa
     */
    public void incorporarHuecos(String msj) {
        String[] p = Global.split(msj, '|');
        // The fields are read in order as queue, turn and map. A message with fewer than three
        // fields throws here.
        huecos.incorporarCitas(p[0], p[1], p[2]);
    }

    /**
     * 416: cola|hora
     */
    public void huecoOcupado(String msj) {
        String[] p = Global.split(msj, '|');
        // Timestamp.valueOf needs the yyyy-mm-dd hh:mm:ss form and throws IllegalArgumentException
        // otherwise.
        huecos.eliminarTodos(p[0], Timestamp.valueOf(p[1]));
    }

    /**
     * 405: el tique de un candidato pedido en este gestor se emite aquí.
     */
    public void nuevoCandidato(String msj) {
        RegistroCandidatos reg = candidatos.nuevoRegistro(msj);
        Global.principal.refrescarDatos(false);
        // Only a record that was parsed, requested at this station and holding a ticket is issued
        // here. tiqueEmitido runs first, so a group whose origin was waiting for this ticket gets
        // linked.
        if (reg != null && reg.codigoGestor.equals(numeroGestor) && reg.tieneTicket()) {
            if (Global.principal.formCandidatos != null) {
                Global.principal.formCandidatos.tiqueEmitido(reg);
            }
            emitirTique(reg);
        }
    }

    void emitirTique(RegistroCandidatos reg) {
        RegistroCola cola = colas.buscar(reg.cola);
        // For an unknown queue the waiting room is " ", and the printed queue name falls back to
        // the queue code.
        String sala = (cola != null) ? cola.salaEspera : " ";
        if (conf.imprimirTicket) {
            ImpresorTicket impresor = new ImpresorTicket(conf.impresora);
            impresor.setNombrePlataforma(conf.centro);
            impresor.setNombreCola((cola != null) ? cola.descripcion : reg.cola);
            impresor.setNumeroTicket(reg.numeroTicket);
            impresor.setHoraCalculada(reg.horaCalculada);
            impresor.setHoraEmision(new Date());
            impresor.setTextoTicket(sala);
            impresor.setIdTicket(String.valueOf(reg.id));
            impresor.setNif(reg.nif);
            // The cut is printed only when cut codes are configured.
            impresor.setImprimirCorte(conf.codigosCorteTicket != null);
            impresor.print();
        }
        // The on-screen ticket is shown whether or not printing is enabled.
        FormTicketVisual visual = new FormTicketVisual(Global.principal, true);
        visual.setTextoEtiqueta(reg.numeroTicket);
        visual.setTextoSala(sala);
        visual.setNif(reg.nif);
        visual.setVisible(true);
    }

    public void cambiaEstadoCandidato(String msj) {
        candidatos.modificaRegistro(msj);
        Global.principal.refrescarDatos(false);
    }

    public void nuevoCandidatoNoPresente(String msj) {
        candidatos.nuevoRegistro(msj);
        Global.principal.refrescarDatos(false);
    }

    public void cargaEstimacionCandidatos(String msj) {
        candidatos.cargaEstimacion(msj);
        Global.principal.refrescarDatos(false);
    }

    /**
     * 415: cola|cerrada, cerrada "1" o "0".
     */
    public void cambiarEstadoCola(String msj) {
        String[] p = Global.split(msj, '|');
        RegistroCola cola = colas.buscar(p[0]);
        if (cola != null) {
            // Any value other than "1" leaves the queue open.
            cola.cerrada = p[1].equals("1");
            Global.principal.cambiarEstadoCola(cola.cola, cola.cerrada, cola.colaEspecial);
        }
    }

    public void comunicaCambioEstado(RegistroCandidatos reg) {
        comunicaciones.enviar(Comunicaciones.ENVIO_MODIFICACION_CANDIDATO, reg);
    }

    public void enviarHora() {
        comunicaciones.enviar(Comunicaciones.ENVIO_HORA, numeroGestor, Fecha.ahora());
    }

    public void registrarVentanaEnLectorSC(ISmartCardAvisable ventana) {
        lectorSC.registrarVentanaAvisable(ventana);
    }

    public void cerrarAplicacion() {
        // The close is logged with the station code before the process exits with status 0.
        log.log(Level.INFO, "Cierre del gestor {0}", conf.codigoGestor);
        System.exit(0);
    }
}
