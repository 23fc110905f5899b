// Sustituto (stand-in): hace las veces del servidor central de colas (el que lleva las mesas de los
// operadores y los monitores) para que el gestor pueda trabajar. Todas sus respuestas salen de un
// estado en memoria construido a partir de un fichero de datos del día (stubs/dia.txt).
package servidor;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Servidor simulado: TCP (una hebra por gestor) y UDP en el mismo puerto, sólo en la dirección de
 * bucle local. Cada línea es "codigo mensaje" en UTF-8. Todo lo que entra y sale se escribe en la
 * consola, y cada línea "CODIGO mensaje" tecleada se envía a todos los gestores.
 *
 * Uso: java -cp Gestor.jar servidor.ServidorSimulado [puerto] [fichero]
 */
public class ServidorSimulado {

    static final InetAddress DIRECCION_LOCAL = InetAddress.getLoopbackAddress();
    static final Timestamp HORA_NULA = new Timestamp(0);
    static final String SIN_VINCULO = "     ";
    static final int MINUTO_TARDE = 15 * 60;      // a partir de las 15:00 es turno de tarde
    static final int EN_TRANSITO = 3;
    static final int LIBRE = 2;

    // Parámetros del fichero
    String nombreServidor = "SERVIDOR";
    String turnoFijo = "";
    int mesasFijas = 0;
    boolean gestionHuecos = true;
    boolean automatico = false;
    long margenRetraso = 900000;
    long margenPenalizacion = 600000;

    // Estado del día
    final Map<String, String> salas = new LinkedHashMap<>();                 // id -> nombre
    final List<Cola> colas = new ArrayList<>();
    final Map<Integer, Candidato> candidatos = new LinkedHashMap<>();        // id -> registro
    final List<Candidato> historial = new ArrayList<>();                     // días anteriores
    final Map<String, TreeMap<Integer, Integer>> huecos = new LinkedHashMap<>(); // cola -> minuto -> libres
    final List<Mesa> mesas = new ArrayList<>();                              // por número
    final List<String> monitores = new ArrayList<>();
    final Map<String, Integer> numerosGestor = new HashMap<>();              // codigoGestor -> número
    int siguienteGestor = 1;
    int siguienteId = 1;
    int siguienteNiu = 1;

    // Red
    final CopyOnWriteArrayList<Conexion> conexiones = new CopyOnWriteArrayList<>();
    ServerSocket servidor;
    DatagramSocket udp;
    Thread hiloAceptar;
    volatile boolean parado = false;

    static final class Cola {
        int id;
        String letra;
        String descripcion;
        boolean citaPrevia;
        boolean cerrada;
        boolean especial;
        String sala;
        boolean nifObligatorio;
    }

    static final class Mesa {
        String nombre;
        String sala;
        int estado;
        String operador;
    }

    /** Registro de candidato con los 21 campos que lee el gestor. */
    static final class Candidato {
        int id;
        String nif = " ";
        String nombre = " ";
        Timestamp horaCita = HORA_NULA;
        String estado = " ";
        Timestamp horaCalculada = HORA_NULA;
        Timestamp horaAtendido = HORA_NULA;
        Timestamp horaPresente = HORA_NULA;
        Timestamp horaCalculada2 = HORA_NULA;
        String turno = "M";
        int citaMultiple = 1;
        String numeroTicket = " ";
        String cola = " ";
        String operador = " ";
        Timestamp horaFinalizado = HORA_NULA;
        String codigoEstadistico = " ";
        String citaVinculada = SIN_VINCULO;
        String codigoGestor = " ";
        String niu = " ";
        String mesa = " ";
        Timestamp horaEstimada = HORA_NULA;

