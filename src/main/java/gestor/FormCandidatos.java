package gestor;

import gestor.datos.RegistroCandidatos;
import gestor.datos.TModelCandidatos;
import gestor.datos.TModelCandidatosVinculadosManual;
import gestor.datos.TablaCandidatos;
import gestor.utiles.Fecha;
import gestor.utiles.Global;
import gestor.utiles.ProgramaExterno;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.sql.Timestamp;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.grid.CabeceraPulsadaListener;
import javax.swing.grid.CeldaPulsadaEvent;
import javax.swing.grid.JGrid;

/**
 * Relación de los candidatos del día: filtros de vista, paso a presentes, nuevo tique, scripts de
 * candidato y vinculación manual de citas.
 */
public final class FormCandidatos extends JFrame {
    Configuracion conf;
    TModelCandidatos modelo;
    TModelCandidatosVinculadosManual modeloVinculados;
    /** Origen de un grupo sin nadie presente: el grupo se vincula cuando llega su tique. */
    RegistroCandidatos origenSinTique;

    public FormCandidatos() {
        // conf must be set before initComponents, which reads conf.imprimirTicket.
        conf = Configuracion.instanciaUnica();
        initComponents();
        preparaGrids();
        preparaMenuScripts();
        ckbOcultarTerminados.setSelected(Global.main.filtrarTerminados);
        ckbCitaPrevia.setSelected(Global.main.vistaCitaPrevia);
        // Selecting the turno fires the combo action, so the table is filtered with it.
        resetComboTurno();
    }

    void preparaGrids() {
        // el constructor del modelo se asigna él mismo como modelo del grid
        modelo = new TModelCandidatos(grid);
        grid.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        grid.getTableHeader().setReorderingAllowed(false);
        modeloVinculados = new TModelCandidatosVinculadosManual(gridVinculados);
        gridVinculados.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        gridVinculados.getTableHeader().setReorderingAllowed(false);
    }

