/*
 * Collects a candidate's fiscal identifier and name, typed or filled by the smart-card reader
 * callback, lets the operator choose an active queue from radio buttons built out of the queue
 * table, and then either sends a new-candidate request through Comunicaciones or passes an
 * existing candidate record to the candidates form. mandarPeticion is the central path: it checks
 * the identifier, calls validarCola, and for appointment queues looks up a pending ticket or
 * appointment, possibly calling grabarCita to offer free slots, before validarNombre and
 * confirmarEnvio. Shared per-request state (letraCola, descripcionCola, hora, hManual, reg,
 * manual) is set by guardarColaSeleccionada, pedirHora, rellenar and grabarCita, and borraCampos
 * resets it. The constructor must build the components before crearColas adds buttons to their
 * panels, and cerrar unregisters the window from the card reader that the constructor and activada
 * register it with.
 */
package gestor;

import gestor.datos.RegistroCandidatos;
import gestor.datos.RegistroCola;
import gestor.datos.RegistroHuecos;
import gestor.datos.TablaCandidatos;
import gestor.datos.TablaColas;
import gestor.datos.TablaPresentes;
import gestor.utiles.DlgPeticionHora;
import gestor.utiles.Fecha;
import gestor.utiles.Global;
import gestor.utiles.ISmartCardAvisable;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.sql.Timestamp;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TreeMap;
import java.util.logging.Level;

import javax.swing.AbstractButton;
import javax.swing.BoxLayout;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

/**
 * Recoge los datos del candidato y emite la petición de tique.
 */
public final class FormNuevoCandidato extends javax.swing.JFrame implements ISmartCardAvisable {
    /**
     * Result codes of grabarCita. GRABARCITA_TIQUET_MANUAL is the only one that goes on to issue a
     * ticket.
     */
    private final static int GRABARCITA_ERROR_MANTENERDATOS = 0;
    /**
     * Returned when the form should be cleared and sent back to the first tab, including the cases
     * where no reservation was made because a ticket or appointment already exists.
     */
    private final static int GRABARCITA_OK = 1;
    /**
     * Returned when no slot is booked but a ticket is to be issued anyway; mandarPeticion then
     * continues to the name check and confirmation with the current hora.
     */
    private final static int GRABARCITA_TIQUET_MANUAL = 2;
    ActionListener colaActionListener;
    /**
     * Key listener built in preparaAcciones and attached only to normal-queue buttons, so arrow,
     * Enter and letter navigation works on the first tab but not on the special-queue tab.
     */
    KeyAdapter controlTecla;
    /**
     * Action listener shared by normal and special queue buttons; a click records the button's
     * code and description.
     */
    ActionListener colaSeleccionada;
    /**
     * Queue table used both to build the buttons and to look up the selected queue's rules
     * (citaPrevia, nifObligatorio, necesitaApellido).
     */
    TablaColas colas;
    String coladeseada;
    Comunicaciones comunicaciones;
    Configuracion conf;
    /**
     * Hidden button added last to PanelColas; selecting it clears the visible selection in its
     * ButtonGroup, and cambiarEstadoCola depends on it being the last component.
     */
    JRadioButton rbInvisible;
    /**
     * Same role as rbInvisible, for the special-queue group and panel.
     */
    JRadioButton rbInvisible2;
    /**
     * Upper-cased copy of the identifier field taken in mandarPeticion; grabarCita re-reads and
     * trims it and passes it through formatoNif.
     */
    String nif;
    String nombre;
    /**
     * Queue code taken from the selected button's text before the first '-'; null means no queue
     * is chosen and makes validarCola and grabarCita refuse the request.
     */
    String letraCola;
    String descripcionCola; // descripcion
    /**
     * Null means no time has been chosen; mandarPeticion then uses Fecha.horaNula for a new
     * candidate, or the current time plus the penalty margin for an existing record.
     */
    Date hora = null;  // hora  de la cita
    /**
     * True only while a time picked in DlgPeticionHora is pending; grabarCita uses it to skip the
     * slot dialog and to keep that time instead of ponHoraUltima.
     */
    Boolean hManual = false;  // la hora ha sido proporcionada manualmente
    TablaCandidatos candidatos;
    TablaPresentes presentes;
    /**
     * Existing candidate record taken from rellenar or from the appointment lookup; when set,
     * mandarPeticion moves it to the present list instead of sending a new candidate.
     */
    RegistroCandidatos reg = null; // si no es nulo hay que sumarlo a los presentes
    /**
     * Selects which procesarPresente overload mandarPeticion calls; every exit of mandarPeticion
     * after validarCola resets it to false.
     */
    boolean manual = false; // el candidato se ha pasado a cola a mano desde rellenar()


    /**
     ** Constructor por defecto
     */

    public FormNuevoCandidato() {
        // conf has to be available before initComponents, which reads conf.imprimirTicket for the
        // initial state of the print check box.
        conf = Configuracion.instanciaUnica();
        initComponents();
        Global.main.registrarVentanaEnLectorSC(this);
        // Runs after initComponents because it adds buttons to PanelColas and
        // panelColasEspecialesInterior and may remove a tab from tabPanel.
        crearColas();
        candidatos = TablaCandidatos.getTablaCandidatos();
        presentes = TablaPresentes.getTablaPresentes();
        comunicaciones = Comunicaciones.comm;
        // Switching tabs clears the queue selection, so letraCola never refers to a button on the
        // tab that is no longer shown.
        tabPanel.addChangeListener(e -> cambiadoPanel());
        tabPanel.setSelectedIndex(0);
    }