        String registro() {
            Object[] campos = {id, nif, nombre, horaCita, estado, horaCalculada, horaAtendido, horaPresente,
                horaCalculada2, turno, citaMultiple, numeroTicket, cola, operador, horaFinalizado,
                codigoEstadistico, citaVinculada, codigoGestor, niu, mesa, horaEstimada};
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < campos.length; i++) {
                if (i > 0) {
                    sb.append('|');
                }
                sb.append(campos[i]);
            }
            return sb.toString();
        }
    }

    /** Un gestor conectado. */
    final class Conexion implements Runnable {
        final Socket socket;
        final Writer salida;
        volatile int numero = 0;

        Conexion(Socket socket) throws IOException {
            this.socket = socket;
            salida = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
        }

        String quien() {
            return numero > 0 ? "g" + numero : "g?";
        }

        synchronized void enviar(int codigo, String mensaje) {
            System.out.println("-> " + quien() + " " + codigo + " " + mensaje);
            try {
                salida.write(mensaje.isEmpty() ? codigo + "\n" : codigo + " " + mensaje + "\n");
                salida.flush();
            } catch (IOException e) {
                // la hebra lectora detecta la desconexión
            }
        }

        @Override
        public void run() {
            try {
                BufferedReader entrada = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
                String linea;
                while ((linea = entrada.readLine()) != null) {
                    if (linea.isEmpty()) {
                        continue;
                    }
                    int i = cifrasIniciales(linea);
                    int codigo = (i > 0) ? Integer.parseInt(linea.substring(0, i)) : 0;
                    String mensaje = resto(linea, i);
                    System.out.println("<- " + quien() + " " + codigo + " " + mensaje);
                    try {
                        atender(this, codigo, mensaje);
                    } catch (RuntimeException e) {
                        System.out.println("!! error atendiendo " + codigo + ": " + e);
                    }
                }
            } catch (IOException e) {
                // desconexión
            }
            conexiones.remove(this);
            cerrar();
            System.out.println("-- " + quien() + " desconectado");
        }

        void cerrar() {
            try {
                socket.close();
            } catch (IOException e) {
            }
        }
    }

    // ------------------------------------------------------------------ arranque y parada

    public static void main(String[] args) throws Exception {
        int puerto = args.length > 0 ? Integer.parseInt(args[0]) : puertoPorDefecto();
        String fichero = args.length > 1 ? args[1] : "stubs/dia.txt";
        ServidorSimulado s = iniciar(puerto, fichero);
        Thread consola = new Thread(s::leerConsola, "consola");
        consola.setDaemon(true);
        consola.start();
        s.hiloAceptar.join();
    }

    /** Carga el fichero y abre TCP y UDP en el puerto (sólo loopback). Las hebras son demonio. */
    public static ServidorSimulado iniciar(int puerto, String fichero) throws IOException {
        ServidorSimulado s = new ServidorSimulado();
        s.cargar(fichero);
        s.servidor = new ServerSocket();
        s.servidor.setReuseAddress(true);
        s.servidor.bind(new InetSocketAddress(DIRECCION_LOCAL, puerto));
        try {
            s.udp = new DatagramSocket(new InetSocketAddress(DIRECCION_LOCAL, puerto));
        } catch (IOException e) {
            s.servidor.close();
            throw e;
        }
        s.hiloAceptar = new Thread(s::aceptar, "aceptar");
        s.hiloAceptar.setDaemon(true);
        s.hiloAceptar.start();
        Thread hiloUdp = new Thread(s::contestarUdp, "udp");
        hiloUdp.setDaemon(true);
        hiloUdp.start();
        System.out.println("Servidor simulado '" + s.nombreServidor + "' en " + DIRECCION_LOCAL.getHostAddress() + ":" + puerto
                + " (TCP y UDP), fichero " + fichero + ": " + s.colas.size() + " colas, " + s.candidatos.size()
                + " citas, " + s.mesas.size() + " mesas, turno " + s.turnoActual());
        return s;
    }

    /** Cierra los sockets y las conexiones. */
    public void parar() {
        parado = true;
        try {
            servidor.close();
        } catch (IOException e) {
        }
        udp.close();
        for (Conexion c : conexiones) {
            c.cerrar();
        }
    }

    /** Envía una línea "CODIGO mensaje" a todos los gestores, como si se tecleara en la consola. */
    public void consola(String linea) {
        linea = linea.trim();
        int i = cifrasIniciales(linea);
        if (i == 0) {
            System.out.println("consola: se espera \"CODIGO mensaje\"");
            return;
        }
        int codigo = Integer.parseInt(linea.substring(0, i));
        String mensaje = resto(linea, i);
        synchronized (this) {
            if (codigo == 407) {
                cambiarMesaDesdeConsola(mensaje);
            }
            difundir(codigo, mensaje);
        }
    }

    static int puertoPorDefecto() {
        try (BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream("ConfiguracionGestor.ini"), StandardCharsets.ISO_8859_1))) {
            String linea;
            while ((linea = br.readLine()) != null) {
                String[] kv = linea.trim().split("=", 2);
                if (kv.length == 2 && kv[0].trim().equalsIgnoreCase("IpPort")) {
                    return Integer.parseInt(kv[1].trim());
                }
            }
        } catch (IOException | NumberFormatException e) {
        }
        return 5000;
    }

    void aceptar() {
        while (!parado) {
            try {
                Socket s = servidor.accept();
                Conexion c = new Conexion(s);
                conexiones.add(c);
                System.out.println("-- nueva conexión desde " + s.getRemoteSocketAddress());
                Thread t = new Thread(c, "gestor");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                if (!parado) {
                    System.out.println("!! error aceptando: " + e.getMessage());
                }
            }
        }
    }

    void contestarUdp() {
        byte[] bufer = new byte[1024];
        while (!parado) {
            try {
                DatagramPacket p = new DatagramPacket(bufer, bufer.length);
                udp.receive(p);
                String texto = new String(p.getData(), 0, p.getLength(), StandardCharsets.UTF_8).trim();
                boolean coincide = texto.equals(nombreServidor);
                System.out.println("UDP <- " + p.getSocketAddress() + " \"" + texto + "\"" + (coincide ? ": contesto" : ": no es mi nombre"));
                if (coincide) {
                    byte[] nombre = nombreServidor.getBytes(StandardCharsets.UTF_8);
                    udp.send(new DatagramPacket(nombre, nombre.length, p.getSocketAddress()));
                }
            } catch (IOException e) {
                if (!parado) {
                    System.out.println("!! error UDP: " + e.getMessage());
                }
            }
        }
    }

    void leerConsola() {
        try {
            BufferedReader br = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
            String linea;
            while ((linea = br.readLine()) != null) {
                if (!linea.trim().isEmpty()) {
                    consola(linea);
                }
            }
        } catch (IOException e) {
        }
        System.out.println("-- fin de la entrada de consola; el servidor sigue");
    }

    // ------------------------------------------------------------------ fichero de datos

    void cargar(String fichero) throws IOException {
        LocalDate hoy = LocalDate.now();
        Map<String, Integer> vinculos = new HashMap<>();
        int n = 0;
        try (BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(fichero), StandardCharsets.UTF_8))) {
            String linea;
            while ((linea = br.readLine()) != null) {
                n++;
                linea = linea.trim();
                if (linea.isEmpty() || linea.startsWith("#")) {
                    continue;
                }
                try {
                    if (linea.indexOf('|') >= 0) {
                        String[] campos = trocear(linea);
                        for (int i = 0; i < campos.length; i++) {
                            campos[i] = campos[i].trim();
                        }
                        cargarElemento(campos, hoy, vinculos);
                    } else {
                        String[] kv = linea.split("=", 2);
                        if (kv.length < 2) {
                            throw new IllegalArgumentException("se espera clave = valor");
                        }
                        cargarParametro(kv[0].trim().toLowerCase(), kv[1].trim());
                    }
                } catch (RuntimeException e) {
                    throw new IOException(fichero + ":" + n + ": " + e.getMessage() + ": " + linea, e);
                }
            }
        }
        // Las citas con el mismo código de vínculo forman un grupo de citaMultiple = tamaño
        for (Candidato c : candidatos.values()) {
            if (!c.citaVinculada.equals(SIN_VINCULO)) {
                c.citaMultiple = vinculos.get(c.citaVinculada);
            }
        }
        mesas.sort((a, b) -> Integer.parseInt(a.nombre) - Integer.parseInt(b.nombre));
    }

    void cargarParametro(String clave, String valor) {
        switch (clave) {
            case "servidor":
                nombreServidor = valor;
                break;
            case "turno":
                turnoFijo = valor.equalsIgnoreCase("auto") ? "" : valor.toUpperCase();
                break;
            case "mesas":
                mesasFijas = Integer.parseInt(valor);
                break;
            case "huecos":
                gestionHuecos = valor.equals("1");
                break;
            case "automatico":
                automatico = valor.equals("1");
                break;
            case "margenretraso":
                margenRetraso = Long.parseLong(valor);
                break;
            case "margenpenalizacion":
                margenPenalizacion = Long.parseLong(valor);
                break;
            default:
                throw new IllegalArgumentException("parámetro desconocido");
        }
    }

    void cargarElemento(String[] c, LocalDate hoy, Map<String, Integer> vinculos) {
        switch (c[0].toLowerCase()) {
            case "sala":
                salas.put(c[1], c[2]);
                break;
            case "cola": {
                Cola cola = new Cola();
                cola.id = colas.size() + 1;
                cola.letra = c[1];
                cola.descripcion = c[2];
                cola.citaPrevia = si(c[3]);
                cola.cerrada = si(c[4]);
                cola.especial = si(c[5]);
                cola.sala = c[6];
                cola.nifObligatorio = si(c[7]);
                colas.add(cola);
                break;
            }
            case "cita": {
                Candidato r = new Candidato();
                r.id = siguienteId++;
                r.horaCita = Timestamp.valueOf(LocalDateTime.of(hoy, LocalTime.parse(c[1])));
                r.turno = turnoDe(r.horaCita);
                r.nif = vacio(c[2]);
                r.nombre = vacio(c[3]);
                r.cola = c[4];
                r.niu = "·" + siguienteNiu++;
                if (c.length > 5 && !c[5].isEmpty()) {
                    r.citaVinculada = c[5];
                    vinculos.merge(c[5], 1, Integer::sum);
                }
                candidatos.put(r.id, r);
                break;
            }
            case "hueco": {
                LocalTime t = LocalTime.parse(c[2]);
                huecos.computeIfAbsent(c[1], k -> new TreeMap<>())
                        .merge(t.getHour() * 60 + t.getMinute(), Integer.parseInt(c[3]), Integer::sum);
                break;
            }
            case "mesa": {
                Mesa m = new Mesa();
                m.nombre = String.valueOf(Integer.parseInt(c[1]));
                m.sala = c[2];
                m.estado = Integer.parseInt(c[3]);
                m.operador = vacio(c.length > 4 ? c[4] : "");
                mesas.add(m);
                break;
            }
            case "monitor":
                monitores.add(c[1]);
                break;
            case "historial": {
                Candidato r = new Candidato();
                r.id = siguienteId++;
                LocalDateTime cita = LocalDateTime.parse(c[1].replace(' ', 'T'));
                r.horaCita = Timestamp.valueOf(cita);
                r.horaPresente = r.horaCita;
                r.horaCalculada = r.horaCita;
                r.horaCalculada2 = r.horaCita;
                r.horaAtendido = Timestamp.valueOf(LocalDateTime.of(cita.toLocalDate(), LocalTime.parse(c[2])));
                r.horaFinalizado = Timestamp.valueOf(LocalDateTime.of(cita.toLocalDate(), LocalTime.parse(c[3])));
                r.turno = turnoDe(r.horaCita);
                r.estado = "F";
                r.nif = vacio(c[4]);
                r.nombre = vacio(c[5]);
                r.cola = c[6];
                r.numeroTicket = vacio(c[7]);
                r.mesa = vacio(c[8]);
                r.operador = vacio(c[9]);
                historial.add(r);
                break;
            }
            default:
                throw new IllegalArgumentException("tipo desconocido");
        }
    }

    // ------------------------------------------------------------------ mensajes de los gestores

    synchronized void atender(Conexion g, int codigo, String mensaje) {
        String[] p = trocear(mensaje);
        switch (codigo) {
            case 401: // conexión: codigoGestor|0
                Integer numero = numerosGestor.get(p[0]);
                if (numero == null) {
                    numero = siguienteGestor++;
                    numerosGestor.put(p[0], numero);
                }
                g.numero = numero;
                g.enviar(401, "gestor=" + numero + "|turno=" + turnoActual() + "|mesas=" + mesasFijas
                        + "|huecos=" + (gestionHuecos ? 1 : 0) + "|automatico=" + (automatico ? 1 : 0)
                        + "|margenRetraso=" + margenRetraso + "|margenPenalizacion=" + margenPenalizacion);
                break;

            case 411: // toda la tabla del día
                enviarDia(g);
                break;

            case 417: // salas y puestos
                StringBuilder sb = new StringBuilder();
                for (Map.Entry<String, String> s : salas.entrySet()) {
                    sb.append(sb.length() > 0 ? "|" : "").append(s.getKey()).append('>').append(s.getValue());
                }
                g.enviar(424, sb.toString());
                sb.setLength(0);
                for (Mesa m : mesas) {
                    sb.append(sb.length() > 0 ? "|" : "").append(m.nombre).append('>').append(m.sala);
                }
                g.enviar(425, sb.toString());
                break;

            case 412: // nuevo tique: gestor|nif|nombre|hora|cola|_ignorarHuecos
                nuevoTique(g, p);
                break;

            case 416: // cita en un hueco: gestor|nif|nombre|hora|cola
                nuevaCita(g, p);
                break;

            case 413: // modificación de un registro
                modificar(g, p);
                break;

            case 415: // datos de un NIF
                datosNif(g, mensaje.trim());
                break;

            case 406: // monitores conectados
                g.enviar(413, String.join("|", monitores));
                break;

            case 402: // gestor|true o gestor|false
                automatico = p.length > 1 && p[1].trim().equalsIgnoreCase("true");
                difundir(110, automatico ? "Automatico" : "Manual");
                break;

            case 404: { // id|mesa
                Candidato r = buscarCandidato(p[0]);
                Mesa m = buscarMesa(p.length > 1 ? p[1] : "");
                if (r == null || m == null) {
                    System.out.println("!! 404: candidato o mesa desconocidos: " + mensaje);
                } else {
                    enviarAMesa(r, m);
                }
                break;
            }

            case 403: // siguiente
                siguiente();
                break;

            case 420:
            case 423: // origen|codigoGestor|texto
                System.out.println("** MENSAJE de " + p[0] + (codigo == 420 ? " al administrador: " : " a todos los operadores: ")
                        + (p.length > 2 ? p[2].replace("#", " / ") : ""));
                g.enviar(422, "administrador");
                break;

            case 421: // origen|mesa|texto
                String mesa = p.length > 1 ? p[1] : "";
                System.out.println("** MENSAJE de " + p[0] + " a la mesa " + mesa + ": " + (p.length > 2 ? p[2].replace("#", " / ") : ""));
                g.enviar(422, mesa);
                break;

            case 422:
                System.out.println("** " + g.quien() + " confirma la lectura del mensaje de " + mensaje);
                break;

            case 426:
                System.out.println("** hora de " + g.quien() + ": " + mensaje);
                break;

            default:
                System.out.println("** mensaje no tratado: " + codigo + " " + mensaje);
        }
    }

    void enviarDia(Conexion g) {
        g.enviar(114, "");
        for (Cola c : colas) {
            String sala = salas.containsKey(c.sala) ? c.sala : "0";
            String nombreSala = salas.getOrDefault(c.sala, " ");
            g.enviar(404, c.id + "|" + c.letra + "|" + c.descripcion + "|0|" + ultimoTique(c.letra) + "|1|0|" + uno(c.citaPrevia)
                    + "|" + uno(c.cerrada) + "|0|0|" + sala + "|0|" + nombreSala + "|" + uno(c.nifObligatorio) + "|" + uno(c.especial));
        }
        g.enviar(402, String.valueOf(candidatos.size()));
        for (Candidato r : candidatos.values()) {
            g.enviar(403, r.registro());
        }
        for (Map.Entry<String, TreeMap<Integer, Integer>> h : huecos.entrySet()) {
            for (String turno : new String[] {"M", "T"}) {
                StringBuilder mapa = new StringBuilder();
                for (Map.Entry<Integer, Integer> e : h.getValue().entrySet()) {
                    boolean deTarde = e.getKey() >= MINUTO_TARDE;
                    if (e.getValue() > 0 && deTarde == turno.equals("T")) {
                        mapa.append(String.format("%04d%02d", e.getKey(), Math.min(e.getValue(), 99)));
                    }
                }
                if (mapa.length() > 0) {
                    g.enviar(419, h.getKey() + "|" + turno + "|" + mapa);
                }
            }
        }
        for (Mesa m : mesas) {
            g.enviar(407, m.nombre + "|" + m.estado + "|" + m.operador);
        }
    }

    void nuevoTique(Conexion g, String[] p) {
        if (p.length < 5) {
            System.out.println("!! 412: faltan campos");
            return;
        }
        Timestamp ahora = new Timestamp(System.currentTimeMillis());
        Candidato r = new Candidato();
        r.id = siguienteId++;
        r.nif = vacio(p[1]);
        r.nombre = vacio(p[2]);
        Timestamp hora = hora(p[3]);
        r.horaCita = hora.getTime() == 0 ? ahora : hora;
        r.horaCalculada = r.horaCita;
        r.horaCalculada2 = r.horaCalculada.after(ahora) ? r.horaCalculada : ahora;
        r.horaPresente = ahora;
        r.estado = "P";
        r.turno = turnoDe(r.horaCita);
        r.cola = p[4];
        r.numeroTicket = siguienteTique(r.cola);
        r.codigoGestor = numeroDe(g, p[0]);
        candidatos.put(r.id, r);
        difundir(405, r.registro());
    }

    void nuevaCita(Conexion g, String[] p) {
        if (p.length < 5) {
            System.out.println("!! 416: faltan campos");
            return;
        }
        Timestamp hora = hora(p[3]);
        String cola = p[4];
        LocalTime t = hora.toLocalDateTime().toLocalTime();
        int minuto = t.getHour() * 60 + t.getMinute();
        TreeMap<Integer, Integer> libres = huecos.get(cola);
        Integer cuantos = libres == null ? null : libres.get(minuto);
        if (hora.getTime() == 0 || cuantos == null || cuantos <= 0) {
            System.out.println("!! 416: no queda hueco libre en la cola " + cola + " a las " + t);
            return;
        }
        libres.put(minuto, cuantos - 1);
        Candidato r = new Candidato();
        r.id = siguienteId++;
        r.nif = vacio(p[1]);
        r.nombre = vacio(p[2]);
        r.horaCita = hora;
        r.turno = turnoDe(hora);
        r.cola = cola;
        r.niu = "·" + siguienteNiu++;
        r.codigoGestor = numeroDe(g, p[0]);
        candidatos.put(r.id, r);
        difundir(418, r.registro());
        difundir(417, cola + "|" + hora + "|1");
    }

    void modificar(Conexion g, String[] c) {
        if (c.length < 20) {
            System.out.println("!! 413: pocos campos (" + c.length + ")");
            return;
        }
        Candidato r = buscarCandidato(c[0]);
        if (r == null) {
            System.out.println("!! 413: candidato desconocido " + c[0]);
            return;
        }
        r.nif = vacio(c[1]);
        r.nombre = vacio(c[2]);
        r.horaCita = hora(c[3]);
        r.estado = vacio(c[4]);
        r.horaCalculada = hora(c[5]);
        r.horaAtendido = hora(c[6]);
        r.horaPresente = hora(c[7]);
        r.horaCalculada2 = hora(c[8]);
        r.turno = vacio(c[9]);
        try {
            r.citaMultiple = Integer.parseInt(c[10].trim());
        } catch (NumberFormatException e) {
            r.citaMultiple = 1;
        }
        r.numeroTicket = vacio(c[11]);
        r.cola = vacio(c[12]);
        r.operador = vacio(c[13]);
        r.horaFinalizado = hora(c[14]);
        r.codigoEstadistico = vacio(c[15]);
        r.citaVinculada = vacio(c[16]);
        r.codigoGestor = vacio(c[17]);
        r.niu = vacio(c[18]);
        r.mesa = vacio(c[19]);
        if (r.estado.equals("P") && r.numeroTicket.trim().length() <= 2) {
            r.numeroTicket = siguienteTique(r.cola);
            r.codigoGestor = numeroDe(g, r.codigoGestor);
            difundir(405, r.registro());
        } else {
            difundir(406, r.registro());
        }
    }

    void datosNif(Conexion g, String nif) {
        List<String> regs = new ArrayList<>();
        for (Candidato r : candidatos.values()) {
            if (r.nif.equalsIgnoreCase(nif)) {
                regs.add(r.registro());
            }
        }
        for (Candidato r : historial) {
            if (r.nif.equalsIgnoreCase(nif)) {
                regs.add(r.registro());
            }
        }
        g.enviar(111, regs.isEmpty() ? "TIQUE NO ENCONTRADO" : String.join("##", regs));
    }

    void siguiente() {
        Candidato primero = null;
        for (Candidato r : candidatos.values()) {
            if (r.estado.equals("P") && (primero == null || r.horaCalculada.before(primero.horaCalculada)
                    || (r.horaCalculada.equals(primero.horaCalculada) && r.horaPresente.before(primero.horaPresente)))) {
                primero = r;
            }
        }
        Mesa libre = null;
        for (Mesa m : mesas) {
            if (m.estado == LIBRE) {
                libre = m;
                break;
            }
        }
        if (primero == null || libre == null) {
            System.out.println("** siguiente: " + (primero == null ? "no hay nadie presente" : "no hay mesa libre"));
            return;
        }
        enviarAMesa(primero, libre);
    }

    void enviarAMesa(Candidato r, Mesa m) {
        r.estado = "D";
        r.mesa = m.nombre;
        r.operador = m.operador;
        r.horaAtendido = new Timestamp(System.currentTimeMillis());
        m.estado = EN_TRANSITO;
        difundir(406, r.registro());
        difundir(407, m.nombre + "|" + EN_TRANSITO + "|" + r.registro());
    }

    void cambiarMesaDesdeConsola(String mensaje) {
        String[] p = mensaje.split("\\|", 3);
        Mesa m = buscarMesa(p[0]);
        if (m == null || p.length < 2) {
            System.out.println("consola: mesa desconocida o sin estado; se envía igualmente");
            return;
        }
        try {
            m.estado = Integer.parseInt(p[1].trim());
        } catch (NumberFormatException e) {
            System.out.println("consola: estado no numérico");
        }
        if (p.length == 3 && p[2].length() < 50) {
            m.operador = vacio(p[2]);
        }
    }

    void difundir(int codigo, String mensaje) {
        for (Conexion c : conexiones) {
            c.enviar(codigo, mensaje);
        }
    }

    // ------------------------------------------------------------------ utilidades

    Candidato buscarCandidato(String id) {
        try {
            return candidatos.get(Integer.parseInt(id.trim()));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    Mesa buscarMesa(String nombre) {
        for (Mesa m : mesas) {
            if (m.nombre.equals(nombre.trim())) {
                return m;
            }
        }
        return null;
    }

    /** Mayor número de tique dado en la cola (0 si ninguno). */
    int ultimoTique(String cola) {
        int max = 0;
        String prefijo = cola + "-";
        for (Candidato r : candidatos.values()) {
            if (r.numeroTicket.startsWith(prefijo)) {
                try {
                    max = Math.max(max, Integer.parseInt(r.numeroTicket.substring(prefijo.length()).trim()));
                } catch (NumberFormatException e) {
                }
            }
        }
        return max;
    }

    String siguienteTique(String cola) {
        return String.format("%s-%03d", cola, ultimoTique(cola) + 1);
    }

    String turnoActual() {
        if (!turnoFijo.isEmpty()) {
            return turnoFijo;
        }
        LocalTime t = LocalTime.now();
        return t.getHour() * 60 + t.getMinute() < MINUTO_TARDE ? "M" : "T";
    }

    static String turnoDe(Timestamp hora) {
        LocalTime t = hora.toLocalDateTime().toLocalTime();
        return t.getHour() * 60 + t.getMinute() < MINUTO_TARDE ? "M" : "T";
    }

    static String numeroDe(Conexion g, String otro) {
        return g.numero > 0 ? String.valueOf(g.numero) : vacio(otro);
    }

    static Timestamp hora(String s) {
        try {
            return Timestamp.valueOf(s.trim());
        } catch (IllegalArgumentException e) {
            return HORA_NULA;
        }
    }

    static String vacio(String s) {
        return (s == null || s.isEmpty()) ? " " : s;
    }

    static boolean si(String s) {
        return s.equalsIgnoreCase("S");
    }

    static String uno(boolean b) {
        return b ? "1" : "0";
    }

    /** Trocea por '|' conservando los campos vacíos; los campos se recortan sólo al leer el fichero. */
    static String[] trocear(String s) {
        return s.split("\\|", -1);
    }

    static int cifrasIniciales(String linea) {
        int i = 0;
        while (i < linea.length() && i < 9 && Character.isDigit(linea.charAt(i))) {
            i++;
        }
        return i;
    }

    static String resto(String linea, int i) {
        if (i < linea.length() && linea.charAt(i) == ' ') {
            i++;
        }
        return linea.substring(i);
    }
}
