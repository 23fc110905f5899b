/*
 * Covers three paths for appointments. The first books a free slot that is placed in both the
 * server's slot map and the manager's slot table. The second issues a ticket at a typed time when
 * the queue has no slots. The third handles the arrival of an appointment that is already
 * registered. Dialogs that block the EDT are opened with invokeLater and then answered through
 * contestar, while quick actions run inside enEdt.
 */
package gestor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import gestor.datos.RegistroCandidatos;
import gestor.datos.RegistroHuecos;
import gestor.datos.TablaHuecos;
import gestor.utiles.DlgPeticionHora;
import gestor.utiles.Fecha;
import gestor.utiles.Global;

import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalTime;
import java.util.Map;
import java.util.TreeMap;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/**
 * Citas: reserva de un hueco libre, tique sin hueco y llegada de una cita registrada.
 */
class CitasTest extends PruebaGestor {

    @Test
    void unaCitaEnUnHuecoLibreSeReservaEnElServidor() throws Exception {
        // un hueco de la cola B dentro de dos minutos, en el servidor y en el gestor
        int minuto = Math.min(LocalTime.now().getHour() * 60 + LocalTime.now().getMinute() + 2, 1439);
        // Minutes since midnight, two minutes from now and capped at 1439. For example, at 10:58
        // minuto is 660 and hhmm is "11:00".
        String hhmm = String.format("%02d:%02d", minuto / 60, minuto % 60);
        Timestamp hora = Timestamp.valueOf(LocalDate.now() + " " + hhmm + ":00");
        // The server's private huecos map is changed through reflection while holding the server's
        // monitor.
        synchronized (servidor) {
            PruebaGestor.<Map<String, TreeMap<Integer, Integer>>>campo(servidor, "huecos").get("B").put(minuto, 1);
        }
        // The turn letter is M before minute 900, which is 15:00, and T from then on; minute 660
        // is sent as "066001".
        servidor.consola("419 B|" + (minuto < 900 ? "M" : "T") + "|" + String.format("%04d01", minuto));
        // Nothing is filled in until the manager's slot table also lists that slot as free.
        esperar(() -> TablaHuecos.getTablaHuecos().sigueDisponible("B", hora));

        rellenarNuevo("44444444A", "Reserva Pérez", 'B');
        solicitar();
        esperar(() -> !visibles(DlgOfrecerCitas.class).isEmpty());
        // Deferred because the confirmation that follows is modal; the loop clicks the offered
        // button whose label equals hhmm.
        SwingUtilities.invokeLater(() -> {
            DlgOfrecerCitas d = visibles(DlgOfrecerCitas.class).get(0);
            for (java.awt.Component c : ((javax.swing.JPanel) campo(d, "panelBotones")).getComponents()) {
                if (((JButton) c).getText().equals(hhmm)) {
                    ((JButton) c).doClick();
                    return;
                }
            }
        });
        assertTrue(contestar(JOptionPane.YES_OPTION).contains("Confirme asignación de cita a las " + hhmm));
        // Done once the candidate exists and the slot is no longer free, which means it was
        // booked.
        esperar(() -> porNif("44444444A") != null && !TablaHuecos.getTablaHuecos().sigueDisponible("B", hora));
        RegistroCandidatos reg = porNif("44444444A");
        assertEquals(hora, reg.horaCita);
        // A blank estado means booked but not yet present.
        assertEquals(" ", reg.estado, "citado, aún no presente");
        assertTrue(reg.esCitaPrevia());
    }

