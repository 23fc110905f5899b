// Sustituto (stand-in): reemplaza el evento de mensaje recibido de la biblioteca de sockets externa,
// que no está disponible.
package sockets;

import java.util.EventObject;

/**
 * Mensaje recibido: código numérico y texto que lo sigue.
 */
public class MensajeRecibidoEvent extends EventObject {

    private final int codigo;
    private final String mensaje;

    public MensajeRecibidoEvent(Object origen, int codigo, String mensaje) {
        super(origen);
        this.codigo = codigo;
        this.mensaje = mensaje;
    }

    public int getCodigo() {
        return codigo;
    }

    public String getMensaje() {
        return mensaje;
    }
}
