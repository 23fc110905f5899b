// Sustituto (stand-in): reemplaza el buscador UDP de servidor de la biblioteca de sockets externa,
// que no está disponible. Sólo pregunta en la dirección de bucle local (loopback), nunca por difusión.
package sockets;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;

/**
 * Busca un servidor por su nombre: le envía el nombre en un datagrama y espera que conteste con el
 * mismo nombre.
 */
public class SocketUDP {

    /** Única dirección a la que se pregunta. */
    static final InetAddress DIRECCION_LOCAL = InetAddress.getLoopbackAddress();

    private final String nombreServidor;
    private final int puerto;

    public SocketUDP(String nombreServidor, int puerto) {
        this.nombreServidor = nombreServidor;
        this.puerto = puerto;
    }

    /**
     * Devuelve la dirección del servidor que contesta con su nombre antes de ms milisegundos, o ""
     * si ninguno lo hace.
     */
    public String buscarServidorEnLaRed(int ms) {
        byte[] nombre = nombreServidor.getBytes(StandardCharsets.UTF_8);
        try (DatagramSocket ds = new DatagramSocket(0, DIRECCION_LOCAL)) {
            ds.send(new DatagramPacket(nombre, nombre.length, DIRECCION_LOCAL, puerto));
            long limite = System.currentTimeMillis() + ms;
            byte[] bufer = new byte[1024];
            while (true) {
                long resto = limite - System.currentTimeMillis();
                if (resto <= 0) {
                    return "";
                }
                ds.setSoTimeout((int) resto);
                DatagramPacket respuesta = new DatagramPacket(bufer, bufer.length);
                try {
                    ds.receive(respuesta);
                } catch (SocketTimeoutException e) {
                    return "";
                }
                String texto = new String(respuesta.getData(), 0, respuesta.getLength(), StandardCharsets.UTF_8).trim();
                if (texto.equals(nombreServidor)) {
                    return respuesta.getAddress().getHostAddress();
                }
            }
        } catch (Exception e) {
            return "";
        }
    }
}
