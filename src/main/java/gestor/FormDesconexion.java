/*
 * Modal dialog shown when the connection to the server is lost. While it is open it retries the
 * connection once a second and closes itself when a retry succeeds. The Swing timer, started when
 * the window opens, calls conectar. On success conectar sends a CONEXION message with the gestor
 * code and disposes the dialog; on failure it flips alternar, refreshes the progress labels
 * through ponerPuntos and restarts the timer. Between attempts the user can use Aceptar to either
 * exit the program or print the listing.
 */
package gestor;

import gestor.utiles.Global;

import javax.swing.Timer;

public final class FormDesconexion extends javax.swing.JDialog {

    /**
     * A Swing timer, so conectar runs on the event dispatch thread, the same thread that handles
     * the button clicks.
     */
    private Timer timer = null;
    /**
     * Progress counter; it runs 1 to 5 and then starts again.
     */
    int puntos = 0;
    /**
     * Picks which server address the label names. It flips on every failed attempt.
     */
    boolean alternar = true;
    Configuracion conf;
    Comunicaciones comunicaciones;

    public FormDesconexion(java.awt.Frame parent ) {
        super(parent, true);
        initComponents();
        conf = Configuracion.instanciaUnica();

        comunicaciones = Comunicaciones.comm;
        rbApagar.setSelected(true);
        // The timer is created here but not started; formWindowOpened starts it.
        timer = new Timer(1000,e -> conectar());
    }

    public void conectar() {
        // Stopped first so only one attempt runs at a time; it is restarted only after a failure,
        // giving a full second after each attempt.
        timer.stop();
        comunicaciones.abrir();
        if (comunicaciones.sock.abierto()) {
            comunicaciones.enviar(Comunicaciones.CONEXION, conf.codigoGestor, "0");
            // Disposing ends the modal wait of whoever showed the dialog.
            this.dispose();
        } else {
            // alternar starts true and flips before the first call, so the first failed attempt
            // names the secondary address.
            alternar = !alternar;
            ponerPuntos(alternar,conf.usandoUDP);
            timer.start();

        }
    }

    /**
     * With UDP the first label shows a generic search text; otherwise it names the primary IP
     * (principal true) or the secondary one. The second label gets " ... " once per puntos. The
     * fourth call shows "Espere " followed by four of them; after the fifth, puntos drops to 0, so
     * the next call shows one again.
     */
    void ponerPuntos(boolean principal,boolean usandoUdp) {

        if (usandoUdp)
            labelRotulo1.setText("Buscando Servidor ");
        else
            labelRotulo1.setText("Intentando conectar con  "
                    + (principal ? Configuracion.instanciaUnica().ipServidor : Configuracion.instanciaUnica().ipServidorSec));

        puntos++;

        String texto = "Espere ";
        for (int i = 0; i < puntos; i++) {
            texto += " ... ";
        }
        if (puntos == 5) {
            puntos = 0;
        }
        labelRotulo2.setText(texto);
        this.repaint();

    }

    /**
     * Apagar ends the JVM at once with System.exit(0). Imprimir asks Global.principal for the
     * listing and then resets the choice to Apagar; the dialog stays open and the retries carry
     * on.
     */
    void pulsadoAceptar() {
        if (rbApagar.isSelected()) {
            System.exit(0);
        } else {
            Global.principal.imprimirListado();
            rbApagar.setSelected(true);
        }
    }

    private void initComponents() {//GEN-BEGIN:initComponents
        buttonGroup1 = new javax.swing.ButtonGroup();
        jLabel1 = new javax.swing.JLabel();
        rbApagar = new javax.swing.JRadioButton();
        rbImprimir = new javax.swing.JRadioButton();
        jButton1 = new javax.swing.JButton();
        labelRotulo1 = new javax.swing.JLabel();
        labelRotulo2 = new javax.swing.JLabel();

        // Closing the window is ignored, so the dialog ends only by reconnecting or by exiting the
        // program.
        setDefaultCloseOperation(javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);
        setTitle("PÉRDIDA DE CONEXIÓN");
        setModal(true);
        setSize(new java.awt.Dimension(300, 400));
        addWindowListener(new java.awt.event.WindowAdapter() {
            public void windowOpened(java.awt.event.WindowEvent evt) {
                formWindowOpened(evt);
            }
        });

        // Null layout: every component is placed with fixed setBounds coordinates.
        getContentPane().setLayout(null);

        jLabel1.setText("<html><center>Se ha perdido la conexión con el servidor ATENEO.<br><¿Que desea hacer?</center></html>");
        getContentPane().add(jLabel1);
        jLabel1.setBounds(68, 20, 291, 50);

        buttonGroup1.add(rbApagar);
        rbApagar.setText("Apagar el programa");
        rbApagar.setBorder(javax.swing.BorderFactory.createEmptyBorder(0, 0, 0, 0));
        rbApagar.setMargin(new java.awt.Insets(0, 0, 0, 0));
        getContentPane().add(rbApagar);
        rbApagar.setBounds(108, 84, 206, 24);

        buttonGroup1.add(rbImprimir);
        rbImprimir.setText("Obtener listado de cita previa");
        rbImprimir.setBorder(javax.swing.BorderFactory.createEmptyBorder(0, 0, 0, 0));
        rbImprimir.setMargin(new java.awt.Insets(0, 0, 0, 0));
        getContentPane().add(rbImprimir);
        rbImprimir.setBounds(108, 108, 219, 27);

        jButton1.setText("Aceptar");
        jButton1.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButton1ActionPerformed(evt);
            }
        });

        getContentPane().add(jButton1);
        jButton1.setBounds(120, 150, 151, 41);

        labelRotulo1.setText("Reconectando");
        getContentPane().add(labelRotulo1);
        labelRotulo1.setBounds(20, 200, 320, 16);

        labelRotulo2.setText("..........");
        getContentPane().add(labelRotulo2);
        labelRotulo2.setBounds(20, 220, 310, 20);

        pack();
    }//GEN-END:initComponents

    private void jButton1ActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jButton1ActionPerformed
        pulsadoAceptar();
    }//GEN-LAST:event_jButton1ActionPerformed

    /**
     * The timer starts only once the window is actually showing, not when the dialog is built.
     */
    private void formWindowOpened(java.awt.event.WindowEvent evt) {//GEN-FIRST:event_formWindowOpened
        timer.start();
    }//GEN-LAST:event_formWindowOpened
    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.ButtonGroup buttonGroup1;
    private javax.swing.JButton jButton1;
    private javax.swing.JLabel jLabel1;
    private javax.swing.JLabel labelRotulo1;
    private javax.swing.JLabel labelRotulo2;
    private javax.swing.JRadioButton rbApagar;
    private javax.swing.JRadioButton rbImprimir;
    // End of variables declaration//GEN-END:variables

}
