// Sustituto (stand-in): reemplaza la interfaz de oyente de la biblioteca de sockets externa, que no
// está disponible. Sólo tiene los métodos que usa el gestor.
package sockets;

import java.util.EventListener;

/**
 * Oyente de un MessageSocket.
 */
public interface MessageSocketListener extends EventListener {

    /** Llega una línea ya separada en código y mensaje (procesaMensajes activo). */
    void mensajeRecibido(MensajeRecibidoEvent ev);

    /** Se ha perdido la conexión; el mensaje empieza por "Connection". */
    void errorSocket(MensajeRecibidoEvent ev);

    /** Llega una línea sin procesar (procesaMensajes inactivo). */
    void buferRecibido(BuferRecibidoEvent ev);
}
