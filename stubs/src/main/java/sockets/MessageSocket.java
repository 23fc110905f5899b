// Sustituto (stand-in): reemplaza el socket de mensajes de la biblioteca de sockets externa, que no
// está disponible. Conexión TCP por líneas UTF-8 "codigo mensaje"; sólo los miembros que usa el gestor.
package sockets;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Socket cliente que envía y recibe líneas. Cada línea recibida se entrega a los oyentes desde un
 * hilo lector propio.
 */
public class MessageSocket {

    static final int ESPERA_CONEXION = 3000;   // ms como máximo para conectar

    private final CopyOnWriteArrayList<MessageSocketListener> oyentes = new CopyOnWriteArrayList<>();
    private volatile boolean procesaMensajes = true;
    private String host;
    private int puerto;
    private Writer salida;
    private volatile boolean abierto = false;

    public void setProcesaMensajes(boolean procesa) {
        procesaMensajes = procesa;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public void setPuerto(int puerto) {
        this.puerto = puerto;
    }

    public boolean abierto() {
        return abierto;
    }

    public void addMessageSocketListener(MessageSocketListener oyente) {
        oyentes.add(oyente);
    }

    /**
     * Conecta con host:puerto. Si no puede, el socket queda cerrado sin lanzar ninguna excepción.
     */
    public synchronized void open() {
        if (abierto) {
            return;
        }
        Socket s = new Socket();
        try {
            s.connect(new InetSocketAddress(host, puerto), ESPERA_CONEXION);
            BufferedReader entrada = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
            salida = new OutputStreamWriter(s.getOutputStream(), StandardCharsets.UTF_8);
            abierto = true;
            // No es demonio: mientras hay conexión el programa sigue vivo.
            new Thread(() -> leer(s, entrada), "MessageSocket-lector").start();
        } catch (Exception e) {
            cerrarSinError(s);
            abierto = false;
        }
    }

    /** Envía una línea "codigo texto". */
    public void enviar(String texto, int codigo) {
        escribir(codigo + " " + texto + "\n");
    }

    /** Envía el texto tal cual, sin añadir nada. */
    public void enviar(String texto) {
        escribir(texto);
    }

    private synchronized void escribir(String texto) {
        if (!abierto) {
            return;
        }
        try {
            salida.write(texto);
            salida.flush();
        } catch (IOException e) {
            // El hilo lector detecta la caída y avisa a los oyentes.
        }
    }

    private void leer(Socket s, BufferedReader entrada) {
        String motivo = "end of stream";
        try {
            String linea;
            while ((linea = entrada.readLine()) != null) {
                if (linea.isEmpty()) {
                    continue;
                }
                if (procesaMensajes) {
                    int i = 0;
                    while (i < linea.length() && Character.isDigit(linea.charAt(i))) {
                        i++;
                    }
                    int codigo = 0;
                    try {
                        codigo = (i > 0) ? Integer.parseInt(linea.substring(0, i)) : 0;
                    } catch (NumberFormatException e) {
                        // demasiadas cifras: se queda en 0
                    }
                    if (i < linea.length() && linea.charAt(i) == ' ') {
                        i++;
                    }
                    MensajeRecibidoEvent ev = new MensajeRecibidoEvent(this, codigo, linea.substring(i));
                    for (MessageSocketListener o : oyentes) {
                        try {
                            o.mensajeRecibido(ev);
                        } catch (RuntimeException e) {
                            // un oyente que falla no detiene la lectura
                        }
                    }
                } else {
                    BuferRecibidoEvent ev = new BuferRecibidoEvent(this, linea);
                    for (MessageSocketListener o : oyentes) {
                        try {
                            o.buferRecibido(ev);
                        } catch (RuntimeException e) {
                        }
                    }
                }
            }
        } catch (IOException e) {
            motivo = e.getMessage();
        }
        synchronized (this) {
            abierto = false;
            cerrarSinError(s);
        }
        MensajeRecibidoEvent ev = new MensajeRecibidoEvent(this, 0, "Connection lost: " + motivo);
        for (MessageSocketListener o : oyentes) {
            try {
                o.errorSocket(ev);
            } catch (RuntimeException e) {
            }
        }
    }

    private static void cerrarSinError(Socket s) {
        try {
            s.close();
        } catch (IOException e) {
        }
    }
}
