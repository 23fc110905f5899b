/*
 * Connects the manager to its server through a message socket, routes each coded message the
 * server sends to handlers on Global.main, Global.principal and the data tables, and sends coded
 * messages back. The constructor publishes the instance in the static comm and must run before
 * abrir(). abrir() finds the server, either by UDP discovery or from the configured addresses,
 * opens the socket and attaches the listener. Incoming messages are normally queued onto the Swing
 * event thread, so their handlers run there in arrival order. enviar() joins its arguments with
 * '|' before handing them to the socket.
 */
package gestor;

import gestor.datos.TablaCandidatos;
import gestor.datos.TablaHuecos;
import gestor.datos.TablaPuestos;
import gestor.utiles.Global;
import gestor.utiles.Mensaje;

import java.util.logging.Level;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import sockets.BuferRecibidoEvent;
import sockets.MensajeRecibidoEvent;
import sockets.MessageSocket;
import sockets.MessageSocketListener;
import sockets.SocketUDP;

public class Comunicaciones {

    /**
     * Codes received from the server. Many share a number with the codes sent below; for example
     * 401 is both CONEXION_ACEPTADA and CONEXION. A code's meaning therefore depends on which way
     * the message travels.
     */
    public static final int CONEXION_ACEPTADA = 401;
    public static final int MSG_NUMERO_CANDIDATOS = 402;
    public static final int MSG_REGISTRO_CANDIDATOS = 403; // llega un registro de candidato y hay que procesarlo
    public static final int MSG_REGISTRO_COLAS = 404; // llega un registro de cola y hay que procesarlo
    public static final int MSG_NUEVO_CANDIDATO = 405;
    public static final int MSG_MODIFICACION_CANDIDATO = 406;
    public static final int MSG_CAMBIO_ESTADO_MESA = 407;
    public static final int MSG_CAMBIO_NUMERO_MESAS = 408;
    public static final int MSG_REGISTRO_HUECOS = 409;
    public static final int MSG_CAMBIO_TURNO = 410;
    public static final int MSG_MONITOR_DESCONECTADO = 411;
    public static final int MSG_FORZAR_MANUAL = 412;
    public static final int MSG_MONITORES_CONECTADOS = 413;
    public static final int MSG_ESTIMACION = 414;
    public static final int MSG_CIERRE_DE_COLA = 415;
    public static final int MSG_HUECO_OCUPADO = 416;
    public static final int MSG_OCUPAR_HUECO = 417;
    public static final int MSG_MODIFICACION_CANDIDATO_NOPRESENTE = 418;
    public static final int MSG_HUECOS_POR_COLA = 419;
    public static final int MSG_MENSAJE_DEL_ADMINISTRADOR = 420;
    public static final int MSG_MENSAJE_DEL_OPERADOR = 421;
    public static final int MSG_LISTAR_HUECOS = 423;
    public static final int MSG_LISTA_SALAS = 424;
    public static final int MSG_LISTA_PUESTOS = 425;
    public static final int MSG_PREGUNTAR_HORA = 426;
    public static final int MSG_RANGO_HUECOS = 427;
    public static final int MSG_DATOS_TICKET = 111;
    public static final int MSG_COMIENZO_ENVIO_COLAS = 114;
    public static final int MSG_CIERRE_URGENTE = 80;

    // Mensajes que envía el gestor
    public static final int CONEXION = 401;
    public static final int SOLICITO_CAMBIO_AUTOMATICO = 402;
    public static final int ENVIO_MANUAL_SIGUIENTE = 403;
    public static final int ENVIO_MANUAL_A_MESA = 404;

    public static final int SOLICITO_HORA = 405;
    public static final int SOLICITO_MONITORES = 406;

