/*
 * Checks the "Relación" window, opened once from the main window for the whole class. It covers
 * filtering by turn and view, the new-ticket button, marking a candidate present under the time
 * rule, manual linking of appointments, and a menu script. The window, the record table and the
 * server are shared across tests, which run in method-name order. A temporary shell script,
 * registered first in the scripts list, writes its arguments to a file so the script test can read
 * what it was given.
 */
package gestor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import gestor.datos.RegistroCandidatos;
import gestor.datos.TModelCandidatos;
import gestor.utiles.Global;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JMenuItem;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.grid.JGrid;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * La ventana "Relación" abierta desde la principal, sobre el día del servidor simulado. Por orden
 * de nombre: la lista del día se cuenta antes de que la vinculación añada citas.
 */
@TestMethodOrder(MethodOrderer.MethodName.class)
class FormCandidatosTest extends PruebaGestor {

    /**
     * Shared by every test; it is set once before any of them run.
     */
    static FormCandidatos relacion;
    /**
     * The file the script writes its arguments into.
     */
    static Path salidaScript;

    @BeforeAll
    static void abrirRelacion() throws Exception {
        // un script de candidato como los del ini: menú;programa;argumentos
        salidaScript = Files.createTempFile("script", ".txt");
        Path script = Files.createTempFile("script", ".sh");
        // printf writes each argument on its own line, so "-x" and a NIF give "-x\nNIF\n".
        Files.writeString(script, "#!/bin/sh\nprintf '%s\\n' \"$@\" > " + salidaScript + "\n");
        script.toFile().setExecutable(true);
        Configuracion conf = Configuracion.instanciaUnica();
        Configuracion.ScriptCandidato sc = conf.new ScriptCandidato(script.toString(), "Anotar NIF");
        sc.argumentos = "-x";
        // Index 0 makes it the first item of the grid's popup menu, which is the one the script
        // test clicks.
        conf.scriptsCandidato.add(0, sc);
        relacion = enEdt(() -> {
            Global.principal.abrirVentanaCandidatos();
            return Global.principal.formCandidatos;
        });
    }

    /** Selecciona el registro en la rejilla, con la vista de todos los turnos. */
    static void seleccionar(RegistroCandidatos reg) {
        enEdt(() -> {
            ((JComboBox<?>) campo(relacion, "cbTurno")).setSelectedIndex(2);
            JGrid grid = campo(relacion, "grid");
            TModelCandidatos modelo = campo(relacion, "modelo");
            // Compared by identity, so only that exact record object gets selected.
            for (int i = 0; i < modelo.getRowCount(); i++) {
                if (modelo.getRegistro(i) == reg) grid.changeSelection(i, 0, false, false);
            }
            return null;
        });
    }

    /**
     * Clicks synchronously on the EDT; a click that opens a modal dialog, such as Ángela's
     * btAnadir, must be deferred instead.
     */
    static void pulsar(String boton) {
        enEdt(() -> {
            ((JButton) campo(relacion, boton)).doClick();
            return null;
        });
    }

