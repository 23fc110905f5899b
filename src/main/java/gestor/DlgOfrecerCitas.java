/*
 * Modal dialog that shows the free appointment slots as buttons and returns the one the user
 * confirms. cargar builds one button per RegistroHuecos, attaches the record to it, and darkens
 * the buttons whose turno differs from the current one. A click goes through confirmarYTerminar,
 * which asks for confirmation and rechecks with TablaHuecos that the slot is still free, then
 * hides the dialog with regSeleccionado set. Cancelar, or any error, hides it with regSeleccionado
 * null, so the opener can read that field once setVisible returns. ajustarPanelBotones lays the
 * buttons out in columns again each time the scroll pane is resized.
 */
package gestor;

import gestor.datos.RegistroHuecos;
import gestor.datos.TablaHuecos;
import gestor.utiles.Fecha;
import gestor.utiles.Global;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.sql.Timestamp;
import java.util.logging.Level;

import javax.swing.JButton;
import javax.swing.JOptionPane;

public class DlgOfrecerCitas extends javax.swing.JDialog {

    /**
     * Slot the user confirmed. It is set only after sigueDisponible has rechecked the slot, and it
     * is left null on cancel or on any exception.
     */
    RegistroHuecos regSeleccionado=null;
    /**
     * Description passed to cargar, which also shows it in lbNombreServicio.
     */
    String rotulo;
    /**
     * Number of slot buttons built by cargar; ajustarPanelBotones uses it to work out how many
     * rows are needed.
     */
    int numBotones=0;


    /**
     * Modal (true), so setVisible(true) blocks the opener until the dialog hides itself.
     */
    public DlgOfrecerCitas(javax.swing.JFrame padre) {
        super(padre,true);
        initComponents();
    }

    /**
     * Handles a slot button. It reads back the record that cargar stored under "hueco". If the
     * user confirms but the slot is no longer free, the button is disabled and marked " ocupado"
     * and the dialog stays open for another choice. If the user declines, nothing changes.
     */
    void confirmarYTerminar(JButton boton){
        try {
            RegistroHuecos reg=(RegistroHuecos)boton.getClientProperty("hueco");

            if (confirmar(reg.horaCita, reg.turno)){
                // The slots were loaded when the dialog was filled, so the slot may have been
                // taken since then; it is rechecked here, just before it is accepted.
                if (!TablaHuecos.getTablaHuecos().sigueDisponible(reg.cola,reg.horaCita)){
                    boton.setEnabled(false);
                    boton.setText(boton.getText()+" ocupado");
                }else{
                    regSeleccionado= reg;

                    setVisible(false);
                }

            }

        } catch (Exception exc) {
            // Any failure clears the selection and closes the dialog, so the opener sees the same
            // result as a cancel.
            regSeleccionado=null;
            Main.log.log(Level.WARNING, "\nError en DlgOfrecerCita ConfirmarYterminar:\n{0}", exc.getMessage());
            this.setVisible(false);
        }

    }