    /**
     * Interfaz ISmartCardAvisable.
     * Método invocado por el detector de SmartCards cuando una tarjeta está insertada.
     */
    @Override
    public void avisoSmartCardInsertada(String nif, String nombre) {
        // volcar datos a la interfaz gráfica
        edNif.setText(nif);
        // Only the text fields are filled; the nif and nombre fields of the form are read from
        // them later, when a request is sent.
        edNombre.setText(nombre);
        repaint();
    }

    /**
     * Interfaz ISmartCardAvisable.
     * Método invocado por el detector de SmartCards cuando no hay tarjeta activa.
     */
    @Override
    public void avisoSmartCardExtraida() {
    }

    void pedirHora() {
        // Reset first so that cancelling the dialog leaves hManual false while any earlier hora
        // value is kept.
        hManual = false;
        DlgPeticionHora dph = new DlgPeticionHora(this);
        dph.setVisible(true);
        // A null resultado means the dialog was cancelled; otherwise the "HH:mm" string becomes
        // today's date at that time.
        if (dph.resultado != null) {
            hora = ponerFechaAlDia(dph.resultado);
            hManual = true;
        }
        dph.dispose();
    }


    void cerrar() {
        // Refreshes the main window and unregisters from the card reader so card events stop
        // reaching this form before it is disposed.
        Global.principal.refrescarDatos(false);
        Global.main.registrarVentanaEnLectorSC(null);
        dispose();
    }

    void activada() {
        // Re-registers on every window activation, so whichever of the registered windows was
        // activated last receives the card events.
        Global.main.registrarVentanaEnLectorSC(this);
    }

    /*
        Rellena los datos de un candidato que pasa de espera por gestor a espera por cola
     */
    public void rellenar(RegistroCandidatos reg) {
        // A null record just clears the form and leaves the previous reg and manual untouched by
        // this call.
        if (reg == null) {
            borraCampos();
        } else {
            this.reg = reg;
            edNif.setText(reg.nif);
            edNombre.setText(reg.nombre);
            manual = true;
            hManual = false; // la hora vendrá de cola, será la de la cita
            // Selects the first enabled normal-queue button whose text starts with the record's
            // queue code; if that queue is closed or is a special queue, letraCola keeps its
            // previous value.
            buscaColaTeclaPulsada(reg.cola.charAt(0));
        }
    }

    /**
     * Convierte una hora "HH:mm" a la fecha de hoy con esa hora
     */
    Date ponerFechaAlDia(String strHora) {
        GregorianCalendar hoy = new GregorianCalendar();
        GregorianCalendar hhora = new GregorianCalendar();
        // Example: "09:30" gives today's date at 09:30 with seconds set to zero.
        String pp[] = Global.split(strHora, ':');
        hhora.set(hoy.get(GregorianCalendar.YEAR),
                hoy.get(GregorianCalendar.MONTH),
                hoy.get(GregorianCalendar.DAY_OF_MONTH),
                Integer.parseInt(pp[0]), Integer.parseInt(pp[1]), 0);
        return new Date(hhora.getTimeInMillis());
    }

    /**
     * Coloca el estado de la cola -- cerrada/disabled - abierta/enabled
     */
    public void cambiarEstadoCola(String codCola, boolean cerrada, boolean colaespecial) {
        // The trailing '-' makes code "A" match a button labelled "A-..." but not one labelled
        // "AB-...".
        codCola += "-";
        JPanel panel;
        if (!colaespecial) {
            panel = PanelColas;
        } else {
            panel = panelColasEspecialesInterior;
        }
        // Stops one short of the last component because the hidden button is always appended last;
        // the first matching button is updated, and an unknown code changes nothing.
        for (int i = 0; i < panel.getComponentCount() - 1; i++) {
            JRadioButton cola = (JRadioButton) panel.getComponent(i); //  el invisible es el último
            if (cola.getText().startsWith(codCola)) {
                cola.setEnabled(!cerrada);
                return;
            }
        }
    }

    /**
     * Evento invocado desde campo de edición
     */
    void procesaTeclas(KeyEvent evt, int maximo) {
        // keyTyped runs before the character is inserted. Once the field already holds maximo
        // characters and none is selected, the new key is discarded; in edNif, edNombre also takes
        // the lookup result.
        char c = evt.getKeyChar();
        // Replacing the key char upper-cases the character before the field inserts it.
        if (Character.isLetter(c)) {
            evt.setKeyChar(Character.toUpperCase(c));
        }
        // si numero de caracteres suficiente busca el nombre por si hay suerte
        if (((JTextField) evt.getComponent()).getText().length() >= maximo
                && ((JTextField) evt.getComponent()).getSelectedText() == null) {
            // Example: edNif holds "12345678Z" (9 characters, nothing selected) and a tenth key is
            // typed; the name is looked up with those 9 characters and the tenth key is discarded.
            String nifAbuscar = ((JTextField) evt.getComponent()).getText().toUpperCase();
            if (evt.getComponent() == edNif) edNombre.setText(candidatos.buscarNombrePorNif(nifAbuscar));
            evt.consume();
        }
    }