    public static final int ENVIAR_TABLA_CANDIDATOS = 411;
    public static final int ENVIO_NUEVO_CANDIDATO = 412;
    public static final int ENVIO_MODIFICACION_CANDIDATO = 413;
    public static final int ENVIO_CAMBIO_COLA_O_MESA = 414;
    public static final int SOLICITO_DATOS_TICKET = 415;
    public static final int ENVIO_NUEVO_CANDIDATO_NOPRESENTE = 416;
    public static final int ENVIAR_TABLA_PUESTOS = 417;
    public static final int MENSAJE_A_ADMINISTRADOR = 420;
    public static final int MENSAJE_A_MESA = 421;
    /**
     * Sent by confirmarLecturaMensaje, and also matched as an incoming code in mensajeDelServidor,
     * where it shows a confirmation dialog.
     */
    public static final int MSG_MENSAJE_RECIBIDO = 422;
    public static final int MENSAJE_A_OPERADORES = 423;
    public static final int ENVIO_HORA = 426;

    /**
     * Incoming code whose text picks manual or automatic mode in mensajeDelServidor.
     */
    public static final int MSG_CAMBIO_AUTOMATICO = 110;

    /**
     * Created anew by each abrir() call; both enviar() overloads use it, so abrir() must have run
     * first.
     */
    MessageSocket sock;
    /**
     * Holds the most recently constructed instance, giving other classes a shared handle.
     */
    public static Comunicaciones comm;
    final String sep = "|";                     // Separador utilizado en los mensajes (no en mensajes recibidos)
    /**
     * Volatile because the listener's thread reads and clears it while other threads may set it.
     * When true, the next incoming message skips the Swing queue.
     */
    public volatile boolean procesarDeInmediato = false;
    Configuracion conf;

    /**
     * Discovery socket, built only when a server name is configured.
     */
    SocketUDP udp = null;

    public Comunicaciones() {
        comm = this;
        conf = Configuracion.instanciaUnica();
        // With no server name, no discovery socket is made. Configuracion.cargar leaves usandoUDP
        // false in that case, so abrir() uses the fixed addresses.
        if (!conf.nombreServidor.equals("")) {
            try {
                // On a failure udp stays null, and abrir() then finds no server.
                udp = new SocketUDP(conf.nombreServidor, conf.puertoIpServidor);
            } catch (Exception e) {
                Main.log.log(Level.WARNING, "Error al crear el socket UDP: {0}", e.getMessage());
            }
        }
    }

    /**
     * Returns true only when a connection is open and the listener is attached. Returns false when
     * discovery finds nothing or when every address tried fails to open.
     */
    public boolean abrir() {
        sock = new MessageSocket();
        sock.setProcesaMensajes(true);
        if (conf.usandoUDP) { // si se ha optado por UDP
            // An empty string, which is also used when udp is null, means no server answered, and
            // abrir() gives up without opening anything.
            String ip = (udp == null) ? "" : udp.buscarServidorEnLaRed(3000);
            if (ip.equals("")) {
                return false;
            }
            sock.setHost(ip);
            sock.setPuerto(Configuracion.instanciaUnica().puertoIpServidor);
        } else {
            sock.setHost(Configuracion.instanciaUnica().ipServidor);
            sock.setPuerto(Configuracion.instanciaUnica().puertoIpServidor);
        }
        sock.open();
        // Retries on the secondary address only with fixed addressing, and only when its host
        // differs from the primary. Because cargar copies the primary host into an empty
        // secondary, an unset secondary host means no retry even when the secondary port differs.
        if (!sock.abierto() && !conf.usandoUDP && !conf.ipServidor.equals(conf.ipServidorSec)) {
            sock.setHost(conf.ipServidorSec);
            sock.setPuerto(conf.puertoIpServidorSec);
            sock.open();
        }
        if (sock.abierto()) {
            // Attached only after a successful open; a failed abrir() leaves sock without a
            // listener.
            sock.addMessageSocketListener(new MessageSocketListener() {
                @Override
                public void mensajeRecibido(MensajeRecibidoEvent ev) {
                    int codigo = ev.getCodigo();
                    String msj = ev.getMensaje();

                    // Captures this message's code and text so the deferred call handles these
                    // values.
                    Runnable runnable = () -> {
                        mensajeDelServidor(codigo, msj);
                    };
                    try {
                        // When set, only the next message is handled at once on the listener's
                        // thread instead of on the Swing event thread, and then the flag clears,
                        // even if the handler throws.
                        if (procesarDeInmediato) {
                            try {
                                mensajeDelServidor(codigo, msj);
                            } finally {
                                procesarDeInmediato = false;
                            }
                        } else {
                            SwingUtilities.invokeLater(runnable);
                        }
                    } catch (Exception e) {
                        Main.log.log(Level.WARNING, "Error al procesar el mensaje " + codigo, e);
                    }
                }

                @Override
                public void errorSocket(MensajeRecibidoEvent ev) {
                    errorEnSocket(ev.getMensaje());
                }

                @Override
                public void buferRecibido(BuferRecibidoEvent evt) {
                }
            });
            return true;
        }
        return false;
    }