    @Test
    void laListaDelDiaSeFiltraPorTurnoYPorVista() throws Exception {
        JComboBox<?> turno = campo(relacion, "cbTurno");
        TModelCandidatos modelo = campo(relacion, "modelo");
        enEdt(() -> {
            // Index 1 shows only turn T.
            turno.setSelectedIndex(1);
            return null;
        });
        assertEquals("T", Global.main.getTurnoVisible());
        assertEquals(2, modelo.getRowCount(), "dos citas de tarde");
        assertEquals("Fernández Sáenz, Begoña", modelo.getRegistro(0).nombre);
        enEdt(() -> {
            turno.setSelectedIndex(2);
            return null;
        });
        assertEquals(8, modelo.getRowCount());

        // A counter ticket raises the all-turns count from 8 to 9.
        otroGestorPideTique("33333333P", "Sin Cita", "A");
        assertEquals(9, enEdt(() -> modelo.getRowCount()));
        enEdt(() -> {
            ((JCheckBox) campo(relacion, "ckbCitaPrevia")).doClick();
            return null;
        });
        assertEquals(8, modelo.getRowCount(), "sólo cita previa deja fuera el tique de mostrador");
        enEdt(() -> {
            ((JCheckBox) campo(relacion, "ckbCitaPrevia")).doClick();
            // resetComboTurno brings the visible turn back to the current one.
            relacion.resetComboTurno();
            return null;
        });
        assertEquals(Global.main.getTurno(), Global.main.getTurnoVisible());

        // "Imprimir tique" en sincronía con el formulario de nuevo tique
        enEdt(() -> {
            Global.principal.abreFormNuevoCandidato(null);
            ((JCheckBox) campo(relacion, "ckbImprimir")).doClick();
            return null;
        });
        assertTrue(Configuracion.instanciaUnica().imprimirTicket);
        assertTrue(((JCheckBox) campo(Global.principal.fichaNuevoCandidato, "ckbTicket")).isSelected());
        enEdt(() -> {
            ((JCheckBox) campo(Global.principal.fichaNuevoCandidato, "ckbTicket")).doClick();
            return null;
        });
        assertTrue(!((JCheckBox) campo(relacion, "ckbImprimir")).isSelected());
    }

    @Test
    void nuevoTiqueSobreUnRegistroRellenaElFormulario() {
        // Record 7 is in queue C, with its own NIF filled in.
        RegistroCandidatos reg = registro(7);
        seleccionar(reg);
        pulsar("btNuevoTique");
        FormNuevoCandidato f = Global.principal.fichaNuevoCandidato;
        assertTrue(f.isShowing());
        assertEquals(reg.nif, ((JTextField) campo(f, "edNif")).getText());
        assertEquals("C", f.letraCola);
        assertSame(reg, f.reg);
    }

    /** Con la cita dentro de diez minutos, "Presente" y espera el tique del servidor. */
    static void marcarPresenteEnHora(RegistroCandidatos reg) throws InterruptedException {
        // 600000 ms is ten minutes ahead, so the arrival counts as on time.
        reg.horaCita = new Timestamp(System.currentTimeMillis() + 600000);
        seleccionar(reg);
        pulsar("btPresente");
        esperar(() -> reg.tieneTicket());
    }

    @Test
    void presenteEnviaElCambioYElTiqueSeEmiteAquiConSusVinculadas() throws Exception {
        RegistroCandidatos maria = registro(3);
        marcarPresenteEnHora(maria);
        assertEquals("P", maria.estado);
        // The ticket is issued by this manager.
        assertEquals(Global.main.numeroGestor, maria.codigoGestor);
        assertTrue(maria.esCitaPrevia(), "el registro que vuelve del servidor conserva su niu");
        esperar(() -> tiqueMostrado(maria.numeroTicket));
        // María's linked appointment, record 4, turns X and points at ticket V-001.
        esperar(() -> registro(4).estado.equals("X"));
        assertEquals("V-001", registro(4).citaVinculada);
    }

    @Test
    void laReglaDeHoraDaSusCuatroResultados() throws Exception {
        long margen = Configuracion.instanciaUnica().margenPenalizacion;
        // cita = now − delay: −10 minutes (early), 2, 10 and 20 minutes late. The expected results
        // are the appointment hour, now, now plus margen, and refused.
        long[] retrasos = {-600000, 120000, 600000, 1200000};
        int[] ids = {1, 2, 5, 7};
        for (int i = 0; i < 4; i++) {
            RegistroCandidatos reg = registro(ids[i]);
            Timestamp cita = new Timestamp(System.currentTimeMillis() - retrasos[i]);
            reg.horaCita = cita;
            // The first three run in enEdt; the fourth is deferred because it opens a dialog that
            // contestar answers.
            if (i < 3) {
                long antes = System.currentTimeMillis();
                enEdt(() -> {
                    relacion.procesarPresente(reg, true);
                    return null;
                });
                long calculada = reg.horaCalculada.getTime();
                if (i == 0) assertEquals(cita, reg.horaCalculada, "en hora: la de la cita");
                if (i == 1) assertTrue(calculada >= antes && calculada <= System.currentTimeMillis(), "retraso leve: ahora");
                // Ten minutes late is penalised: horaCalculada lies between antes + margen and now
                // + margen.
                if (i == 2) assertTrue(calculada >= antes + margen && calculada <= System.currentTimeMillis() + margen, "penalizado");
                esperar(() -> reg.tieneTicket());
            } else {
                SwingUtilities.invokeLater(() -> relacion.procesarPresente(reg, true));
                assertTrue(contestar(0).contains("Fuera de plazo"));
                assertEquals(" ", reg.estado);
            }
        }
        // Record 7 is still blank on the server, so the refused arrival was never sent.
        assertEquals(" ", estadoEnServidor(7), "fuera de plazo no se envía");
    }

