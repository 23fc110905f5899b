// Sustituto (stand-in): reemplaza el evento de búfer recibido de la biblioteca de sockets externa,
// que no está disponible.
package sockets;

import java.util.EventObject;

/**
 * Línea recibida tal cual, sin separar el código.
 */
public class BuferRecibidoEvent extends EventObject {

    private final String bufer;

    public BuferRecibidoEvent(Object origen, String bufer) {
        super(origen);
        this.bufer = bufer;
    }

    public String getBufer() {
        return bufer;
    }
}