    /**
     ** Petición de nuevo ticket por teclado
     */
    void mandarPeticion() {
        nif = edNif.getText().toUpperCase();
        // Identifiers starting with '#' are documents other than a fiscal id; they need
        // conf.permitirNoIden and a length of 9 to 16, e.g. "#1234567" (8) is rejected and
        // "#12345678" (9) passes.
        if (nif.startsWith("#") && !conf.permitirNoIden) {
            JOptionPane.showMessageDialog(this, "Identificación fiscal no valida, no se permite #");
            edNif.requestFocus();
            return;
        }
        if (nif.startsWith("#") && (nif.length() < 9)) {
            JOptionPane.showMessageDialog(this, "Identificación fiscal  minimo 9 caracteres");
            edNif.requestFocus();
            return;
        }
        if (nif.startsWith("#") && (nif.length() > 16)) {
            JOptionPane.showMessageDialog(this, "Identificación fiscal  no puede tener mas de 16 caracteres");
            edNif.requestFocus();
            return;
        }
        // A failed queue or id check also ends a manual transfer started by rellenar, so the next
        // attempt goes through the normal path.
        if (!validarCola()) {
            manual = false;
            return;
        }
        // letraCola is non-null here because validarCola has just checked it.
        RegistroCola cola = colas.buscar(letraCola);
        int resp;
        if (cola.citaPrevia) {
            // When reg already holds a record, from rellenar or an earlier lookup, the appointment
            // searches are skipped.
            if (reg == null) {
                // buscar cita solo la primera vez que pasa
                RegistroCandidatos regP = candidatos.buscarPorNifPresente(nif);
                if (regP != null) {
                    JOptionPane.showMessageDialog(this, nif + " -- " + regP.nombre +
                            "  tiene el tique " + regP.numeroTicket + " pendiente de ser atendido\n No se emitirá nuevo tique");
                    return;
                }
                // A matching appointment for this queue becomes reg, and the flow continues to
                // confirmation, which moves that record to the present list.
                regP = candidatos.buscarPorNifyCola(nif, letraCola); // valido sin mirar por Hora
                if (regP != null) {
                    reg = regP;
                    edNombre.setText(reg.nombre);
                    repaint();
                } else if (Global.main.gestionHuecos) {
                    resp = grabarCita(cola);
                    /*
                     * resp =
                     * 1 deja los datos en blanco y retorna a la página inicial
                     * 0 mantiene los datos en el formulario
                     * 2 no hay huecos disponibles y el servicio permite emitir sin cita
                     */
                    if (resp == GRABARCITA_OK) {
                        borraCampos();   // cursor al Nif
                        tabPanel.setSelectedIndex(0);  // forzar selección tab primera
                        return;
                    } else if (resp == GRABARCITA_ERROR_MANTENERDATOS) {
                        return;
                    }
                }
            }
        } else {
            // Non-appointment queues always send a new candidate, even for a record passed in by
            // rellenar.
            reg = null; // para que siga comprobando campos del form
        }
        if (validarNombre(cola)) {
            if (confirmarEnvio()) {
                // A record whose estado is set to anything other than "D" is dropped, so a new
                // candidate is sent instead of reusing it.
                if (reg != null && !reg.estadoVacio() && !reg.estado.equals("D")) {
                    reg = null;
                }

                if (reg == null) {  // nuevo candidato
                    if (hora == null) {
                        hora = Fecha.horaNula;
                    }
                    // Timestamp.toString gives the "yyyy-mm-dd hh:mm:ss.fffffffff" text that is
                    // sent as the time.
                    Timestamp ts = new Timestamp(hora.getTime());
                    String horaStr = ts.toString();
                    comunicaciones.enviar(Comunicaciones.ENVIO_NUEVO_CANDIDATO, Global.main.numeroGestor, nif, nombre, horaStr, letraCola, "_ignorarHuecos");
                }
                else {  // candidato ya registrado, pasa a presentes

                    Timestamp ts;
                    if (hora == null) {

                        // For an existing record without a chosen time, the calculated time is now
                        // plus margenPenalizacion, added as milliseconds.
                        long ahora = System.currentTimeMillis();

                        ts = new Timestamp(ahora + Configuracion.instanciaUnica().margenPenalizacion);
                    } else {
                        ts = new Timestamp(hora.getTime());
                    }
                    reg.horaCalculada = ts;
                    reg.horaCalculada2 = ts;
                    candidatos.buscarPorId(reg.id);
                    // The candidates form is created on demand, because procesarPresente is called
                    // on it next.
                    if (Global.principal.formCandidatos == null) {
                        Global.principal.preparaFormCandidatos();
                    }
                    // The two-argument overload is used for records found by lookup; records moved
                    // in through rellenar use the one-argument overload.
                    if (manual == false) {
                        Global.principal.formCandidatos.procesarPresente(reg, true);
                    }
                    else { // para manual directamente lo manda a cola
                        Global.principal.formCandidatos.procesarPresente(reg);
                    }
                }
                manual = false;
                // Clears all per-request state and returns to the normal-queue tab after a request
                // has been handed on.
                borraCampos();   // cursor al Nif
                tabPanel.setSelectedIndex(0);  // forzar selección tab primera
            }
            manual = false;
        } else manual = false;
    }