    @Test
    void laVinculacionManualEnviaElGrupoEntero() throws Exception {
        RegistroCandidatos raul = registro(6);
        marcarPresenteEnHora(raul);
        String tique = raul.numeroTicket;
        RegistroCandidatos angela = registro(5);
        // Adds Raúl, record 8 and Ángela in that order; only Ángela's click is deferred, since it
        // opens a message.
        for (RegistroCandidatos r : List.of(raul, registro(8), angela)) {
            seleccionar(r);
            if (r == angela) SwingUtilities.invokeLater(() -> ((JButton) campo(relacion, "btAnadir")).doClick());
            else pulsar("btAnadir");
        }
        // Ángela is refused as not in the same queue, so the group stays Raúl and record 8, with
        // citaMultiple 2 each.
        assertTrue(contestar(0).contains("misma cola"));
        pulsar("btVincular");
        esperar(() -> registro(8).estado.equals("X") && registro(8).citaVinculada.equals(tique));
        assertEquals(2, registro(8).citaMultiple);
        assertEquals(2, raul.citaMultiple);
        assertEquals("P", raul.estado);
        assertEquals("X", estadoEnServidor(8));

        // sin nadie presente: el origen pasa a presente y el grupo se vincula con el tique que recibe
        String hueco = LocalDate.now() + " 16:00:00.0";
        // Two queue-B appointments at 16:00 today, sent as if from another manager, with no one
        // present in the group.
        otroGestorEnvia(416, "2|90000001R|Cita Uno|" + hueco + "|B", "90000001R");
        otroGestorEnvia(416, "2|90000002W|Cita Dos|" + hueco + "|B", "90000002W");
        RegistroCandidatos uno = porNif("90000001R"), dos = porNif("90000002W");
        // Moved 10 and 11 minutes ahead, so the first is on time when linking marks it present.
        uno.horaCita = new Timestamp(System.currentTimeMillis() + 600000);
        dos.horaCita = new Timestamp(System.currentTimeMillis() + 660000);
        for (RegistroCandidatos r : List.of(uno, dos)) {
            seleccionar(r);
            pulsar("btAnadir");
        }
        pulsar("btVincular");
        // Both records must link to the ticket number that uno receives.
        esperar(() -> uno.tieneTicket() && uno.citaVinculada.equals(uno.numeroTicket) && dos.citaVinculada.equals(uno.numeroTicket));
        assertEquals("X", dos.estado);
        // The server is polled by dos's id until it shows X.
        esperar(() -> estadoEnServidor(dos.id).equals("X"));
    }

    @Test
    void unScriptDelMenuEjecutaSuProgramaConElNif() throws Exception {
        RegistroCandidatos reg = registro(7);
        seleccionar(reg);
        enEdt(() -> {
            JGrid grid = campo(relacion, "grid");
            ((JMenuItem) grid.getComponentPopupMenu().getComponent(0)).doClick();
            return null;
        });
        // Polls the file until the script has written both lines.
        esperar(() -> {
            try {
                // A read that throws counts as "not yet".
                return Files.readString(salidaScript).equals("-x\n" + reg.nif + "\n");
            } catch (Exception e) {
                return false;
            }
        });
    }
}
