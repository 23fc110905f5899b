/*
 * Modal dialog that asks for a time as hours and minutes, checks it and leaves the trimmed text in
 * resultado. Aceptar is also the default button, so Enter triggers it; it calls verificar, and on
 * failure focus returns to the text field and the dialog stays open. On success it stores the text
 * and hides, which ends the blocking modal show. Cancelar only hides, so a fresh dialog reports
 * cancel as resultado still null. Typing '.' is turned into ':' before it reaches the field.
 */
package gestor.utiles;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JDialog;

/**
 * Dialogo auxiliar para pedir manualmente la hora de un candidato
 * 
 */
public class DlgPeticionHora extends JDialog
{
    
    /**
     * Accepts one or two digits on each side of ':', so "9:5" matches as well as "09:05"; the
     * range is checked afterwards in verificar.
     */
    Pattern regHora=Pattern.compile("([0-9]{1,2}):([0-9]{1,2})");
    /**
     * Stays null until Aceptar succeeds and is never reset, so a reused dialog keeps the previous
     * value after a cancel.
     */
    public String resultado=null;

    /**
    * Constructor
    */
    public DlgPeticionHora(java.awt.Frame parent) 
    {
        super(parent, true);
        initComponents();
        // Must follow initComponents, which is what creates btAceptar.
        getRootPane().setDefaultButton(btAceptar);

        // This fixed size replaces the one pack() computed in initComponents.
        this.setSize(360,125);
        this.setLocationRelativeTo(parent);
    }

    
    void pulsadoAceptar()
    {
        if(!verificar())
        {
            edText.requestFocus();
        }
        else
        {
            // The raw trimmed input is stored without padding, e.g. "9:5" stays "9:5".
            resultado=edText.getText().trim();
            this.setVisible(false);
        }
    }
    
    void pulsadoCancelar()
    {
        this.setVisible(false);
    }
    
    /**
     * Verifica si el contenido del control es una hora en formato HH:MM
     */
    public boolean verificar()
    {
        // matches() requires the whole trimmed text to fit the pattern, so "12:30h" fails.
        Matcher match=regHora.matcher(edText.getText().trim());
        if(!match.matches()) return false;
        int hora=Integer.parseInt(match.group(1));
        // Checks the range, e.g. "24:00" fails here and "23:59" passes; minutes above 59 fail on
        // the next check.
        if(hora>23) return false;
        int minutos=Integer.parseInt(match.group(2));
        if(minutos>59) return false;
        return true;
    }
        


    /**
     * This method is called from within the constructor to
     * initialize the form.
     */
    private void initComponents()//GEN-BEGIN:initComponents
    {
        edText = new javax.swing.JTextField();
        jLabel1 = new javax.swing.JLabel();
        btAceptar = new javax.swing.JButton();
        btCancelar = new javax.swing.JButton();

        // With no layout manager, each component is placed by its own setBounds call below.
        getContentPane().setLayout(null);

        setTitle("Introducción manual  Hora de Cita");
        setModal(true);
        setResizable(false);
        edText.addKeyListener(new java.awt.event.KeyAdapter()
        {
            public void keyTyped(java.awt.event.KeyEvent evt)
            {
                edTextKeyTyped(evt);
            }
        });

        getContentPane().add(edText);
        edText.setBounds(160, 16, 167, 25);

        jLabel1.setText("Introduzca hora (HH:MM):");
        getContentPane().add(jLabel1);
        jLabel1.setBounds(28, 20, 136, 19);

        btAceptar.setText("Aceptar");
        btAceptar.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                btAceptarActionPerformed(evt);
            }
        });

        getContentPane().add(btAceptar);
        btAceptar.setBounds(52, 60, 112, 30);

        btCancelar.setText("Cancelar");
        btCancelar.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                btCancelarActionPerformed(evt);
            }
        });

        getContentPane().add(btCancelar);
        btCancelar.setBounds(192, 60, 108, 31);

        pack();
    }//GEN-END:initComponents

    private void edTextKeyTyped(java.awt.event.KeyEvent evt)//GEN-FIRST:event_edTextKeyTyped
    {//GEN-HEADEREND:event_edTextKeyTyped
        // El punto se acepta como separador de horas y minutos
        if(evt.getKeyChar()=='.')
            evt.setKeyChar(':');
    }//GEN-LAST:event_edTextKeyTyped

    private void btCancelarActionPerformed(java.awt.event.ActionEvent evt)//GEN-FIRST:event_btCancelarActionPerformed
    {//GEN-HEADEREND:event_btCancelarActionPerformed
        pulsadoCancelar();
    }//GEN-LAST:event_btCancelarActionPerformed

    private void btAceptarActionPerformed(java.awt.event.ActionEvent evt)//GEN-FIRST:event_btAceptarActionPerformed
    {//GEN-HEADEREND:event_btAceptarActionPerformed
        pulsadoAceptar();
    }//GEN-LAST:event_btAceptarActionPerformed


    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JButton btAceptar;
    private javax.swing.JButton btCancelar;
    private javax.swing.JTextField edText;
    private javax.swing.JLabel jLabel1;
    // End of variables declaration//GEN-END:variables

}
