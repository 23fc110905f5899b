package gestor;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import gestor.datos.RegistroCandidatos;
import gestor.datos.TablaCandidatos;
import gestor.utiles.Fecha;
import gestor.utiles.Global;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;

import servidor.ServidorSimulado;
import sockets.MessageSocket;

/**
 * Arranca el servidor simulado en el puerto del ConfiguracionGestor.ini y el gestor real contra él,
 * como lo arranca el README. Cada clase de prueba corre en su propia JVM (pom.xml).
 */
abstract class PruebaGestor {

    static ServidorSimulado servidor;
    /** Lo que el servidor simulado escribe en su consola. */
    static final StringBuffer consolaServidor = new StringBuffer();

    @BeforeAll
    static void arrancar() throws Exception {
        PrintStream salida = System.out;
        System.setOut(new PrintStream(new OutputStream() {
            public void write(int b) {
                salida.write(b);
                consolaServidor.append((char) b);
            }
        }, true, "ISO-8859-1"));
        servidor = ServidorSimulado.iniciar(5000, "stubs/dia.txt");
        Main.main(new String[] {"gestor=PRUEBA"});
        esperar(() -> Global.principal != null && TablaCandidatos.getTablaCandidatos().cargada
                && Global.principal.puestos.size() > 0);
    }

    @AfterAll
    static void parar() {
        servidor.parar();
    }

    /** Abre el formulario "Nuevo" con esos datos y la cola elegida por su letra. */
    static void rellenarNuevo(String nif, String nombre, char cola) {
        enEdt(() -> {
            Global.principal.abreFormNuevoCandidato(null);
            FormNuevoCandidato f = Global.principal.fichaNuevoCandidato;
            ((JTextField) campo(f, "edNif")).setText(nif);
            ((JTextField) campo(f, "edNombre")).setText(nombre);
            f.buscaColaTeclaPulsada(cola);
            return null;
        });
    }

    /** Pulsa "Solicitar Tique" sin esperar: puede abrir diálogos modales. */
    static void solicitar() {
        SwingUtilities.invokeLater(() -> Global.principal.fichaNuevoCandidato.mandarPeticion());
    }

    /** Pide un tique desde el formulario "Nuevo", confirmando la pregunta. */
    static void pedirTique(String nif, String nombre, char cola) throws Exception {
        rellenarNuevo(nif, nombre, cola);
        solicitar();
        assertTrue(contestar(JOptionPane.YES_OPTION).contains("Confirme emisión de tique"));
    }

    /** Otro gestor, por su propia conexión, pide un tique: el 405 llega a todos. */
    static void otroGestorPideTique(String nif, String nombre, String cola) throws InterruptedException {
        otroGestorEnvia(412, "2|" + nif + "|" + nombre + "|" + Fecha.horaNula + "|" + cola + "|_ignorarHuecos", nif);
    }

    /** Otro gestor, por su propia conexión, pide un tique (412) o una cita (416) y llega su registro. */
    static void otroGestorEnvia(int codigo, String mensaje, String nif) throws InterruptedException {
        MessageSocket otro = new MessageSocket();
        otro.setHost("127.0.0.1");
        otro.setPuerto(5000);
        otro.open();
        otro.enviar("OTRO|0", 401);
        otro.enviar(mensaje, codigo);
        esperar(() -> porNif(nif) != null);
    }

    /** Último registro del día con ese NIF, pase o no el filtro de la vista. */
    static RegistroCandidatos porNif(String nif) {
        return enEdt(() -> {
            RegistroCandidatos r = null;
            for (RegistroCandidatos rc : PruebaGestor.<List<RegistroCandidatos>>campo(TablaCandidatos.getTablaCandidatos(), "datosTotal")) {
                if (rc.nif.equals(nif)) r = rc;
            }
            return r;
        });
    }

    /** Registro del día por su id. */
    static RegistroCandidatos registro(int id) {
        return enEdt(() -> {
            TablaCandidatos t = TablaCandidatos.getTablaCandidatos();
            return PruebaGestor.<List<RegistroCandidatos>>campo(t, "datosTotal").get(t.buscarPorIdEnTotal(id));
        });
    }

    /** El servidor simulado recibió del gestor 1 ese mensaje. */
    static boolean servidorRecibio(String mensaje) {
        return consolaServidor.toString().contains("<- g1 " + new String(mensaje.getBytes(StandardCharsets.UTF_8), StandardCharsets.ISO_8859_1));
    }

    /** Estado que guarda el servidor simulado para un registro. */
    static String estadoEnServidor(int id) {
        return campo(PruebaGestor.<java.util.Map<?, ?>>campo(servidor, "candidatos").get(id), "estado");
    }

    /** Tique mostrado por FormTicketVisual. */
    static boolean tiqueMostrado(String tique) {
        return visibles(FormTicketVisual.class).stream()
                .anyMatch(v -> ((JLabel) campo(v, "lbTicket")).getText().equals(tique));
    }

    /** Evalúa en el hilo de Swing, donde el gestor atiende los mensajes. */
    static <T> T enEdt(Supplier<T> s) {
        if (SwingUtilities.isEventDispatchThread()) return s.get();
        AtomicReference<T> r = new AtomicReference<>();
        try {
            SwingUtilities.invokeAndWait(() -> r.set(s.get()));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        return r.get();
    }

    static void esperar(Supplier<Boolean> condicion) throws InterruptedException {
        long fin = System.currentTimeMillis() + 10000;
        while (!enEdt(condicion)) {
            if (System.currentTimeMillis() > fin) fail("no se cumplió a tiempo");
            Thread.sleep(50);
        }
    }

    /** Diálogos visibles de una clase. */
    static <T extends Window> List<T> visibles(Class<T> clase) {
        return enEdt(() -> {
            List<T> l = new ArrayList<>();
            for (Window w : Window.getWindows()) if (clase.isInstance(w) && w.isShowing()) l.add(clase.cast(w));
            return l;
        });
    }

    /** Espera un JOptionPane visible y lo contesta con el valor dado; devuelve su mensaje. */
    static String contestar(Object valor) throws InterruptedException {
        AtomicReference<JOptionPane> panel = new AtomicReference<>();
        esperar(() -> {
            for (JDialog d : visibles(JDialog.class)) {
                JOptionPane op = buscar(d, JOptionPane.class);
                if (op != null) {
                    panel.set(op);
                    return true;
                }
            }
            return false;
        });
        return enEdt(() -> {
            panel.get().setValue(valor);
            return String.valueOf(panel.get().getMessage());
        });
    }

    static <T> T buscar(Container c, Class<T> clase) {
        for (Component h : c.getComponents()) {
            if (clase.isInstance(h)) return clase.cast(h);
            if (h instanceof Container) {
                T t = buscar((Container) h, clase);
                if (t != null) return t;
            }
        }
        return null;
    }

    /** Campo privado de un formulario, por su nombre. */
    @SuppressWarnings("unchecked")
    static <T> T campo(Object objeto, String nombre) {
        try {
            Field f = objeto.getClass().getDeclaredField(nombre);
            f.setAccessible(true);
            return (T) f.get(objeto);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
