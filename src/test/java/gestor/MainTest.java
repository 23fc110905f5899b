/*
 * End-to-end tests of the real gestor against PruebaGestor's simulated server, run in the sequence
 * set by @Order rather than source order, so order 7 runs before order 8. Later tests build on
 * state left by earlier ones: the tickets from test 2 are the rows sorted in test 3. Server events
 * are injected with servidor.consola, which broadcasts them to the gestor. Results are then polled
 * with esperar, and every Swing read goes through enEdt.
 */
package gestor;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import gestor.datos.RegistroCandidatos;
import gestor.datos.TablaHuecos;
import gestor.utiles.Fecha;
import gestor.utiles.Global;

import java.awt.Rectangle;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;

import javax.swing.JRadioButton;
import javax.swing.grid.JGrid;
import javax.swing.table.JTableHeader;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * El gestor arrancado como el README contra el servidor simulado: carga, tiques, mesas y eventos.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class MainTest extends PruebaGestor {

    @Test
    @Order(1)
    void conectaYCargaElDia() {
        FormPrincipal p = Global.principal;
        // The simulated server numbers gestor codes from 1 in order of first connection, so this
        // gestor, the first to connect, gets "1".
        assertEquals("1", Global.main.numeroGestor);
        assertTrue(p.getTitle().contains("Turno: " + (Global.main.getTurno().equals("M") ? "Mañana" : "Tarde")));
        // These counts must match the day file the server loaded at start: queues, appointments
        // (read from the private datosTotal list), hole records and desks.
        assertEquals(5, Global.main.colas.recordsCount());
        assertEquals(8, PruebaGestor.<java.util.List<?>>campo(gestor.datos.TablaCandidatos.getTablaCandidatos(), "datosTotal").size(), "las 8 citas del día");
        assertEquals(10, TablaHuecos.getTablaHuecos().recordsCount());
        assertEquals(4, p.puestos.size());
        assertSame(p.iconos[2], p.puestos.get("1").boton.getIcon(), "la mesa 1 está libre");
        // No one is present yet; the following tests add the present rows they check.
        assertEquals(0, p.tmPresentes.getRowCount());
    }

    @Test
    @Order(2)
    void elTiqueDeEsteGestorSeEmiteAquiYElDeOtroNo() throws Exception {
        pedirTique("11111111H", "Ñúñez Prueba", 'A');
        // Only a ticket requested by this gestor opens a FormTicketVisual, so A-001 must appear
        // here and A-002 below must not.
        esperar(() -> tiqueMostrado("A-001"));
        RegistroCandidatos reg = porNif("11111111H");
        assertEquals("P", reg.estado);
        assertEquals("Ñúñez Prueba", reg.nombre);

        // The other connection's 412 is broadcast back as 405. The server numbers tickets as the
        // highest existing number in the queue plus one, giving A-002.
        otroGestorPideTique("22222222J", "Otra Persona", "A");
        assertEquals("A-002", porNif("22222222J").numeroTicket);
        assertFalse(tiqueMostrado("A-002"));
        // Both tickets count as present, whichever gestor issued them.
        assertEquals(2, Global.principal.tmPresentes.getRowCount());
    }

    @Test
    @Order(3)
    void laCabeceraOrdenaLaRejillaYCtrlQuitaElOrden() throws Exception {
        JGrid grid = buscar(Global.principal.getContentPane(), JGrid.class);
        // The first plain press sorts column 0 ascending.
        pulsarCabecera(grid, 0, 0);
        assertEquals(0, grid.columnaOrdenacionDatos());
        assertTrue(grid.ordenAscendente());
        assertEquals("Otra Persona", enEdt(() -> grid.getValueAt(0, 0)));
        // bajar una línea sigue el orden de la vista
        assertEquals("Ñúñez Prueba", enEdt(() -> {
            grid.changeSelection(0, 0, false, false);
            // Moving down from view row 0 must land on view row 1 of the sorted view, not on model
            // row 1.
            grid.bajarUnaLinea();
            return grid.getValueAt(grid.getSelectionModel().getLeadSelectionIndex(), 0);
        }));
        pulsarCabecera(grid, 0, 0);
        assertFalse(grid.ordenAscendente(), "la segunda pulsación invierte");
        assertEquals("Ñúñez Prueba", enEdt(() -> grid.getValueAt(0, 0)));
        // A Ctrl press clears the sort entirely, which is reported as column -1.
        pulsarCabecera(grid, 0, InputEvent.CTRL_DOWN_MASK);
        assertEquals(-1, grid.columnaOrdenacionDatos());
        // un tique de cuatro cifras se ordena tras los de tres, en los presentes y en la Relación
        String ahora = new java.sql.Timestamp(System.currentTimeMillis()).toString(), nula = Fecha.horaNula.toString();
        // The 21 fields follow the server record order: id, NIF, name, times, state P, turn,
        // ticket A-1000, queue A and gestor 2. The ticket therefore comes from another gestor and
        // opens no ticket window.
        servidor.consola("405 99|99999999R|Mil Tiques|" + ahora + "|P|" + ahora + "|" + nula + "|" + ahora + "|" + ahora + "|"
                + Global.main.getTurno() + "|1|A-1000|A| |" + nula + "| |     |2| | |" + nula);
        esperar(() -> Global.principal.tmPresentes.getRowCount() == 3);
        // Sorting column 2 ascending must put A-1000 after A-001 and A-002, in the last of the
        // three rows.
        pulsarCabecera(grid, 2, 0);
        assertEquals("A-1000", enEdt(() -> grid.getValueAt(2, 2)));
        JGrid relacion = enEdt(() -> {
            Global.principal.abrirVentanaCandidatos();
            // Column 5 of the Relación window holds the ticket; the last row is checked after
            // sorting it.
            Global.principal.formCandidatos.cambiarOrden(5, 0);
            return campo(Global.principal.formCandidatos, "grid");
        });
        assertEquals("A-1000", enEdt(() -> relacion.getValueAt(relacion.getRowCount() - 1, 5)));
        // una columna sin valores comparables no se ordena y la rejilla se sigue leyendo
        JGrid sinOrden = enEdt(JGrid::new);
        enEdt(() -> {
            sinOrden.setModel(new ModeloSinOrden());
            // The model's sort values are plain Objects, which are not Comparable. The sort must
            // be refused, reported as -1, while getValueAt keeps working.
            sinOrden.ordenar(0, true);
            return null;
        });
        assertEquals(-1, sinOrden.columnaOrdenacionDatos());
        assertNotNull(enEdt(() -> sinOrden.getValueAt(0, 0)));
    }

    /**
     * A one-row, one-column model whose only cell is a bare Object, used as the unsortable case.
     */
    static class ModeloSinOrden extends javax.swing.table.DefaultTableModel implements javax.swing.grid.SortTableModel {
        ModeloSinOrden() {
            super(new Object[][] {{new Object()}}, new Object[] {"X"});
        }

        public Object getSortValueAt(int fila, int columna) {
            return getValueAt(fila, columna);
        }
    }

    static void pulsarCabecera(JGrid grid, int columna, int modificadores) {
        enEdt(() -> {
            JTableHeader h = grid.getTableHeader();
            Rectangle r = h.getHeaderRect(columna);
            // Sends only a press and a release, 5 pixels inside the header cell of that column,
            // with button 1 and the given modifier mask.
            for (int id : new int[] {MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED}) {
                h.dispatchEvent(new MouseEvent(h, id, System.currentTimeMillis(), modificadores,
                        r.x + 5, r.y + 5, 1, false, MouseEvent.BUTTON1));
            }
            return null;
        });
    }

    @Test
    @Order(4)
    void elEstadoDeUnaMesaCambiaSuIconoYSuAyuda() throws Exception {
        FormPrincipal p = Global.principal;
        // The console line first updates the server's own desk 2 to state 4 with that operator and
        // then broadcasts the line; the icon and tooltip must follow.
        servidor.consola("407 2|4|Jesús Martín");
        esperar(() -> p.puestos.get("2").estado == 4);
        assertSame(p.iconos[4], p.puestos.get("2").boton.getIcon());
        assertTrue(p.puestos.get("2").boton.getToolTipText().contains("Jesús Martín"));
    }

    @Test
    @Order(5)
    void elCierreDeUnaColaDeshabilitaSuBoton() throws Exception {
        enEdt(() -> {
            Global.principal.abreFormNuevoCandidato(null);
            return null;
        });
        JRadioButton a = enEdt(() -> {
            javax.swing.JPanel colas = campo(Global.principal.fichaNuevoCandidato, "PanelColas");
            // The first radio button in the queue panel is expected to be queue A, as its "A-"
            // caption is checked next.
            return (JRadioButton) colas.getComponent(0);
        });
        assertTrue(a.getText().startsWith("A-"));
        // A broadcast 415 with flag 1 disables the queue's button, and flag 0 enables it again.
        servidor.consola("415 A|1");
        esperar(() -> !a.isEnabled());
        servidor.consola("415 A|0");
        esperar(() -> a.isEnabled());
    }

    @Test
    @Order(6)
    void losEstadosDeMesaLlegadosSinVentanaSeAplicanAlAbrirla() {
        FormPrincipal p = Global.principal;
        enEdt(() -> {
            // Global.principal is cleared and restored inside one EDT task, so no other Swing
            // event sees it null. The desk message delivered meanwhile must be queued in
            // mensajesPendientes.
            Global.principal = null;
            Comunicaciones.comm.mensajeDelServidor(Comunicaciones.MSG_CAMBIO_ESTADO_MESA, "4|5|Nuria");
            Global.principal = p;
            return null;
        });
        assertEquals(1, Global.main.mensajesPendientes.size());
        enEdt(() -> {
            // Draining the queue applies the held message to desk 4 and empties the list.
            p.vaciaListaMensajesPendientes();
            return null;
        });
        assertEquals(5, p.puestos.get("4").estado);
        assertTrue(Global.main.mensajesPendientes.isEmpty());
    }

    @Test
    @Order(8)
    void losDatosDelTiqueSeCompruebanAntesDeEnviarlo() throws Exception {
        // Each pair is an invalid document and a fragment of its error dialog. "#1234" is too
        // short, and the 18-character '#' value exceeds 16.
        String[][] casos = {{"12345678A", "Identificación fiscal no valida"}, {"#1234", "minimo 9 caracteres"},
            {"#12345678901234567", "mas de 16 caracteres"}, {"000000000", "Introduzca un nif correcto"}};
        for (String[] caso : casos) {
            rellenarNuevo(caso[0], "", 'A');
            solicitar();
            // contestar waits for the modal dialog that solicitar opened asynchronously and
            // dismisses it with option 0.
            assertTrue(contestar(0).contains(caso[1]), caso[0]);
        }
        // servidorRecibio searches the server console log; the rejected NIF must never have been
        // sent as a 412.
        assertFalse(servidorRecibio("412 1|12345678A"));
    }

    @Test
    @Order(7)
    void conImprimirTiqueElTiqueSeImprimeYSeCorta() throws Exception {
        Configuracion conf = Configuracion.instanciaUnica();
        // Sets the byte sequence sent after each ticket; it is reset to empty at the end so later
        // tests print no cut.
        conf.preparaCorte("27,105");
        ImpresoraDePrueba.trabajos.clear();
        enEdt(() -> {
            Global.principal.marcarImprimirTicket(true);
            return null;
        });
        pedirTique("88888888Y", "Con Papel", 'A');
        // Two jobs are expected: the ticket as a Pageable with one inked page, then the configured
        // bytes as a raw job.
        esperar(() -> ImpresoraDePrueba.trabajos.size() == 2);
        assertEquals(1, ImpresoraDePrueba.trabajos.get(0).paginas);
        assertArrayEquals(new byte[] {27, 105}, ImpresoraDePrueba.trabajos.get(1).bytes);
        enEdt(() -> {
            Global.principal.marcarImprimirTicket(false);
            return null;
        });
        conf.preparaCorte("");
    }
}