    /*
     *   Mensaje recibido del servidor, procesarlo.
     */
    void mensajeDelServidor(int codigo, String mensaje) {
        // Each case hands the raw text to one handler; codes with no case are only logged by the
        // default branch.
        switch (codigo) {
            case MSG_CIERRE_URGENTE:
                Global.main.cerrarAplicacion();
                break;

            case MSG_MENSAJE_DEL_ADMINISTRADOR:
                Global.principal.mensajeDelAdministrador(mensaje);
                break;

            case MSG_MENSAJE_DEL_OPERADOR:
                Global.principal.mensajeDelOperador(mensaje);
                break;

            case MSG_MENSAJE_RECIBIDO:
                JOptionPane.showMessageDialog(null,"EL MENSAJE HA SIDO RECIBIDO");
                 break;

            case CONEXION_ACEPTADA:
                Global.main.conexionAceptada(new Mensaje(mensaje));
                break;

            case MSG_COMIENZO_ENVIO_COLAS:
                Global.main.iniciarEnvioDeColas();
                break;

            case MSG_NUMERO_CANDIDATOS: // Inicio de la carga de candidatos
                Global.main.iniciaCargaCandidatos(mensaje);
                break;

            case MSG_REGISTRO_CANDIDATOS: // Carga de un nuevo candidato
                Global.main.nuevoRegistroCandidatos(mensaje);
                break;

            case MSG_REGISTRO_COLAS: // Carga de una nueva cola
                Global.main.nuevoRegistroColas(mensaje);
                break;

            case MSG_NUEVO_CANDIDATO:
                Global.main.nuevoCandidato(mensaje);
                break;

            case MSG_MODIFICACION_CANDIDATO:
                Global.main.cambiaEstadoCandidato(mensaje);
                break;

            case MSG_CAMBIO_ESTADO_MESA:
                // Before the main window exists, the text is kept in mensajesPendientes instead of
                // being dropped.
                if (Global.principal != null) {
                    Global.principal.cambioEstadoMesa(mensaje);
                } else {
                    Global.main.mensajesPendientes.add(mensaje);
                }
                break;

            case MSG_CAMBIO_NUMERO_MESAS:
                Global.principal.cambioNumeroMesas(mensaje);
                break;

            case MSG_REGISTRO_HUECOS: // Carga de un hueco
                Global.main.nuevoRegistroHuecos(mensaje);
                break;

            case MSG_CAMBIO_TURNO:
                // Both the real and the shown turn are set before the title, the candidate table
                // and the open forms are refreshed, so each refresh after this point can read the
                // new value.
                Global.main.turno = mensaje;
                Global.main.turnoVisible = mensaje;
                Global.principal.ponerTituloVentana(); // pone el turno en el título de la ventana principal
                TablaCandidatos.getTablaCandidatos().cambiaTurno();
                // The candidates form is refreshed only if it exists.
                if (Global.principal.formCandidatos != null) {
                    Global.principal.formCandidatos.refrescarDatos(false);
                }
                Global.principal.refrescarDatos(false);
                break;

            case MSG_MONITOR_DESCONECTADO:
                Global.principal.monitorDesconectado("Se ha desconectado el monitor " + mensaje + "\nEl sistema pasa a MODO MANUAL");
                break;

            case MSG_FORZAR_MANUAL:
                Global.principal.monitorDesconectado("PROBLEMAS CON LOS MONITORES\nEl sistema pasa a modo MANUAL");
                break;

            case MSG_MONITORES_CONECTADOS:
                Global.principal.confirmarModoAutomatico(mensaje);
                break;

            case MSG_ESTIMACION:
                Global.main.cargaEstimacionCandidatos(mensaje);
                break;

            case MSG_CAMBIO_AUTOMATICO:
                // Any text other than exactly "Manual" means automatic. For example, "Automatico"
                // gives true, and "manual" in lower case also gives true.
                Global.modoAutomatico = !mensaje.equals("Manual");
                // The mode flag is stored even when there is no main window, so it can still be
                // read later.
                if (Global.principal != null) {
                    Global.principal.pasoAAutomatico(Global.modoAutomatico);
                }
                break;

            case MSG_CIERRE_DE_COLA:
                Global.main.cambiarEstadoCola(mensaje);
                break;

            case MSG_HUECO_OCUPADO:
                Global.main.huecoOcupado(mensaje);
                break;

            case MSG_OCUPAR_HUECO:
                Global.main.huecos.eliminar(mensaje);
                break;

            case MSG_MODIFICACION_CANDIDATO_NOPRESENTE:
                Global.main.nuevoCandidatoNoPresente(mensaje);
                break;

            case MSG_HUECOS_POR_COLA:
                Global.main.incorporarHuecos(mensaje);
                break;

            case MSG_DATOS_TICKET:
                Global.principal.mostrarDatosTicket(mensaje);
                break;

            case MSG_LISTAR_HUECOS:
                TablaHuecos.getTablaHuecos().listarHuecos();
                break;

            case MSG_LISTA_SALAS:
                TablaPuestos.getTablaPuestos().cargarSalas(mensaje);
                break;

            case MSG_LISTA_PUESTOS:
                // Posts are loaded into the table before puestosCargados is called.
                TablaPuestos.getTablaPuestos().cargarPuestos(mensaje);
                Global.principal.puestosCargados();
                break;

            case MSG_RANGO_HUECOS:
                TablaHuecos.getTablaHuecos().cargarRangoHuecos(mensaje);
                break;

            case MSG_PREGUNTAR_HORA:
                Global.main.enviarHora();
                break;

            default:
                // The code and text are both logged so that an unexpected message can be traced.
                Main.log.log(Level.WARNING, "Mensaje no identificado: {0}\n{1}", new Object[]{codigo, mensaje});
        }
    }

    /**
     * Only errors whose text starts with "Connection" warn the user of a disconnection; all other
     * socket errors are dropped.
     */
    void errorEnSocket(String mensaje) {
        if (mensaje.startsWith("Connection")) {
            Global.principal.avisoDesconexion();
        }
    }

    /**
     * Acknowledges a received message to its sender, using the same code that mensajeDelServidor
     * answers with a dialog.
     */
    public void confirmarLecturaMensaje(String origen) {
        enviar(MSG_MENSAJE_RECIBIDO, origen);
    }

    /**
     * Joins the arguments with '|' and adds no trailing separator. For example, enviar(415, "A12",
     * 3) sends "A12|3" with code 415, and calling it with no arguments sends an empty text. Each
     * argument must be non-null, because toString is called on it.
     */
    public void enviar(int codigo, Object... vars) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < vars.length; i++) {
            sb.append(vars[i].toString());
            if ((i + 1) < vars.length) {
                sb.append(sep);
            }
        }
        sock.enviar(sb.toString(), codigo);
    }

    /**
     * Sends only the code as text followed by a newline, through the socket's single-argument
     * enviar. For example, 405 becomes "405\n".
     */
    public void enviar(int codigo) {
        sock.enviar(codigo + "\n");
    }
}
