/*
 * Starts the manager in a second JVM from a temporary directory and checks that one server console
 * command ends both that process and this one. A second test checks that the exit menu asks for
 * confirmation before exiting. System.exit calls in this JVM go through a security manager that
 * records each status and blocks the exit. That manager is removed after each test.
 */
package gestor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.Permission;
import java.util.concurrent.TimeUnit;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * Arranque como programa aparte buscando el servidor por UDP, cierre urgente y salida con
 * confirmación. Las salidas del gestor de esta JVM se anotan en vez de terminarla.
 */
class ArranqueTest extends PruebaGestor {

    /**
     * Exit statuses in call order. It is a StringBuffer because the test thread polls it while
     * other threads append to it.
     */
    static final StringBuffer salidas = new StringBuffer();

    @SuppressWarnings("removal")
    static void anotarSalidas() {
        salidas.setLength(0);
        // checkPermission is left empty, so every other permission is still granted.
        System.setSecurityManager(new SecurityManager() {
            public void checkPermission(Permission p) {
            }
            public void checkExit(int estado) {
                salidas.append(estado);
                // Throwing blocks the exit, so one exit is read as "0" and does not end the test
                // run.
                throw new SecurityException("salida anotada");
            }
        });
    }

    @AfterEach
    @SuppressWarnings("removal")
    void dejarSalir() {
        // Removing the manager lets later tests and the runner exit normally.
        System.setSecurityManager(null);
    }

    @Test
    void otroGestorArrancaPorUdpYElCierreUrgenteLosTermina() throws Exception {
        anotarSalidas();
        Path dir = Files.createTempDirectory("gestor");
        // The ini is written into the directory that directory(dir) below makes the child's
        // working directory.
        Files.writeString(dir.resolve("ConfiguracionGestor.ini"), "nombreServidor=COLAS-PRUEBA\nIpPort=5000\ngestorPrincipal=si\n");
        // Uses this JVM's java binary and class path, so the child runs the same code; inheritIO
        // sends its output to this console.
        Process hijo = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
                "-cp", System.getProperty("java.class.path"), "gestor.Main", "gestor=HIJO")
                .directory(dir.toFile()).inheritIO().start();
        // The console command goes out only once the server has logged this line from g2.
        esperar(() -> consolaServidor.toString().contains("<- g2 411 2"));
        servidor.consola("80 ");
        // Waits at most 20 seconds, then requires exit status 0.
        assertTrue(hijo.waitFor(20, TimeUnit.SECONDS), "el gestor aparte termina");
        assertEquals(0, hijo.exitValue());
        // The same command also ends this manager, seen as exactly one recorded exit with status
        // 0.
        esperar(() -> salidas.toString().equals("0"));
    }

    @Test
    void salirPideConfirmacion() throws Exception {
        anotarSalidas();
        SwingUtilities.invokeLater(() -> ((javax.swing.JMenuItem) campo(gestor.utiles.Global.principal, "menuSalir1")).doClick());
        // Answering no must leave salidas empty, meaning no exit was attempted.
        assertTrue(contestar(JOptionPane.NO_OPTION).contains("cerrar la aplicaci"));
        assertEquals("", salidas.toString());
        SwingUtilities.invokeLater(() -> ((javax.swing.JMenuItem) campo(gestor.utiles.Global.principal, "menuSalir1")).doClick());
        // This time the answer is yes, which must give exactly one exit with status 0.
        contestar(JOptionPane.YES_OPTION);
        esperar(() -> salidas.toString().equals("0"));
    }
}