    /**
     * Shows the slot time as HH:MM in a Yes/No box and returns true only on Yes. Answering No,
     * closing the box, or an exception all give false.
     */
    boolean confirmar(Timestamp hora,String turno){
        try {
            String mensaje="Confirme asignación de cita a las "+Fecha.formatoHoraHM(hora);
            // A slot from a turno other than Global.main's current one gets an extra warning in
            // the message that no ticket will be issued.
            if (!Global.main.getTurno().equals(turno))
                mensaje=mensaje+( "\nTurno seleccionado distinto del actual\nNO SE EMITIRÁ TIQUE");
            int r=JOptionPane.showConfirmDialog(this,mensaje,"ASIGNACIÓN DE CITA",JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
            if (r==JOptionPane.YES_OPTION)
                return true;
            else
                return false;

        } catch (Exception exc) {
            regSeleccionado=null;
            Main.log.log(Level.WARNING, "\nError en DlgOfrecerCita Confirmar:\n{0}", exc.getMessage());
          return false;
        }


    }


    /**
     * Must be called before the dialog is shown. Buttons are appended to panelBotones without
     * removing any already there, and an empty array gives no buttons. On error it logs and takes
     * the cancel path.
     */
    public void cargar(RegistroHuecos[] regs,String descripcion){
         try {
             rotulo=descripcion;
             lbNombreServicio.setText(descripcion);

             // The 100x35 size is what the 105 px column and 40 px row in ajustarPanelBotones are
             // based on.
             Dimension dimension = new Dimension(100, 35);
             numBotones = regs.length;
             String turno=Global.main.getTurno();
             for (int i = 0; i < numBotones; i++) {
                 JButton boton = new JButton();
                 // The record travels on the button itself, so confirmarYTerminar can recover it
                 // from the event source alone.
                 boton.putClientProperty("hueco",regs[i]);
                 boton.setText ( Fecha.formatoHoraHM(regs[i].horaCita));
                 boton.setPreferredSize(dimension);
                 // Darkened buttons mark the same different-turno case that confirmar warns about.
                 if (!regs[i].turno.equals(turno)){
                     boton.setBackground(boton.getBackground().darker());
                 }
                 boton.addActionListener(new ActionListener() {
                     @Override
                     public void actionPerformed(ActionEvent e) {
                         confirmarYTerminar((JButton)e.getSource());
                     };
                 });
                 panelBotones.add(boton);
             }
         } catch (Exception exc) {
            Main.log.log(Level.WARNING, "\nError en DlgOfrecerCita Cargar huecos:\n{0}", exc.getMessage());
            pulsadoCancelar();
        }
    }

  /**
   * Cancel path: clear the selection first, so a hidden dialog never leaves a stale slot behind.
   */
  void pulsadoCancelar() {
        regSeleccionado=null;
        this.setVisible(false);
    }

    // Reparte los botones en columnas según el ancho visible del scroll
    void ajustarPanelBotones(){
        // Each column takes 105 px (a 100 px button plus a 5 px gap) and each row 40 px (a 35 px
        // button plus a 5 px gap). For example, a 550 px scroll pane with a 15 px bar leaves 530
        // px, which gives 5 columns. Twelve buttons give 3 rows (rounded up), or 120 px, and the
        // gap is (530-500)/6 = 5 px. A pane narrower than one column still gets one.
        try {
            int anchoScrollBar=scrollPane.getVerticalScrollBar().getPreferredSize().width;
            int anchoPanel=scrollPane.getWidth()-anchoScrollBar-5;
            int numColumnas=Math.max(1,anchoPanel/105);
            int numFilas=(numBotones+numColumnas-1)/numColumnas;
            int altoPanel=numFilas*40;
            // When all rows fit, the panel is given the dialog's height less 20 instead of the
            // smaller height from the rows.
            if(altoPanel<getHeight())
                altoPanel=getHeight()-20;
            int separacion=(anchoPanel-(numColumnas*100))/(numColumnas+1);
            ((FlowLayout)panelBotones.getLayout()).setHgap(separacion);
            // The preferred size drives the scroll pane. The horizontal bar is turned off, so the
            // width is taken from the visible area and the height sets the vertical scroll range.
            panelBotones.setPreferredSize(new Dimension(anchoPanel,altoPanel));
            panelBotones.invalidate();
        } catch (Exception exc) {
            Main.log.log(Level.WARNING, "\nError en DlgOfrecerCita AjustarBotones:\n{0}", exc.getMessage());
            pulsadoCancelar();
        }


    }

    /**
     * Layout: two header labels at NORTH; a bordered panel in the centre holds the scroll pane
     * around panelBotones, with Cancelar below it.
     */
    private void initComponents() {//GEN-BEGIN:initComponents
        jPanel3 = new javax.swing.JPanel();
        jLabel1 = new javax.swing.JLabel();
        lbNombreServicio = new javax.swing.JLabel();
        jPanel1 = new javax.swing.JPanel();
        scrollPane = new javax.swing.JScrollPane();
        panelBotones = new javax.swing.JPanel();
        jPanel2 = new javax.swing.JPanel();
        jButton1 = new javax.swing.JButton();

        // The window's close button does nothing; only Cancelar or a confirmed slot hides the
        // dialog.
        setDefaultCloseOperation(javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);
        setTitle("Asignación de cita previa");
        jPanel3.setLayout(new java.awt.GridLayout(2, 0));

        jLabel1.setFont(new java.awt.Font("Microsoft Sans Serif", 2, 18));
        jLabel1.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        jLabel1.setText("Horas disponibles para el servicio");
        jLabel1.setPreferredSize(new java.awt.Dimension(269, 25));
        jPanel3.add(jLabel1);

        lbNombreServicio.setFont(new java.awt.Font("Microsoft Sans Serif", 2, 18));
        lbNombreServicio.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        jPanel3.add(lbNombreServicio);

        getContentPane().add(jPanel3, java.awt.BorderLayout.NORTH);

        jPanel1.setBorder(javax.swing.BorderFactory.createLineBorder(new java.awt.Color(204, 204, 204), 4));
        jPanel1.setLayout(new java.awt.BorderLayout());

        // No horizontal scrolling, so the buttons must wrap into rows; ajustarPanelBotones sizes
        // the rows to fit.
        scrollPane.setHorizontalScrollBarPolicy(javax.swing.ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        scrollPane.addComponentListener(new java.awt.event.ComponentAdapter() {
            public void componentResized(java.awt.event.ComponentEvent evt) {
                scrollPaneComponentResized(evt);
            }
        });

        panelBotones.setBackground(new java.awt.Color(250, 250, 250));
        panelBotones.setMinimumSize(new java.awt.Dimension(15, 45));
        panelBotones.setPreferredSize(new java.awt.Dimension(15, 45));
        // ajustarPanelBotones casts this layout to FlowLayout, so replacing it breaks the resize
        // handling.
        panelBotones.setLayout(new java.awt.FlowLayout(java.awt.FlowLayout.LEFT));
        scrollPane.setViewportView(panelBotones);
        jPanel1.add(scrollPane, java.awt.BorderLayout.CENTER);

        jPanel2.setLayout(new java.awt.FlowLayout(1, 2, 8));

        jButton1.setFont(new java.awt.Font("Microsoft Sans Serif", 0, 14));
        jButton1.setText("Cancelar");
        jButton1.setMinimumSize(new java.awt.Dimension(250, 21));
        jButton1.setPreferredSize(new java.awt.Dimension(250, 45));
        jButton1.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButton1ActionPerformed(evt);
            }
        });

        jPanel2.add(jButton1);

        jPanel1.add(jPanel2, java.awt.BorderLayout.SOUTH);

        getContentPane().add(jPanel1, java.awt.BorderLayout.CENTER);

        pack();
    }//GEN-END:initComponents

    private void jButton1ActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jButton1ActionPerformed
        pulsadoCancelar();
    }//GEN-LAST:event_jButton1ActionPerformed

    /**
     * Fires on every resize, including the first sizing of the scroll pane, so the columns always
     * follow the current width.
     */
    private void scrollPaneComponentResized(java.awt.event.ComponentEvent evt) {//GEN-FIRST:event_scrollPaneComponentResized
        ajustarPanelBotones();
    }//GEN-LAST:event_scrollPaneComponentResized
                

    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JButton jButton1;
    private javax.swing.JLabel jLabel1;
    private javax.swing.JPanel jPanel1;
    private javax.swing.JPanel jPanel2;
    private javax.swing.JPanel jPanel3;
    private javax.swing.JLabel lbNombreServicio;
    private javax.swing.JPanel panelBotones;
    private javax.swing.JScrollPane scrollPane;
    // End of variables declaration//GEN-END:variables

}