    @Test
    void elDialogoDeHuecosLlegaASuUltimaFilaYNoSeCierraAlEstrecharlo() throws Exception {
        // 26 slots in queue B for the current turn, one minute apart starting now.
        RegistroHuecos[] regs = new RegistroHuecos[26];
        for (int i = 0; i < regs.length; i++) {
            regs[i] = new RegistroHuecos();
            regs[i].horaCita = new Timestamp(System.currentTimeMillis() + i * 60000L);
            regs[i].cola = "B";
            regs[i].turno = Global.main.getTurno();
        }
        DlgOfrecerCitas d = enEdt(() -> {
            DlgOfrecerCitas dlg = new DlgOfrecerCitas(Global.principal);
            dlg.cargar(regs, "Cola B");
            dlg.setSize(580, 200);
            return dlg;
        });
        SwingUtilities.invokeLater(() -> d.setVisible(true));
        // cinco columnas: los 26 botones ocupan seis filas y la última cabe en el panel
        JPanel panel = campo(d, "panelBotones");
        // Waits for layout: the 26th button must sit below the top, and its bottom, taking 35
        // pixels of height, must lie inside the panel.
        esperar(() -> d.isShowing() && panel.getPreferredSize().width > 15 && panel.getComponent(25).getY() > 0
                && panel.getComponent(25).getY() + 35 <= panel.getHeight());
        // más estrecho que una columna: el diálogo sigue abierto
        enEdt(() -> {
            d.setSize(100, 200);
            return null;
        });
        // Waits until the scroll pane has shrunk with the dialog before checking that the dialog
        // is still showing.
        esperar(() -> PruebaGestor.<JScrollPane>campo(d, "scrollPane").getWidth() < 105);
        assertTrue(enEdt(() -> d.isShowing()));
        enEdt(() -> {
            ((JButton) campo(d, "jButton1")).doClick();
            return null;
        });
    }

    @Test
    void sinHuecosSePreguntaPorUnTiqueSinReservaALaHoraIndicada() throws Exception {
        // la cola C pasa al rango Z, que no tiene huecos
        servidor.consola("427 C=Z");
        // The form is filled only after the manager has applied the new range.
        esperar(() -> TablaHuecos.getTablaHuecos().buscarRangoHuecos("C").equals("Z"));
        rellenarNuevo("55555555K", "Sin Hueco", 'C');
        // The time typed here, 10:30, must end up as the ticket's horaCita.
        SwingUtilities.invokeLater(() -> ((JButton) campo(Global.principal.fichaNuevoCandidato, "btEspecificarHora")).doClick());
        esperar(() -> !visibles(DlgPeticionHora.class).isEmpty());
        enEdt(() -> {
            DlgPeticionHora d = visibles(DlgPeticionHora.class).get(0);
            ((JTextField) campo(d, "edText")).setText("10:30");
            ((JButton) campo(d, "btAceptar")).doClick();
            return null;
        });
        solicitar();
        esperar(() -> !visibles(MensajeAnulable.class).isEmpty());
        // "No preguntar" is ticked before answering yes, so the answer is stored in
        // Global.respTiketManual.
        enEdt(() -> {
            MensajeAnulable m = visibles(MensajeAnulable.class).get(0);
            ((JCheckBox) campo(m, "ckbNoPreguntar")).setSelected(true);
            ((JButton) campo(m, "btSi")).doClick();
            return null;
        });
        assertTrue(contestar(JOptionPane.YES_OPTION).contains("Confirme emisión de tique"));
        esperar(() -> porNif("55555555K") != null);
        assertEquals("S", Global.respTiketManual.val, "no volver a preguntar guarda la respuesta");
        assertEquals("10:30", Fecha.formatoHoraHM(porNif("55555555K").horaCita));
        // Still null: the afternoon-turn question got no answer along this path.
        assertNull(Global.respCitasTurnoTarde.val);
    }

    @Test
    void laLlegadaDeUnaCitaRegistradaEmiteSuTiqueEnEsteGestor() throws Exception {
        // Record 5's appointment is moved ten minutes ahead so that its arrival counts as on time.
        RegistroCandidatos angela = registro(5);
        angela.horaCita = new Timestamp(System.currentTimeMillis() + 600000);
        pedirTique("45678901G", "", 'C');
        esperar(() -> angela.tieneTicket());
        assertEquals("P", angela.estado);
        // When the arrival is on time, the calculated hour equals the appointment hour.
        assertEquals(angela.horaCita, angela.horaCalculada, "en hora: la de la cita");
        esperar(() -> tiqueMostrado(angela.numeroTicket));
    }
}
