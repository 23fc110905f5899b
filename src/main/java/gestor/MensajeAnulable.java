package gestor;

import gestor.utiles.ValorRef;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.WindowConstants;

/**
 * Pregunta modal de sí/no con la casilla "No volver a preguntar". Con la casilla marcada, la
 * respuesta queda en valorRef.val como "S" o "N" y el llamante ya no vuelve a preguntar.
 */
public class MensajeAnulable extends JDialog {
    ValorRef valorRef;
    boolean respuesta = false;

    public MensajeAnulable(JFrame frame, ValorRef valorRef) {
        super(frame, true);
        this.valorRef = valorRef;
        initComponents();
    }

    public void setTexto(String html) {
        lbTexto.setText(html);
    }

    /**
     * Cerrar la ventana deja respuesta en false, así que cuenta como no.
     */
    public boolean mostrar() {
        pack();
        setLocationRelativeTo(getOwner());
        setVisible(true);
        if (ckbNoPreguntar.isSelected()) {
            valorRef.val = respuesta ? "S" : "N";
        }
        dispose();
        return respuesta;
    }

    void responder(boolean si) {
        respuesta = si;
        setVisible(false);
    }

    private void initComponents() {//GEN-BEGIN:initComponents
        lbTexto = new JLabel();
        panelBotones = new JPanel();
        btSi = new JButton();
        btNo = new JButton();
        ckbNoPreguntar = new JCheckBox();

        setDefaultCloseOperation(WindowConstants.HIDE_ON_CLOSE);
        setTitle("Atención");
        setResizable(false);

        lbTexto.setBorder(BorderFactory.createEmptyBorder(15, 15, 10, 15));
        getContentPane().add(lbTexto, BorderLayout.CENTER);

        btSi.setText("Sí");
        btSi.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btSiActionPerformed(evt);
            }
        });
        panelBotones.add(btSi);

        btNo.setText("No");
        btNo.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btNoActionPerformed(evt);
            }
        });
        panelBotones.add(btNo);

        ckbNoPreguntar.setText("No volver a preguntar");
        panelBotones.add(ckbNoPreguntar);

        getContentPane().add(panelBotones, BorderLayout.SOUTH);

        pack();
    }//GEN-END:initComponents

    private void btSiActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btSiActionPerformed
        responder(true);
    }//GEN-LAST:event_btSiActionPerformed

    private void btNoActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btNoActionPerformed
        responder(false);
    }//GEN-LAST:event_btNoActionPerformed

    // Variables declaration - do not modify//GEN-BEGIN:variables
    private JButton btNo;
    private JButton btSi;
    private JCheckBox ckbNoPreguntar;
    private JLabel lbTexto;
    private JPanel panelBotones;
    // End of variables declaration//GEN-END:variables
}