    /**
     * One menu item per configured script. Without scripts the grid gets no popup.
     */
    void preparaMenuScripts() {
        if (conf.scriptsCandidato.isEmpty()) return;
        for (final Configuracion.ScriptCandidato sc : conf.scriptsCandidato) {
            JMenuItem item = new JMenuItem(sc.menuTxt);
            item.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent evt) {
                    ejecutarScript(sc);
                }
            });
            popupScripts.add(item);
        }
        grid.setComponentPopupMenu(popupScripts);
    }

    /**
     * ProgramaExterno waits for the program to end, so it runs on its own thread.
     */
    void ejecutarScript(final Configuracion.ScriptCandidato sc) {
        final RegistroCandidatos reg = modelo.getRegistro(grid.getSelectedRow());
        if (reg == null) return;
        new Thread(new Runnable() {
            public void run() {
                if (sc.argumentos != null) {
                    ProgramaExterno.run(sc.path, sc.argumentos, reg.nif);
                } else {
                    ProgramaExterno.run(sc.path, reg.nif);
                }
            }
        }).start();
    }

    /**
     * The selection is kept across the refresh. With reordenar, a sorted grid rebuilds its index.
     */
    public void refrescarDatos(boolean reordenar) {
        grid.guardaPosicion();
        modelo.fireTableDataChanged();
        if (reordenar && grid.columnaOrdenacionDatos() != -1) grid.ordenar();
        grid.recuperarPosicion();
        grid.repaint();
    }

    /**
     * Only "M" shows Mañana. Any other turn code shows Tarde.
     */
    public void resetComboTurno() {
        cbTurno.setSelectedIndex(Global.main.getTurno().equals("M") ? 0 : 1);
    }

    public void ponMarcarImprimir(boolean poner) {
        ckbImprimir.setSelected(poner);
    }

    public int columnaOrdenacion() {
        return grid.columnaOrdenacionDatos();
    }

    public boolean ordenAscendente() {
        return grid.ordenAscendente();
    }

    /**
     * Ctrl-clicking a header removes the sort. A plain click sorts that column ascending.
     */
    void cambiarOrden(int columna, int modificadores) {
        grid.guardaPosicion();
        if ((modificadores & InputEvent.CTRL_DOWN_MASK) == InputEvent.CTRL_DOWN_MASK) {
            grid.quitarOrden();
        } else {
            grid.ordenar(columna, true);
        }
        grid.recuperarPosicion();
        grid.repaint();
    }

    void cambiarTurnoVisible() {
        switch (cbTurno.getSelectedIndex()) {
        case 0:
            Global.main.turnoVisible = "M";
            break;
        case 1:
            Global.main.turnoVisible = "T";
            break;
        default:
            // " " muestra todos los turnos
            Global.main.turnoVisible = " ";
        }
        refiltrar();
    }

    void cambiarFiltroTerminados() {
        Global.main.filtrarTerminados = ckbOcultarTerminados.isSelected();
        refiltrar();
    }

    void cambiarVistaCitaPrevia() {
        Global.main.vistaCitaPrevia = ckbCitaPrevia.isSelected();
        refiltrar();
    }

    void refiltrar() {
        TablaCandidatos.getTablaCandidatos().filtrarTabla();
        refrescarDatos(true);
    }

    void marcadoImprimirTicket() {
        Global.principal.marcarImprimirTicket(ckbImprimir.isSelected());
    }

    /**
     * Only a candidate not yet arrived, blank state or "D", is marked present.
     */
    void pulsadoPresente() {
        RegistroCandidatos reg = modelo.getRegistro(grid.getSelectedRow());
        if (reg == null) return;
        if (reg.estadoVacio() || reg.estado.equals("D")) {
            procesarPresente(reg, true);
        }
    }

    void pulsadoNuevoTique() {
        Global.principal.abreFormNuevoCandidato(modelo.getRegistro(grid.getSelectedRow()));
    }

    /**
     * With comprobarHora the assigned time comes from the appointment time: an appointment past
     * the day's margin is refused and nothing is sent. Without it, reg.horaCalculada is used.
     */
    public void procesarPresente(RegistroCandidatos reg, boolean comprobarHora) {
        if (!comprobarHora) {
            procesarPresente(reg);
            return;
        }
        long ahora = System.currentTimeMillis();
        int r;
        try {
            r = Global.compruebaHoraCalculada(ahora, reg.horaCita.getTime());
        } catch (Exception exc) {
            exc.printStackTrace();
            return;
        }
        if (r == 3) {
            Global.principal.msgBox("Fuera de plazo: la cita de las " + Fecha.formatoHoraHM(reg.horaCita)
                    + " ha caducado. No se emite tique");
            return;
        }
        pasarAPresente(reg, ahora, Global.calcularHora(r, reg.horaCita, ahora));
    }

    /**
     * The record has already been timed by the caller: reg.horaCalculada is used as it is.
     */
    public void procesarPresente(RegistroCandidatos reg) {
        pasarAPresente(reg, System.currentTimeMillis(), reg.horaCalculada);
    }

    /**
     * The ticket the server sends back is issued at this gestor. The record goes to "P" first, so
     * cambiaEstadoVinculados, which skips "P" records, moves only the linked ones to "X".
     */
    void pasarAPresente(RegistroCandidatos reg, long ahora, Timestamp horaCalculada) {
        Timestamp horaPresente = new Timestamp(ahora);
        reg.codigoGestor = Global.main.numeroGestor;
        reg.cambiaEstado("P", horaPresente, horaCalculada);
        if (reg.citaMultiple > 1) {
            TablaCandidatos.getTablaCandidatos().cambiaEstadoVinculados(reg.citaVinculada, "X", horaPresente, horaCalculada);
        }
        Global.principal.refrescarDatos(false);
    }

    void anadirVinculado() {
        RegistroCandidatos reg = modelo.getRegistro(grid.getSelectedRow());
        if (reg == null) return;
        if (modeloVinculados.colaAceptable(reg.cola)) {
            modeloVinculados.add(reg);
            modeloVinculados.fireTableDataChanged();
        } else {
            Global.principal.msgBox("Sólo citas de la misma cola");
        }
    }

    void quitarVinculado() {
        int fila = gridVinculados.getSelectedRow();
        if (fila < 0) return;
        modeloVinculados.borrarFila(fila);
        modeloVinculados.fireTableDataChanged();
    }

    /**
     * The origin is a present appointment of the group or, failing that, the first one within its
     * time margin, which is marked present first: the group is linked with the ticket the server
     * sends back for it (tiqueEmitido). A fresh model empties the panel and forgets the rows taken
     * out.
     */
    void vincular() {
        if (modeloVinculados.size() < 2) return;
        RegistroCandidatos origen = modeloVinculados.HayPresentes();
        if (origen == null) {
            origen = modeloVinculados.primeroEnHora();
            if (origen == null) {
                Global.principal.msgBox("Ninguna de las citas está en plazo. No se vinculan");
                return;
            }
            origenSinTique = origen;
            procesarPresente(origen);
            return;
        }
        modeloVinculados.corregirDatosVinculados(origen.numeroTicket, origen);
        modeloVinculados.enviarCambiosAlServidor();
        modeloVinculados = new TModelCandidatosVinculadosManual(gridVinculados);
        Global.principal.refrescarDatos(false);
    }

    /**
     * 405 for this gestor: the ticket of the origin marked present by vincular links its group.
     */
    public void tiqueEmitido(RegistroCandidatos reg) {
        if (origenSinTique != null && origenSinTique.id == reg.id) {
            origenSinTique = null;
            vincular();
        }
    }

    private void initComponents() {//GEN-BEGIN:initComponents
        popupScripts = new JPopupMenu();
        panelSuperior = new JPanel();
        cbTurno = new JComboBox<String>();
        ckbOcultarTerminados = new JCheckBox();
        ckbCitaPrevia = new JCheckBox();
        ckbImprimir = new JCheckBox();
        jScrollPane1 = new JScrollPane();
        grid = new JGrid();
        panelInferior = new JPanel();
        panelBotones = new JPanel();
        btPresente = new JButton();
        btNuevoTique = new JButton();
        panelVinculados = new JPanel();
        jScrollPane2 = new JScrollPane();
        gridVinculados = new JGrid();
        panelBotonesVinculados = new JPanel();
        btAnadir = new JButton();
        btQuitar = new JButton();
        btVincular = new JButton();

        // FormPrincipal reuses this window with setVisible(true), so closing only hides it.
        setDefaultCloseOperation(JFrame.HIDE_ON_CLOSE);
        setTitle("Relación de candidatos");

        panelSuperior.setLayout(new FlowLayout(FlowLayout.LEFT));

        cbTurno.setModel(new DefaultComboBoxModel<String>(new String[] { "Mañana", "Tarde", "Todos" }));
        cbTurno.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                cbTurnoActionPerformed(evt);
            }
        });
        panelSuperior.add(cbTurno);

        ckbOcultarTerminados.setText("Ocultar terminados");
        ckbOcultarTerminados.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                ckbOcultarTerminadosActionPerformed(evt);
            }
        });
        panelSuperior.add(ckbOcultarTerminados);

        ckbCitaPrevia.setText("Sólo cita previa");
        ckbCitaPrevia.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                ckbCitaPreviaActionPerformed(evt);
            }
        });
        panelSuperior.add(ckbCitaPrevia);

        ckbImprimir.setText("Imprimir tique");
        ckbImprimir.setSelected(conf.imprimirTicket);
        ckbImprimir.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                ckbImprimirActionPerformed(evt);
            }
        });
        panelSuperior.add(ckbImprimir);

        getContentPane().add(panelSuperior, BorderLayout.NORTH);

        grid.setCabeceraPulsable(true);
        grid.addCabeceraPulsadaListener(new CabeceraPulsadaListener() {
            public void cabeceraPulsada(CeldaPulsadaEvent evt) {
                gridCabeceraPulsada(evt);
            }
        });
        jScrollPane1.setViewportView(grid);

        getContentPane().add(jScrollPane1, BorderLayout.CENTER);

        panelInferior.setLayout(new BorderLayout());

        btPresente.setText("Presente");
        btPresente.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btPresenteActionPerformed(evt);
            }
        });
        panelBotones.add(btPresente);

        btNuevoTique.setText("Nuevo tique");
        btNuevoTique.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btNuevoTiqueActionPerformed(evt);
            }
        });
        panelBotones.add(btNuevoTique);

        panelInferior.add(panelBotones, BorderLayout.NORTH);

        panelVinculados.setBorder(BorderFactory.createTitledBorder("Vincular citas"));
        panelVinculados.setLayout(new BorderLayout());

        jScrollPane2.setPreferredSize(new Dimension(700, 100));
        jScrollPane2.setViewportView(gridVinculados);
        panelVinculados.add(jScrollPane2, BorderLayout.CENTER);

        btAnadir.setText("Añadir");
        btAnadir.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btAnadirActionPerformed(evt);
            }
        });
        panelBotonesVinculados.add(btAnadir);

        btQuitar.setText("Quitar");
        btQuitar.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btQuitarActionPerformed(evt);
            }
        });
        panelBotonesVinculados.add(btQuitar);

        btVincular.setText("Vincular");
        btVincular.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btVincularActionPerformed(evt);
            }
        });
        panelBotonesVinculados.add(btVincular);

        panelVinculados.add(panelBotonesVinculados, BorderLayout.SOUTH);

        panelInferior.add(panelVinculados, BorderLayout.CENTER);

        getContentPane().add(panelInferior, BorderLayout.SOUTH);

        pack();
    }//GEN-END:initComponents

    private void gridCabeceraPulsada(CeldaPulsadaEvent evt) {//GEN-FIRST:event_gridCabeceraPulsada
        cambiarOrden(evt.getColumna(), evt.getModificadores());
    }//GEN-LAST:event_gridCabeceraPulsada

    private void cbTurnoActionPerformed(ActionEvent evt) {//GEN-FIRST:event_cbTurnoActionPerformed
        cambiarTurnoVisible();
    }//GEN-LAST:event_cbTurnoActionPerformed

    private void ckbOcultarTerminadosActionPerformed(ActionEvent evt) {//GEN-FIRST:event_ckbOcultarTerminadosActionPerformed
        cambiarFiltroTerminados();
    }//GEN-LAST:event_ckbOcultarTerminadosActionPerformed

    private void ckbCitaPreviaActionPerformed(ActionEvent evt) {//GEN-FIRST:event_ckbCitaPreviaActionPerformed
        cambiarVistaCitaPrevia();
    }//GEN-LAST:event_ckbCitaPreviaActionPerformed

    private void ckbImprimirActionPerformed(ActionEvent evt) {//GEN-FIRST:event_ckbImprimirActionPerformed
        marcadoImprimirTicket();
    }//GEN-LAST:event_ckbImprimirActionPerformed

    private void btPresenteActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btPresenteActionPerformed
        pulsadoPresente();
    }//GEN-LAST:event_btPresenteActionPerformed

    private void btNuevoTiqueActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btNuevoTiqueActionPerformed
        pulsadoNuevoTique();
    }//GEN-LAST:event_btNuevoTiqueActionPerformed

    private void btAnadirActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btAnadirActionPerformed
        anadirVinculado();
    }//GEN-LAST:event_btAnadirActionPerformed

    private void btQuitarActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btQuitarActionPerformed
        quitarVinculado();
    }//GEN-LAST:event_btQuitarActionPerformed

    private void btVincularActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btVincularActionPerformed
        vincular();
    }//GEN-LAST:event_btVincularActionPerformed

    // Variables declaration - do not modify//GEN-BEGIN:variables
    private JButton btAnadir;
    private JButton btNuevoTique;
    private JButton btPresente;
    private JButton btQuitar;
    private JButton btVincular;
    private JComboBox<String> cbTurno;
    private JCheckBox ckbCitaPrevia;
    private JCheckBox ckbImprimir;
    private JCheckBox ckbOcultarTerminados;
    private JGrid grid;
    private JGrid gridVinculados;
    private JScrollPane jScrollPane1;
    private JScrollPane jScrollPane2;
    private JPanel panelBotones;
    private JPanel panelBotonesVinculados;
    private JPanel panelInferior;
    private JPanel panelSuperior;
    private JPanel panelVinculados;
    private JPopupMenu popupScripts;
    // End of variables declaration//GEN-END:variables
}