    /**
     * Comprueba que el candidato no tenga ya tique pendiente ni cita en la cola y le ofrece
     * los huecos disponibles.
     *
     * @param cola
     * @return 1 deja los datos en blanco y retorna a la página inicial
     * 0 mantiene los datos en el formulario
     * 2 no hay huecos disponibles y el servicio permite emitir sin cita
     */
    int grabarCita(RegistroCola cola) {
        // Checked again here because grabarCita can also be reached without validarCola having run
        // first.
        if (letraCola == null) {
            JOptionPane.showMessageDialog(this, "Debe seleccionar una cola");
            return GRABARCITA_ERROR_MANTENERDATOS;
        }
        // validación de formato nif
        nif = edNif.getText().trim();
        if (nif.length() < 1 || !Global.nifValido(nif)) {
            JOptionPane.showMessageDialog(this, "Identificación fiscal no valida");
            edNif.requestFocus();
            return GRABARCITA_ERROR_MANTENERDATOS;
        }
        // formatoNif turns identifiers shorter than 2 characters into "XXX" and returns the others
        // unchanged.
        nif = formatoNif(nif);
        nombre = edNombre.getText().trim();
        // Queues that need a surname get a single space rather than an empty name when the field
        // is blank.
        if (cola.necesitaApellido() && nombre.length() < 1) {
            nombre = " ";
        }

        // buscar si ya hay un tique pendiente de cualquier cola
        RegistroCandidatos regP = candidatos.buscarPorNifPresente(nif);
        if (regP != null) {
            JOptionPane.showMessageDialog(this, nif + " -- " + regP.nombre +
                    "  tiene el tique " + regP.numeroTicket + " pendiente de ser atendido\n No se admite nueva Reserva");
            // OK is returned so the form is cleared, even though no reservation was made.
            return GRABARCITA_OK;
        }

        // buscar si ya hay cita para la misma cola
        regP = candidatos.buscarPorNifyCola(nif, letraCola);
        if (regP != null) {
            JOptionPane.showMessageDialog(this, nif + " -- " + regP.nombre +
                    "  YA tiene cita concertada para la cola: " + letraCola + "\n No se admite nueva Reserva");
            return GRABARCITA_OK;
        }


        // Asks for the free slots of the selected queue from the current time onward.
        RegistroHuecos regs[] = Global.main.huecos.buscarDisponibles(this.letraCola, Fecha.ahora());
        // When every free slot is in the afternoon shift, a stored answer of "S" accepts them and
        // any other stored answer declines them; with no stored answer, the operator is asked and
        // a positive answer accepts them.
        boolean todosFueraDeTurno = Global.main.huecos.todosFueraDeTurno(regs);
        // soporte para la opción del servicio de citas en turno de tarde
        if (todosFueraDeTurno) {
            if (Global.respCitasTurnoTarde.val != null) {
                todosFueraDeTurno = !Global.respCitasTurnoTarde.val.equals("S");
            } else {
                MensajeAnulable anulable = new MensajeAnulable(this, Global.respCitasTurnoTarde);
                anulable.setTexto("<html><center>SÓLO quedan huecos para el turno de TARDE<br><¿Quiere seleccionar uno de ellos ?</center></html>");
                if (anulable.mostrar()) {
                    todosFueraDeTurno = false;
                }
            }
        }


        // No slots, or only declined afternoon slots, lead to the manual-ticket decision, which
        // takes either the stored answer or the operator's reply.
        if (regs == null || regs.length == 0 || todosFueraDeTurno) {

            // soporte para la opción de servicio de tique manual
            if (Global.respTiketManual.val != null) {
                if (Global.respTiketManual.val.equals("S")) {
                    // Without a time chosen by the operator, the ticket takes the time of the last
                    // present candidate in this queue.
                    if (!hManual) {
                        hora = ponHoraUltima();
                    }
                    return GRABARCITA_TIQUET_MANUAL;
                } else {
                    JOptionPane.showMessageDialog(this, "No hay huecos disponibles para el servicio solicitado");
                    return GRABARCITA_OK; // datos en blanco
                }
            } else {
                MensajeAnulable anulable = new MensajeAnulable(this, Global.respTiketManual);
                anulable.setTexto("<html><center>No quedan huecos disponibles para el servico solicitado<br><¿Tiene autorización para emitir un tique sin reserva de hueco?</center></html>");
                if (anulable.mostrar()) {
                    if (!hManual) {
                        hora = ponHoraUltima();
                    }
                    return GRABARCITA_TIQUET_MANUAL;
                } else {
                    return GRABARCITA_OK;  // datos en blanco
                }
            }
        } else {
            // Free slots exist but the operator already chose a time, so the slot dialog is
            // skipped and a manual ticket with that time is issued; hManual is cleared for the
            // next request.
            if (hManual) {
                hManual = false;
                return GRABARCITA_TIQUET_MANUAL;
            } else {
                // ofrecer los huecos, enviar la cita seleccionada y retornar

                DlgOfrecerCitas dlgCitas = new DlgOfrecerCitas(this);

                try {
                    dlgCitas.cargar(regs, "Cola " + letraCola + ":  " + cola.descripcion);
                    dlgCitas.setSize(710, 480);
                    dlgCitas.setLocationRelativeTo(null);
                    dlgCitas.setVisible(true);
                    // regSeleccionado is read once setVisible returns; null means no slot was
                    // chosen, nothing is sent, and OK still clears the form.
                    RegistroHuecos regHuecos = dlgCitas.regSeleccionado;
                    if (regHuecos != null) {
                        // Books the chosen slot as a candidate who is not present yet, using the
                        // slot time as text.
                        comunicaciones.enviar(Comunicaciones.ENVIO_NUEVO_CANDIDATO_NOPRESENTE, Global.main.numeroGestor, nif, nombre, regHuecos.horaCita.toString(), letraCola);
                        hora = regHuecos.horaCita;
                    }
                    dlgCitas.dispose();
                    dlgCitas = null;
                    return GRABARCITA_OK;

                } catch (Exception exc) {
                    dlgCitas.dispose();
                    dlgCitas = null;
                    Main.log.log(Level.WARNING, "Error en FormCandiadatos gestionando huecos:\n{0}", exc.getMessage());
                    return GRABARCITA_ERROR_MANTENERDATOS;
                }
            } // Final if selección cita
        }
    }

