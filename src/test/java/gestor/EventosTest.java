/*
 * Drives the main window through nine tests run in a fixed order. The order matters because they
 * share one server, the record table, the mesas and the modes, and later tests depend on what
 * earlier ones left behind. Clicks are made on the EDT, either deferred with invokeLater when they
 * open modal dialogs or run inside enEdt. Private fields are reached through campo. Checks are
 * made on records, on lines the server received, on window state, and on jobs captured by
 * ImpresoraDePrueba.
 */
package gestor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import gestor.datos.TablaHuecos;
import gestor.utiles.Global;

import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.file.Files;
import java.sql.Timestamp;
import java.time.LocalDate;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.grid.JGrid;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import servidor.ServidorSimulado;

/**
 * Mesas, modo automático, mensajes, datos de un NIF, listado, eventos del servidor, lector de
 * tarjetas y pérdida de la conexión, desde la ventana principal.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class EventosTest extends PruebaGestor {

    /**
     * Deferred with invokeLater so that a modal dialog opened by the click does not block the
     * caller; a wait or a contestar must follow.
     */
    static void pulsar(Object formulario, String boton) {
        SwingUtilities.invokeLater(() -> ((javax.swing.AbstractButton) campo(formulario, boton)).doClick());
    }

    /**
     * Selects the main grid row whose first column holds the NIF's name.
     */
    static void seleccionarPresente(String nif) {
        enEdt(() -> {
            FormPrincipal p = Global.principal;
            JGrid grid = campo(p, "grid");
            // changeSelection with no toggle or extend replaces the selection, so if several rows
            // match, the last one stays selected.
            for (int i = 0; i < p.tmPresentes.getRowCount(); i++) {
                if (p.tmPresentes.getValueAt(i, 0).equals(porNif(nif).nombre)) grid.changeSelection(i, 0, false, false);
            }
            return null;
        });
    }

    @Test
    @Order(1)
    void unClicEnUnaMesaLibreLeEnviaElPresenteSeleccionado() throws Exception {
        // Creates ticket A-001 for this NIF as if another manager had asked for it.
        otroGestorPideTique("66666666Q", "Enviado Amesa", "A");
        seleccionarPresente("66666666Q");
        FormPrincipal.Puesto mesa1 = Global.principal.puestos.get("1");
        enEdt(() -> {
            // A single left click, dispatched straight to the mesa button on the EDT.
            mesa1.boton.dispatchEvent(new MouseEvent(mesa1.boton, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(),
                    0, 5, 5, 1, false, MouseEvent.BUTTON1));
            return null;
        });
        // Waits on both sides of the hand-off: the mesa's estado becomes 3 and the record's estado
        // becomes D.
        esperar(() -> mesa1.estado == 3 && porNif("66666666Q").estado.equals("D"));
        assertEquals("1", porNif("66666666Q").mesa);
        assertTrue(((JTextArea) campo(Global.principal, "areaMensajes")).getText().contains("Enviado A-001 - Enviado Amesa a la mesa 1"));
        assertTrue(((JTextArea) campo(Global.principal, "avisoVisible")).getText().contains("Mesa: 1"));
        assertTrue(mesa1.boton.getToolTipText().contains("atendiendo A-001"));
    }

    @Test
    @Order(2)
    void siguienteEnviaElPrimerPresenteALaPrimeraMesaLibre() throws Exception {
        // After this line, Siguiente must send the ticket to mesa 2, because mesa 1 is busy from
        // the previous test.
        servidor.consola("407 2|2|Jesús Martín");
        otroGestorPideTique("77777777B", "Siguiente Enlacola", "A");
        pulsar(Global.principal, "btSiguiente");
        esperar(() -> porNif("77777777B").estado.equals("D"));
        assertEquals("2", porNif("77777777B").mesa);
        assertEquals(3, Global.principal.puestos.get("2").estado);
    }

    @Test
    @Order(3)
    void elModoAutomaticoSeConfirmaConLosMonitoresYElServidorPuedeQuitarlo() throws Exception {
        // The confirmation lists the monitors; answering yes turns automatic mode on and disables
        // Siguiente.
        pulsar(Global.principal, "cbxModoAutomatico");
        assertTrue(contestar(JOptionPane.YES_OPTION).contains("Monitor planta baja"));
        esperar(() -> Global.modoAutomatico);
        assertFalse(((JButton) campo(Global.principal, "btSiguiente")).isEnabled());
        // The server takes automatic mode away: after its message is answered, the checkbox is off
        // and Siguiente is enabled again.
        servidor.consola("412 ");
        assertTrue(contestar(0).contains("PROBLEMAS CON LOS MONITORES"));
        assertFalse(((JCheckBox) campo(Global.principal, "cbxModoAutomatico")).isSelected());
        assertTrue(((JButton) campo(Global.principal, "btSiguiente")).isEnabled(), "Siguiente sigue al modo manual");
        servidor.consola("110 Automatico");
        // Global.modoAutomatico sigue a true desde el primer 110: se espera al botón
        esperar(() -> !((JButton) campo(Global.principal, "btSiguiente")).isEnabled());
        // Manual must clear the flag again.
        servidor.consola("110 Manual");
        esperar(() -> !Global.modoAutomatico);
    }

    @Test
    @Order(4)
    void losMensajesSalenSeConfirmanYLosQueLleganSeAgradecen() throws Exception {
        // Administrator message: escribirMensaje fills it in, sends it and accepts the receipt.
        pulsar(Global.principal, "menuMensajeAdministrador");
        escribirMensaje("Falta papel\nen la impresora");

        // clic derecho en una mesa: mensaje a su operador
        FormPrincipal.Puesto mesa3 = Global.principal.puestos.get("3");
        enEdt(() -> {
            // A right-button release with popupTrigger set opens the mesa's context menu, which
            // holds menuitemMensajeMesa.
            mesa3.boton.dispatchEvent(new MouseEvent(mesa3.boton, MouseEvent.MOUSE_RELEASED, System.currentTimeMillis(),
                    0, 5, 5, 1, true, MouseEvent.BUTTON3));
            return null;
        });
        pulsar(Global.principal, "menuitemMensajeMesa");
        escribirMensaje("Voy");
        // The sent line carries the sender, the mesa and the text, separated by "|".
        assertTrue(servidorRecibio("421 gestor1|3|Voy"));

        // Incoming message from mesa 3; the "#" in the text must appear as a line break in the
        // dialog, as checked below.
        servidor.consola("421 3|gestor1|¿Puedes#venir?");
        String texto = contestar(0);
        assertTrue(texto.contains("Nuria Peñalver") && texto.contains("¿Puedes\nvenir?"));
        // After the dialog is answered, the server must receive "422 3".
        esperar(() -> servidorRecibio("422 3"));
    }

    /** Escribe y envía el texto en el DlgMensaje abierto; el servidor confirma con 422. */
    static void escribirMensaje(String texto) throws InterruptedException {
        esperar(() -> !visibles(DlgMensaje.class).isEmpty());
        enEdt(() -> {
            DlgMensaje d = visibles(DlgMensaje.class).get(0);
            ((JTextArea) campo(d, "memo")).setText(texto);
            ((JButton) campo(d, "btEnviar")).doClick();
            return null;
        });
        assertEquals("EL MENSAJE HA SIDO RECIBIDO", contestar(0));
    }

    @Test
    @Order(5)
    void lasVisitasDeUnNifSePaginanYLosErroresSeAvisan() throws Exception {
        pulsar(Global.principal, "menuPedirDatosNif");
        // A lower-case letter still finds the NIF's four visits.
        contestarEntrada("12345678z");
        esperar(() -> !visibles(FormInformacionTiket.class).isEmpty());
        FormInformacionTiket f = visibles(FormInformacionTiket.class).get(0);
        // The label reads current:total, and jBSiguiente moves it to 2 of 4.
        assertEquals("1:4", ((JLabel) campo(f, "lRegistros")).getText());
        enEdt(() -> {
            ((JButton) campo(f, "jBSiguiente")).doClick();
            // Disposing in the same EDT task still leaves the label readable afterwards.
            f.dispose();
            return null;
        });
        assertEquals("2:4", ((JLabel) campo(f, "lRegistros")).getText());

        pulsar(Global.principal, "menuPedirDatosNif");
        contestarEntrada("99999999R");
        // An unknown NIF and a NIF that is too short each get their own message.
        assertTrue(contestar(0).contains("no está registrado"));
        pulsar(Global.principal, "menuPedirDatosNif");
        contestarEntrada("1234");
        assertTrue(contestar(0).contains("9 caracteres"));
    }

    /**
     * Answers every visible input dialog with the text and OK.
     */
    static void contestarEntrada(String texto) throws InterruptedException {
        // Waits for a dialog that holds a JOptionPane, since the menu click was deferred.
        esperar(() -> visibles(javax.swing.JDialog.class).stream().anyMatch(d -> buscar(d, JOptionPane.class) != null));
        enEdt(() -> {
            for (javax.swing.JDialog d : visibles(javax.swing.JDialog.class)) {
                JOptionPane op = buscar(d, JOptionPane.class);
                if (op != null) {
                    op.setInputValue(texto);
                    // Setting the value is what closes the option pane's dialog.
                    op.setValue(JOptionPane.OK_OPTION);
                }
            }
            return null;
        });
    }

    @Test
    @Order(6)
    void elListadoDeCitaPreviaPasaPorElDialogoDeImpresion() throws Exception {
        // The job list is emptied so the expected counts below start at 1.
        ImpresoraDePrueba.trabajos.clear();
        // cancelado el diálogo de impresión, no se imprime nada
        pulsar(Global.principal, "menuImprimirListado");
        // The print dialog is recognised as the visible dialog that has a default button.
        esperar(() -> visibles(javax.swing.JDialog.class).stream().anyMatch(d -> d.getRootPane().getDefaultButton() != null));
        enEdt(() -> {
            for (javax.swing.JDialog d : visibles(javax.swing.JDialog.class)) {
                // Closing through a window event is the cancel path, so no job may follow.
                d.dispatchEvent(new java.awt.event.WindowEvent(d, java.awt.event.WindowEvent.WINDOW_CLOSING));
            }
            return null;
        });
        esperar(() -> visibles(javax.swing.JDialog.class).isEmpty());
        assertTrue(enEdt(() -> ImpresoraDePrueba.trabajos.isEmpty()));
        pulsar(Global.principal, "menuImprimirListado");
        imprimirEnElDialogo(1);
        assertEquals(1, ImpresoraDePrueba.trabajos.get(0).paginas, "una página con las citas del día");

        // con la Relación abierta, "vista actual" sigue su orden: HORA CITA, María (09:30) antes que Raúl (12:00)
        FormCandidatos relacion = enEdt(() -> {
            Global.principal.abrirVentanaCandidatos();
            ((javax.swing.JComboBox<?>) campo(Global.principal.formCandidatos, "cbTurno")).setSelectedIndex(2);
            Global.principal.formCandidatos.cambiarOrden(3, 0);
            return Global.principal.formCandidatos;
        });
        String listado = imprimirVistaActual(2);
        assertTrue(listado.indexOf("23456789D") < listado.indexOf("56789012B"), "por hora de cita");
        // descendente y Ctrl-clic: sin orden, la vista vuelve a imprimirse ascendente
        enEdt(() -> {
            relacion.cambiarOrden(3, 0);
            relacion.cambiarOrden(3, InputEvent.CTRL_DOWN_MASK);
            return null;
        });
        listado = imprimirVistaActual(3);
        assertTrue(listado.indexOf("23456789D") < listado.indexOf("56789012B"), "sin orden: ascendente");
        // por Hora ASIG: las citas sin hora asignada antes que un tique con cita a las 00:01
        otroGestorEnvia(412, "2|88888888Y|Temprano, Tique|" + LocalDate.now() + " 00:01:00.0|A|_ignorarHuecos", "88888888Y");
        enEdt(() -> {
            relacion.cambiarOrden(8, 0);
            return null;
        });
        listado = imprimirVistaActual(4);
        assertTrue(listado.indexOf("56789012B") < listado.indexOf("88888888Y"), "por hora asignada");
    }

    /** "Imprimir listado", "vista actual" y el diálogo de impresión; devuelve el SVG impreso. */
    static String imprimirVistaActual(int trabajos) throws Exception {
        pulsar(Global.principal, "menuImprimirListado");
        esperar(() -> !visibles(FormSeleccionTipoListado.class).isEmpty());
        enEdt(() -> {
            FormSeleccionTipoListado f = visibles(FormSeleccionTipoListado.class).get(0);
            ((javax.swing.JRadioButton) campo(f, "rbListadoFiltrado")).setSelected(true);
            // pulsar defers the click even from inside the EDT, so this task returns before the
            // print dialog blocks.
            pulsar(f, "btImprimir");
            return null;
        });
        imprimirEnElDialogo(trabajos);
        // Job number trabajos is at index trabajos − 1; for example, imprimirVistaActual(2)
        // returns the second job's SVG.
        return ImpresoraDePrueba.trabajos.get(trabajos - 1).svg;
    }

    /** Acepta el diálogo de impresión y espera el trabajo en la impresora de prueba. */
    static void imprimirEnElDialogo(int trabajos) throws Exception {
        // Clicks the default button of every visible dialog that has one, which accepts printing.
        esperar(() -> visibles(javax.swing.JDialog.class).stream().anyMatch(d -> d.getRootPane().getDefaultButton() != null));
        enEdt(() -> {
            for (javax.swing.JDialog d : visibles(javax.swing.JDialog.class)) {
                if (d.getRootPane().getDefaultButton() != null) d.getRootPane().getDefaultButton().doClick();
            }
            return null;
        });
        // Waits for an exact count rather than just a non-empty list, so a job from an earlier
        // step cannot satisfy the wait.
        esperar(() -> ImpresoraDePrueba.trabajos.size() == trabajos);
    }

    @Test
    @Order(7)
    void losEventosDelServidorActualizanTurnoEstimacionesYHuecos() throws Exception {
        String hoy = LocalDate.now().toString();
        // Turn T must change both the title ending and the visible turn.
        servidor.consola("410 T");
        esperar(() -> Global.principal.getTitle().endsWith("Turno: Tarde"));
        assertEquals("T", Global.main.getTurnoVisible());
        servidor.consola("414 1|" + hoy + " 09:40:00.0");
        esperar(() -> registro(1).horaEstimada.equals(Timestamp.valueOf(hoy + " 09:40:00.0")));
        TablaHuecos huecos = TablaHuecos.getTablaHuecos();
        // The slot count is read on the EDT before the four slot lines below are sent.
        int antes = enEdt(() -> huecos.recordsCount());
        servidor.consola("417 B|" + hoy + " 11:00:00.0|1");
        servidor.consola("416 C|" + hoy + " 17:30:00.0");
        servidor.consola("419 B|T|120003");
        servidor.consola("409 0|" + hoy + " 20:30:00.0|C|T");
        // The net change is −1 −2 +3 +1, which is one more than before; for example, 20 slots
        // become 21.
        esperar(() -> huecos.recordsCount() == antes - 1 - 2 + 3 + 1);
        assertTrue(huecos.sigueDisponible("B", Timestamp.valueOf(hoy + " 11:00:00.0")), "quedaba otro a las 11:00");
        assertFalse(huecos.sigueDisponible("C", Timestamp.valueOf(hoy + " 17:30:00.0")));
        // Deleted first, so its appearance proves the console command wrote it; it is deleted
        // again after reading.
        File listado = new File("ListadoHuecos.log");
        listado.delete();
        servidor.consola("423 ");
        esperar(() -> listado.exists());
        assertTrue(Files.readString(listado.toPath()).contains("|B|T"));
        listado.delete();
        servidor.consola("426 ");
        // The reply must carry "1" and today's date.
        esperar(() -> servidorRecibio("426 1|" + hoy));
        // 408 con las mesas de la lista del 417: sólo se añade la que falta
        servidor.consola("408 5");
        esperar(() -> Global.principal.puestos.size() == 5);
        javax.swing.JPanel panel = campo(Global.principal, "panelMesas");
        assertEquals(5, enEdt(() -> panel.getComponentCount()));
        // más mesas de las que caben: el panel crece hacia abajo, se llega a la última y, con el
        // divisor donde lo deja el usuario, ninguna queda cortada por la derecha
        enEdt(() -> {
            PruebaGestor.<javax.swing.JSplitPane>campo(Global.principal, "jSplitPane1").setDividerLocation(203);
            return null;
        });
        // Mesas 6 to 45 arrive one console line each, for 45 in total.
        for (int mesa = 6; mesa <= 45; mesa++) servidor.consola("407 " + mesa + "|1|");
        javax.swing.JScrollPane scroll = campo(Global.principal, "jScrollPane3");
        // Layout checks: the last mesa, taking 60 pixels of height, ends inside the panel, the
        // vertical scrollbar is shown, and every mesa's right edge lies within the viewport width.
        esperar(() -> panel.getComponentCount() == 45 && panel.getComponent(44).getY() + 60 <= panel.getHeight()
                && scroll.getVerticalScrollBar().isVisible() && java.util.Arrays.stream(panel.getComponents())
                        .allMatch(c -> c.getX() + c.getWidth() <= scroll.getViewport().getWidth()));
    }

    @Test
    @Order(8)
    void elFormularioNuevoRecibeLosDatosDelLectorDeTarjetas() {
        assertFalse((Boolean) campo(Global.main.lectorSC, "listo"), "sin lector queda en reposo");
        enEdt(() -> {
            Global.principal.abreFormNuevoCandidato(null);
            return null;
        });
        FormNuevoCandidato f = Global.principal.fichaNuevoCandidato;
        // Opening the form registers it with lectorSC as the target of card notices.
        assertSame(f, campo(Global.main.lectorSC, "formAvisable"));
        enEdt(() -> {
            // Calls the registered form's notice directly; the name must appear in edNombre.
            PruebaGestor.<gestor.utiles.ISmartCardAvisable>campo(Global.main.lectorSC, "formAvisable")
                    .avisoSmartCardInsertada("12345678Z", "PÉREZ NÚÑEZ JOSÉ");
            return null;
        });
        assertEquals("PÉREZ NÚÑEZ JOSÉ", ((JTextField) campo(f, "edNombre")).getText());
        enEdt(() -> {
            ((JButton) campo(f, "jButton1")).doClick();
            return null;
        });
        // After jButton1, the reader has no target left.
        assertNull(campo(Global.main.lectorSC, "formAvisable"));
    }

    @Test
    @Order(9)
    void trasPerderLaConexionSeReintentaYSeRecargaElDia() throws Exception {
        FormPrincipal ventana = Global.principal;
        // Emptied so that later checks of the console see only lines logged after the restart.
        consolaServidor.setLength(0);
        // Stopping the server must bring up FormDesconexion.
        servidor.parar();
        esperar(() -> !visibles(FormDesconexion.class).isEmpty());
        // el servidor vuelve con otras colas: quita la E y abre la F
        File dia = File.createTempFile("dia", ".txt");
        dia.deleteOnExit();
        // The day file is copied from stubs/dia.txt with queue E's line replaced by a queue F
        // line.
        Files.writeString(dia.toPath(), Files.readString(new File("stubs/dia.txt").toPath())
                .replace("cola|E|Atención preferente|N|N|S|1|N", "cola|F|Ventanilla nueva|N|N|N|1|N"));
        // The new server uses the same port, 5000, and the manager reconnects to it without help.
        servidor = ServidorSimulado.iniciar(5000, dia.getPath());
        // The manager counts as reconnected once the disconnection window is gone and the server
        // has logged "411 1".
        esperar(() -> visibles(FormDesconexion.class).isEmpty() && servidorRecibio("411 1"));
        // el día vuelve a cargarse: sin los tiques del servidor anterior
        esperar(() -> PruebaGestor.<java.util.List<?>>campo(gestor.datos.TablaCandidatos.getTablaCandidatos(), "datosTotal").size() == 8);
        // The same window object survives the reconnection, and the manager number stays "1".
        assertSame(ventana, Global.principal);
        assertEquals("1", Global.main.numeroGestor);
        // "Nuevo" se rehace con las colas recargadas
        String colas = enEdt(() -> {
            Global.principal.abreFormNuevoCandidato(null);
            StringBuilder textos = new StringBuilder();
            // Joins the texts of the radio buttons from both queue panels with "|", so each label
            // can be matched whole.
            for (String panel : new String[] {"PanelColas", "panelColasEspecialesInterior"}) {
                for (java.awt.Component b : PruebaGestor.<javax.swing.JPanel>campo(Global.principal.fichaNuevoCandidato, panel).getComponents()) {
                    textos.append(((javax.swing.JRadioButton) b).getText()).append('|');
                }
            }
            return textos.toString();
        });
        assertTrue(colas.contains("F-Ventanilla nueva|"), colas);
        assertFalse(colas.contains("E-"), colas);
    }
}
