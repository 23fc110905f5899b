/*
 * Modal dialog where the user types a free-text message and then sends or cancels it. Showing it
 * blocks the caller until a button hides it; the caller then reads the public enviar flag and
 * getMensaje(), whose text has its newlines turned into '#'.
 */
package gestor;

import gestor.utiles.Global;

public class DlgMensaje extends javax.swing.JDialog {
    /**
     * Set true only by Enviar with non-blank text. It starts false and is left unchanged when the
     * window is closed by its frame button.
     */
    public boolean enviar;
    String mensaje;
    
    public DlgMensaje(javax.swing.JFrame owner) {
        super(owner, true);
        initComponents();
    }
    
    void pulsadoCancelar() {
        enviar = false;
        setVisible(false); 
    }
    
    /**
     * Blank or whitespace-only text is refused with a notice and leaves mensaje as it was.
     * Otherwise each '\n' becomes '#', so "Hola\nadios" gives "Hola#adios"; a '\r' is kept.
     */
    void pulsadoEnviar() {
        String texto = memo.getText();
        if (texto.trim().length() == 0) {
            Global.principal.msgBox("Mensaje sin texto.\nNo se enviará.");
            enviar = false;
        }
        else {
            mensaje = texto.replaceAll("\n", "#");
            enviar = true;
        }
        setVisible(false);
    }
    
    public String getMensaje() {
        return mensaje;
    }
    
    private void initComponents() {// GEN-BEGIN:initComponents
        memo = new javax.swing.JTextArea();
        btEnviar = new javax.swing.JButton();
        btCancelar = new javax.swing.JButton();
        // Absolute layout: every component is placed with setBounds, so resizing the dialog moves
        // nothing.
        getContentPane().setLayout(null);

        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        memo.setColumns(45);
        memo.setRows(4);
        memo.setAutoscrolls(false);
        getContentPane().add(memo);
        memo.setBounds(12, 16, 392, 96);

        btEnviar.setText("Enviar");
        btEnviar.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btEnviarActionPerformed(evt);
            }
        });

        getContentPane().add(btEnviar);
        btEnviar.setBounds(60, 132, 100, 28);

        btCancelar.setText("Cancelar");
        btCancelar.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btCancelarActionPerformed(evt);
            }
        });

        getContentPane().add(btCancelar);
        btCancelar.setBounds(236, 132, 96, 28);

        pack();
    }// GEN-END:initComponents

    private void btCancelarActionPerformed(java.awt.event.ActionEvent evt) {// GEN-FIRST:event_btCancelarActionPerformed
        pulsadoCancelar();
    }// GEN-LAST:event_btCancelarActionPerformed

    private void btEnviarActionPerformed(java.awt.event.ActionEvent evt) {// GEN-FIRST:event_btEnviarActionPerformed
        pulsadoEnviar();
    }// GEN-LAST:event_btEnviarActionPerformed

    
    private javax.swing.JButton btCancelar;
    private javax.swing.JButton btEnviar;
    private javax.swing.JTextArea memo;
}