    /**
     * Proporciona la hora de la papeleta del último que ha utilizado esa cola como máximo
     */
    public Date ponHoraUltima() {
        // Returns the time of the last present candidate for letraCola, so letraCola must already
        // be set.
        return presentes.ultimoPresente(letraCola);
    }

    /*
     * Proporciona el nif correcto a partir del que ha escrito el usuario
     */
    public String formatoNif(String nif) {
        // Example: "A" becomes "XXX", and "12345678Z" or "XXX123" come back unchanged.
        int n = nif.length();
        if (n < 2) {
            return "XXX";
        }
        if (nif.startsWith("XXX")) {
            return nif;
        }

        return nif;
    }

    void borraCampos() {
        // Resets every per-request field; the queue selection is cleared before the focus moves to
        // the identifier field.
        edNif.setText("");
        edNombre.setText("");
        hora = null;
        quitarSeleccion();
        edNif.requestFocus();
        reg = null;
        hManual = false;
    }

    void quitarSeleccion() {
        // Selecting the hidden button in each ButtonGroup clears the visible selection on both
        // tabs, because a ButtonGroup cannot be emptied by deselecting its selected button.
        letraCola = null;
        rbInvisible.requestFocus();
        rbInvisible.setSelected(true);
        rbInvisible2.requestFocus();
        rbInvisible2.setSelected(true);
    }

    void cambiadoPanel() {
        quitarSeleccion();
    }

    /**
     * Evento para marcar cola-botón
     */
    void buscaColaTeclaPulsada(KeyEvent evt) {
        char c = evt.getKeyChar();

        // Letters are upper-cased so that 'a' matches a queue labelled "A-...".
        if (Character.isLetter(c)) {
            c = Character.toUpperCase(c);
            buscaColaTeclaPulsada(c);
        }
    }

    /**
     * Evento para marcar cola-botón por carácter
     *
     * @param c
     */
    void buscaColaTeclaPulsada(char c) {
        // Any exception, such as a non-radio component in the panel, is swallowed and leaves the
        // selection as it was.
        try {
            // examinar botón a botón si es el primer carácter del texto

            int n = PanelColas.getComponentCount();
            for (int i = 0; i < n; i++) {
                JRadioButton cola = (JRadioButton) PanelColas.getComponent(i);
                String nombreCola = cola.getText();
                // Skips the hidden button, which has empty text.
                if (nombreCola.length() <= 0) continue;  // por el invisible
                // The first enabled button whose code starts with the character wins; closed
                // queues cannot be chosen by key.
                if ((c == nombreCola.charAt(0)) && (cola.isEnabled())) {  // es su primer carácter, marcarlo
                    cola.requestFocus();
                    cola.setSelected(true);
                    // Recorded explicitly because setSelected does not fire the buttons' action
                    // listeners.
                    guardarColaSeleccionada(cola);
                    break;
                }
            }
        } catch (Exception e) {
        }
    }

    boolean validarCola() {
        if (letraCola == null) {
            JOptionPane.showMessageDialog(this, "Debe seleccionar una cola");
            return false;
        }
        // An all-zeros identifier is rejected and the field is cleared.
        if (nif.equals("000000000")) {
            JOptionPane.showMessageDialog(this, "Se ha modificado el método de obtención de tique\nIntroduzca un nif correcto y continue adelante");
            edNif.setText("");
            edNif.requestFocus();
            return false;
        }
        // Queues without a mandatory identifier accept ids starting with "XXX" without format
        // validation.
        if (colas.buscar(letraCola).nifObligatorio == false && nif.startsWith("XXX")) {
            setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
            return true;
        }

        // A wait cursor is shown around the format check and restored on both outcomes.
        setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        if (Global.nifValido(nif) == false) {
            JOptionPane.showMessageDialog(this, "Identificación fiscal no valida");
            edNif.requestFocus();
            setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
            return false;
        }
        setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
        return true;
    }

    boolean validarNombre(RegistroCola cola) {
        nombre = edNombre.getText().trim();
        // Example: "Al" is rejected only when the queue needs both an identifier and a surname;
        // otherwise it is accepted, and an empty name becomes a single space.
        if (nombre.length() < 3) {
            if ((cola.nifObligatorio) && cola.necesitaApellido()) {
                JOptionPane.showMessageDialog(this, "Complete el NOMBRE (Mín. 3 caract. del Apellido)");
                edNombre.requestFocus();
                return false;
            } else if (nombre.equals("")) {
                nombre = " ";
            }
        }
        return true;
    }

    boolean confirmarEnvio() {
        String mensaje = "Confirme emisión de tique para la cola: \n" + descripcionCola;
        // Closing the dialog counts as No, since only YES_OPTION confirms.
        int r = JOptionPane.showConfirmDialog(this, mensaje, "NUEVO TIQUE", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
        return (r == JOptionPane.YES_OPTION);
    }


    /**
     * Método programador.
     * <p> Todos los botones relativos a las colas son creados dinámicamente
     * a partir de las colas activas de la tabla local.
     */
    void crearColas() {
        // Must run first, because the button factories attach controlTecla and colaSeleccionada.
        preparaAcciones();
        colas = TablaColas.getTablaColas();
        // TreeMaps keep the buttons ordered by queue code, whatever order the table returns.
        TreeMap<String, RegistroCola> colasValidas = new TreeMap();
        TreeMap<String, RegistroCola> colasValidasEsp = new TreeMap();
        try {
            for (RegistroCola cola : colas) {
                if (!cola.activa) continue;  // botón nuevo solo sobre activas
                if (!cola.colaEspecial)
                    colasValidas.put(cola.cola, cola);
                else colasValidasEsp.put(cola.cola, cola);
            }
            for (RegistroCola cola : colasValidas.values()) {
                // The "code-description" label is what guardarColaSeleccionada and
                // cambiarEstadoCola parse.
                JRadioButton boton = nuevoBotonCola(cola.cola + "-" + cola.descripcion);
                if (cola.cerrada) {
                    boton.setEnabled(false);
                }
            }
            if (colasValidasEsp.size() == 0) {
                // With no active special queue, the special-queue tab, at index 1, is removed.
                tabPanel.remove(1); //cola especial
            } else {
                for (RegistroCola cola : colasValidasEsp.values()) {
                    JRadioButton boton = nuevoBotonColaEspecial(cola.cola + "-" + cola.descripcion);
                    if (cola.cerrada) {
                        boton.setEnabled(false);
                    }
                }
            }
            // Trampa para garantizar que no tenga preseleccionada ninguna
            rbInvisible = new JRadioButton();
            // The hidden buttons are added after all queue buttons, so they end up as the last
            // component of each panel.
            GrupoColas.add(rbInvisible);
            PanelColas.add(rbInvisible);
            rbInvisible.setVisible(false);
            rbInvisible2 = new JRadioButton();
            GrupoColasEspeciales.add(rbInvisible2);
            panelColasEspecialesInterior.add(rbInvisible2);
            rbInvisible2.setVisible(false);
        } catch (Exception exc) {
            Main.log.log(Level.WARNING, "Error al formar botones de seleccion de cola: {0}", exc.getMessage());
        }
    }

    /**
     * Fábrica de botones para seleccionar cada cola
     */
    JRadioButton nuevoBotonCola(String Texto) {
        try {
            JRadioButton cola = new JRadioButton();
            cola.setText(Texto);
            cola.setFont(cola.getFont().deriveFont(Font.PLAIN, 20));
            cola.setBackground(Color.WHITE);
            cola.setForeground(Color.BLACK);
            // Only normal-queue buttons get the key listener; special-queue buttons react to
            // clicks alone.
            cola.addKeyListener(this.controlTecla);
            cola.addActionListener(this.colaSeleccionada);
            GrupoColas.add(cola);
            PanelColas.add(cola);
            return cola;
        } catch (Exception e) {
            // On failure null is returned; in crearColas the resulting exception is caught and
            // logged by its outer catch.
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Fábrica de botones para seleccionar cada cola especial
     */
    JRadioButton nuevoBotonColaEspecial(String Texto) {
        try {
            JRadioButton cola = new JRadioButton();
            cola.setText(Texto);
            cola.setFont(cola.getFont().deriveFont(Font.PLAIN, 20));
            // Special-queue buttons paint no background, so the panel's pale colour shows through.
            cola.setContentAreaFilled(false);
            cola.addActionListener(this.colaSeleccionada);
            GrupoColasEspeciales.add(cola);
            panelColasEspecialesInterior.add(cola);
            return cola;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Inicializar controladores(listeners)
     */

    void preparaAcciones() {
        // esMia records that Enter was pressed on a queue button; a release whose press happened
        // elsewhere, such as Enter in a text field moving the focus here, does not send a request.
        this.controlTecla = new KeyAdapter() {
            private boolean esMia = false;

            @Override
            public void keyPressed(KeyEvent evt) {
                // Down and Up move the focus to the next or previous component.
                if (evt.getKeyCode() == KeyEvent.VK_DOWN) {
                    getFocusOwner().transferFocus();
                } else if (evt.getKeyCode() == KeyEvent.VK_UP) {
                    getFocusOwner().transferFocusBackward();
                } else if (evt.getKeyChar() == KeyEvent.VK_ENTER) {
                    esMia = true;
                }
            }

            @Override
            public void keyReleased(KeyEvent evt) {
                // After an arrow key, the newly focused button is selected as well, so moving and
                // selecting happen together.
                if ((evt.getKeyCode() == KeyEvent.VK_DOWN) || (evt.getKeyCode() == KeyEvent.VK_UP)) {
                    Component comp = getFocusOwner();
                    if (comp instanceof AbstractButton) {
                        ((AbstractButton) comp).setSelected(true);
                    }
                }
                // The queue is recorded from the button that received the release, before Enter is
                // checked.
                guardarColaSeleccionada((JRadioButton) evt.getSource());
                if (evt.getKeyChar() == KeyEvent.VK_ENTER) {
                    if (!esMia) return;
                    esMia = false;
                    mandarPeticion();
                }
                // Letter keys then jump to the queue whose code starts with that letter.
                buscaColaTeclaPulsada(evt);
            }
        };
        this.colaSeleccionada = evt -> guardarColaSeleccionada((JRadioButton) evt.getSource());
    }

    void guardarColaSeleccionada(JRadioButton botonCola) {
        // Example: "A-Registro" gives letraCola "A" and descripcionCola "Registro".
        String pp[] = Global.split(botonCola.getText(), '-');
        letraCola = pp[0].trim();
        descripcionCola = pp[1].trim();
    }

    void marcadoImprimirTicket() {
        // The check box state is passed to the main window.
        boolean marcado = ckbTicket.isSelected();
        Global.principal.marcarImprimirTicket(marcado);
    }

    /**
     * Establecer estado del check
     *
     * @param poner
     */

    public void ponMarcarImprimir(boolean poner) {
        ckbTicket.setSelected(poner);
    }

    private void initComponents() {

        GrupoColas = new javax.swing.ButtonGroup();
        GrupoColasEspeciales = new javax.swing.ButtonGroup();
        jPanel1 = new javax.swing.JPanel();
        edNif = new javax.swing.JTextField();
        edNombre = new javax.swing.JTextField();
        jLabel2 = new javax.swing.JLabel();
        jLabel1 = new javax.swing.JLabel();
        ckbTicket = new javax.swing.JCheckBox();
        // The initial state comes from the configuration, which is why conf is set before this
        // method runs.
        ckbTicket.setSelected(conf.imprimirTicket);
        btEspecificarHora = new javax.swing.JButton();
        jPanel2 = new javax.swing.JPanel();
        btOk = new javax.swing.JButton();
        jButton1 = new javax.swing.JButton();
        tabPanel = new javax.swing.JTabbedPane();
        PanelColas = new javax.swing.JPanel();
        PanelColasEspeciales = new javax.swing.JScrollPane();
        panelColasEspecialesInterior = new javax.swing.JPanel();

        // The title-bar close does nothing; the window is released only through the Cerrar button
        // and cerrar.
        setDefaultCloseOperation(javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);
        setTitle("Nueva cita");
        setResizable(false);
        // Activation re-registers the form with the card reader through activada.
        addWindowListener(new java.awt.event.WindowAdapter() {
            public void windowActivated(java.awt.event.WindowEvent evt) {
                formWindowActivated(evt);
            }
        });

        jPanel1.setBorder(javax.swing.BorderFactory.createEmptyBorder(1, 1, 10, 1));
        jPanel1.setLayout(new java.awt.GridBagLayout());

        edNif.setColumns(16);
        edNif.setFont(new java.awt.Font("MS Sans Serif", 0, 12)); // NOI18N
        edNif.setToolTipText("<html>Si es un documento distinto deIdentificaión fiscal.<br /> Primer  dígito <b> '#' <br />Obligatorio 9 caracteres</b>");
        edNif.setMinimumSize(new java.awt.Dimension(45, 22));
        edNif.setPreferredSize(new java.awt.Dimension(282, 22));
        // Enter in a text field moves the focus to the next component instead of sending.
        edNif.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                PulsadoIntro(evt);
            }
        });
        // keyTyped is used because it runs before the character is inserted, which lets
        // procesaTeclas change or discard it.
        edNif.addKeyListener(new java.awt.event.KeyAdapter() {
            public void keyTyped(java.awt.event.KeyEvent evt) {
                edNifKeyTyped(evt);
            }
        });
        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 3;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.ipadx = 101;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(6, 0, 0, 0);
        jPanel1.add(edNif, gridBagConstraints);

        edNombre.setColumns(40);
        edNombre.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                PulsadoIntro(evt);
            }
        });
        edNombre.addKeyListener(new java.awt.event.KeyAdapter() {
            public void keyTyped(java.awt.event.KeyEvent evt) {
                edNombreKeyTyped(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 3;
        gridBagConstraints.gridy = 3;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.ipadx = 319;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new Insets(7, 0, 0, 38);
        jPanel1.add(edNombre, gridBagConstraints);

        jLabel2.setText("Apellidos Nombre:");
        jLabel2.setBorder(javax.swing.BorderFactory.createEmptyBorder(1, 8, 1, 1));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 3;
        gridBagConstraints.ipadx = 97;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new Insets(7, 0, 0, 0);
        jPanel1.add(jLabel2, gridBagConstraints);

        jLabel1.setText("Identificación fiscal: ");
        jLabel1.setBorder(javax.swing.BorderFactory.createEmptyBorder(1, 8, 1, 1));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.ipadx = 67;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new Insets(7, 0, 0, 0);
        jPanel1.add(jLabel1, gridBagConstraints);


        ckbTicket.setText("Imprimir tique");
        ckbTicket.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                ckbTicketActionPerformed(evt);
            }
        });

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new Insets(3, 0, 0, 0);
        jPanel1.add(ckbTicket, gridBagConstraints);

        btEspecificarHora.setText("Modificar Hora");
        btEspecificarHora.setFocusable(false);
        btEspecificarHora.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btEspecificarHoraActionPerformed(evt);
            }
        });

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 3;
        gridBagConstraints.gridy = 5;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new Insets(8, 0, 0, 0);
        jPanel1.add(btEspecificarHora, gridBagConstraints);

        getContentPane().add(jPanel1, BorderLayout.NORTH);

        btOk.setText("Solicitar Tique");
        btOk.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btOkActionPerformed(evt);
            }
        });
        jPanel2.add(btOk);

        jButton1.setText("Cerrar");
        jButton1.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButton1ActionPerformed(evt);
            }
        });
        jPanel2.add(jButton1);

        getContentPane().add(jPanel2, BorderLayout.SOUTH);

        tabPanel.setTabPlacement(javax.swing.JTabbedPane.BOTTOM);
        tabPanel.setDoubleBuffered(true);
        tabPanel.setFocusable(false);

        PanelColas.setBackground(new java.awt.Color(255, 255, 255));
        // Fixed at 15 rows; GridLayout adds columns when more buttons are added.
        PanelColas.setLayout(new GridLayout(15, 1));
        tabPanel.addTab("Colas normales", PanelColas);

        panelColasEspecialesInterior.setBackground(new java.awt.Color(255, 255, 225));
        // Special queues stack vertically inside a scroll pane, so any number of them fits.
        panelColasEspecialesInterior.setLayout(new BoxLayout(panelColasEspecialesInterior, BoxLayout.Y_AXIS));
        PanelColasEspeciales.setViewportView(panelColasEspecialesInterior);
        tabPanel.addTab("Colas especiales", PanelColasEspeciales);

        getContentPane().add(tabPanel, BorderLayout.CENTER);

        pack();
    }//GEN-END:initComponents

    private void btEspecificarHoraActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btEspecificarHoraActionPerformed
        pedirHora();
    }//GEN-LAST:event_btEspecificarHoraActionPerformed

    private void ckbTicketActionPerformed(java.awt.event.ActionEvent evt) {
        marcadoImprimirTicket();
    }

    private void PulsadoIntro(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_PulsadoIntro
        getFocusOwner().transferFocus();
    }//GEN-LAST:event_PulsadoIntro

    private void edNombreKeyTyped(java.awt.event.KeyEvent evt) {//GEN-FIRST:event_edNombreKeyTyped
        procesaTeclas(evt, 40);
    }//GEN-LAST:event_edNombreKeyTyped

    private void edNifKeyTyped(java.awt.event.KeyEvent evt) {//GEN-FIRST:event_edNifKeyTyped
        // A '#' document takes up to 16 characters; a fiscal identifier, 9.
        String nift = edNif.getText();
        // The limit depends on the text before the new key: typing '#' into an empty field still
        // uses 9, and every later key uses 16.
        if (nift.startsWith("#")) {
            procesaTeclas(evt, 16);
        } else {
            procesaTeclas(evt, 9);
        }
    }//GEN-LAST:event_edNifKeyTyped

    private void btOkActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btOkActionPerformed
        mandarPeticion();
    }//GEN-LAST:event_btOkActionPerformed

    private void jButton1ActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jButton1ActionPerformed
        cerrar();
    }//GEN-LAST:event_jButton1ActionPerformed

    private void formWindowActivated(java.awt.event.WindowEvent evt) {//GEN-FIRST:event_formWindowActivated
        activada();
    }//GEN-LAST:event_formWindowActivated


    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JPanel PanelColas;
    /**
     * Scroll pane shown as the special-queue tab; the buttons themselves are in
     * panelColasEspecialesInterior.
     */
    private javax.swing.JScrollPane PanelColasEspeciales;
    private javax.swing.ButtonGroup GrupoColas;
    private javax.swing.ButtonGroup GrupoColasEspeciales;
    private javax.swing.JButton btEspecificarHora;
    private javax.swing.JButton btOk;
    private javax.swing.JCheckBox ckbTicket;
    private javax.swing.JTextField edNif;
    private javax.swing.JTextField edNombre;
    private javax.swing.JButton jButton1;
    private javax.swing.JLabel jLabel1;
    private javax.swing.JLabel jLabel2;
    private javax.swing.JPanel jPanel1;
    private javax.swing.JPanel jPanel2;
    /**
     * Holds the special-queue buttons followed by rbInvisible2.
     */
    private javax.swing.JPanel panelColasEspecialesInterior;
    private javax.swing.JTabbedPane tabPanel;
    // End of variables declaration//GEN-END:variables

}
