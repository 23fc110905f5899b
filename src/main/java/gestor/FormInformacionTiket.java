/*
 * Window that pages through an array of RegistroCandidatosServidor, one record at a time, showing
 * ticket number, date, times, desk, user, name, state, queue and NIF. copiardatos must be called
 * first to hand over the array. Rellenardatos(i) fills the labels for index i, stores it in pos,
 * and enables Anterior or Siguiente only when there is a record on that side. The two buttons call
 * Rellenardatos with pos moved by one, and ponerEstado turns the state codes into readable text.
 */
package gestor;

import gestor.datos.RegistroCandidatosServidor;
import gestor.utiles.Fecha;

import java.util.GregorianCalendar;

public class FormInformacionTiket extends javax.swing.JFrame {
    /**
     * Set only by copiardatos and read by Rellenardatos.
     */
    RegistroCandidatosServidor[] datos;
    /**
     * Index of the record being shown. Rellenardatos sets it, and the buttons move it by one
     * before filling.
     */
    int pos=0;
    /**
     * Last valid index (length - 1), not the count. With 3 records total is 2, the label shows
     * "3:3" on the last record, and Siguiente is disabled there.
     */
    int total=0;
    
    public FormInformacionTiket() {        
        initComponents();
    }
    /**
     * Keeps the array reference it is given, so later changes to that array show up when paging.
     * An empty array makes total -1.
     */
    public void copiardatos(RegistroCandidatosServidor[] dat){
        datos=dat;
        total=datos.length-1;
    }
    
    /**
     * Expects i in 0..total. It fills every label for record i, then syncs pos and the two
     * buttons.
     */
    public void Rellenardatos(int i){
        
        // Only the hour is set to 1, so the minutes, seconds and milliseconds keep their current
        // values and the cutoff is today at 01:mm:ss. At 10:25:40 the cutoff is today 01:25:40: a
        // cita yesterday at 18:00 gets the earlier-days header, and a cita today at 09:00 gets
        // "TIQUE: ".
        GregorianCalendar gc=new GregorianCalendar();
         gc.set(GregorianCalendar.HOUR_OF_DAY, 1);
        String cabecera="";
        if(datos[i].getHoraCita().before(gc.getTime()))
            cabecera= "OPERACIONES DE DIAS ANTERIORES: ";
        else
            cabecera= "TIQUE: ";
        
         // The header chosen above is followed by the record's ticket number.
         jLabel1.setText(cabecera  +datos[i].getNumeroTicket());
        // Only here is the cita shown with the DMA format; the other time labels use HMS.
        lbFecha.setText(Fecha.formatoHoraDMA(datos[i].getHoraCita()));
         //<editor-fold defaultstate="collapsed" desc=" Rellena datos ">
        lHoraPresente.setText(Fecha.formatoHoraHMS(datos[i].getHoraPresente()));
        lHoraCita.setText(Fecha.formatoHoraHMS(datos[i].getHoraCita()));
        lHoraCalculada.setText(Fecha.formatoHoraHMS(datos[i].getHoraCalculada()));
        lHoraAtendido.setText(Fecha.formatoHoraHMS(datos[i].getHoraAtendido()));
        lHoraFinalizado.setText(Fecha.formatoHoraHMS(datos[i].getHoraFinalizado()));
        lMesa.setText(datos[i].getMesa());
        lOperador.setText(datos[i].getOperador());
        lNombre.setText(datos[i].getNombre());
        // The raw state code goes through ponerEstado; an unknown code shows as a single space.
        lEstado.setText(ponerEstado(datos[i].getEstado()));
        lCola.setText(datos[i].getCola());
        lNif.setText(datos[i].getNif());
        //</editor-fold>
        lRegistros.setText(i+1+":"+(total+1));
        // pos is set from i, so the buttons step from the record actually shown even when this is
        // called directly.
        pos=i;
        // These two checks keep paging inside the array: Anterior is off at index 0 and Siguiente
        // is off at index total, so ++pos and --pos never leave 0..total.
        jBSiguiente.setEnabled(pos<total);
        jBAnterior.setEnabled(pos>0);
    
    }

    /**
     * Exact, case-sensitive match: "" or " " gives NO Presente; P gives Presente; X gives
     * Vinculado NO Atendido; D gives Enviado a mesa; A gives Iniciada actuación; F or S gives
     * Finalizado.
     */
    String ponerEstado(String estado) {
        //<editor-fold defaultstate="collapsed" desc="PONER ESTADO">
        if (estado.equals("") || estado.equals(" ")) {
            return "NO Presente";
        }
        if (estado.equals("P")) {
            return "Presente";
        }

        if (estado.equals("X")) {
            return "Vinculado NO Atendido";
        }

        if (estado.equals("D")) {
            return "Enviado a mesa (Descartable)";
        }
        if (estado.equals("A")) {
            return "Iniciada actuación";
        }
        if (estado.equals("F") || estado.equals("S")) {
            return "Finalizado";
        }
        // Any other code falls through to a single space, so the label is blank rather than
        // showing the raw code.
        return " ";
//</editor-fold>
    }
    /**
     * Pre-increment moves pos before the call, and Rellenardatos then stores the same value again.
     * It stays in range only because Siguiente is disabled at the last index.
     */
    void BotonSiguiente(){Rellenardatos(++pos);}
    /**
     * Same as BotonSiguiente but moving back; Anterior is disabled at index 0.
     */
    void BotonAnterior(){Rellenardatos(--pos);}
    
    /**
     * Absolute layout. The placeholder texts set here are replaced once Rellenardatos runs.
     */
    private void initComponents() {//GEN-BEGIN:initComponents
        jLabel2 = new javax.swing.JLabel();
        lHoraCita = new javax.swing.JLabel();
        jLabel3 = new javax.swing.JLabel();
        lHoraPresente = new javax.swing.JLabel();
        jLabel4 = new javax.swing.JLabel();
        lHoraCalculada = new javax.swing.JLabel();
        jBSiguiente = new javax.swing.JButton();
        jBAnterior = new javax.swing.JButton();
        jLabel7 = new javax.swing.JLabel();
        lHoraAtendido = new javax.swing.JLabel();
        jLabel8 = new javax.swing.JLabel();
        lHoraFinalizado = new javax.swing.JLabel();
        jLabel9 = new javax.swing.JLabel();
        lMesa = new javax.swing.JLabel();
        jLabel10 = new javax.swing.JLabel();
        lOperador = new javax.swing.JLabel();
        jLabel5 = new javax.swing.JLabel();
        lEstado = new javax.swing.JLabel();
        jLabel6 = new javax.swing.JLabel();
        lCola = new javax.swing.JLabel();
        lNombre = new javax.swing.JLabel();
        lNif = new javax.swing.JLabel();
        jLabel1 = new javax.swing.JLabel();
        lRegistros = new javax.swing.JLabel();
        jLabel11 = new javax.swing.JLabel();
        lbFecha = new javax.swing.JLabel();

        getContentPane().setLayout(null);

        // Closing disposes only this window, not the whole application.
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        setTitle("Informacion");
        setForeground(java.awt.Color.white);
        // Not resizable because every component has fixed bounds that would not follow a new size.
        setResizable(false);
        // Font style 1 is bold, used for the captions; the value labels use style 0, plain.
        jLabel2.setFont(new java.awt.Font("Microsoft Sans Serif", 1, 11));
        jLabel2.setText("Hora de la Cita");
        getContentPane().add(jLabel2);
        jLabel2.setBounds(24, 100, 90, 13);

        lHoraCita.setFont(new java.awt.Font("Dialog", 0, 12));//NOI18N
        lHoraCita.setText("lHoraCita");
        getContentPane().add(lHoraCita);
        lHoraCita.setBounds(124, 96, 105, 19);

        jLabel3.setFont(new java.awt.Font("Microsoft Sans Serif", 1, 11));
        jLabel3.setText("Hora Presente");
        getContentPane().add(jLabel3);
        jLabel3.setBounds(24, 120, 88, 13);

        lHoraPresente.setFont(new java.awt.Font("Dialog", 0, 12));//NOI18N
        lHoraPresente.setText("LHoraPresente");
        getContentPane().add(lHoraPresente);
        lHoraPresente.setBounds(124, 116, 133, 19);

        jLabel4.setFont(new java.awt.Font("Microsoft Sans Serif", 1, 11));
        jLabel4.setText("Hora Asignada ");
        getContentPane().add(jLabel4);
        jLabel4.setBounds(24, 140, 93, 13);

        lHoraCalculada.setFont(new java.awt.Font("Dialog", 0, 12));//NOI18N
        lHoraCalculada.setText("lHoraCalculada");
        getContentPane().add(lHoraCalculada);
        lHoraCalculada.setBounds(124, 136, 134, 19);

        jBSiguiente.setText("Siguiente");
        jBSiguiente.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jBSiguienteActionPerformed(evt);
            }
        });

        getContentPane().add(jBSiguiente);
        jBSiguiente.setBounds(304, 264, 99, 23);

        jBAnterior.setText("Anterior");
        jBAnterior.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jBAnteriorActionPerformed(evt);
            }
        });

        getContentPane().add(jBAnterior);
        jBAnterior.setBounds(112, 264, 99, 23);

        jLabel7.setFont(new java.awt.Font("Microsoft Sans Serif", 1, 11));
        jLabel7.setText("Hora Atendido");
        getContentPane().add(jLabel7);
        jLabel7.setBounds(292, 108, 83, 13);

        lHoraAtendido.setFont(new java.awt.Font("Dialog", 0, 12));//NOI18N
        lHoraAtendido.setText("lHoraAtendido");
        getContentPane().add(lHoraAtendido);
        lHoraAtendido.setBounds(396, 104, 96, 19);

        jLabel8.setFont(new java.awt.Font("Microsoft Sans Serif", 1, 11));
        jLabel8.setText("Hora Finalizado");
        getContentPane().add(jLabel8);
        jLabel8.setBounds(292, 128, 88, 13);

        lHoraFinalizado.setFont(new java.awt.Font("Dialog", 0, 12));//NOI18N
        lHoraFinalizado.setText("lHoraFinalizado");
        getContentPane().add(lHoraFinalizado);
        lHoraFinalizado.setBounds(396, 128, 97, 19);

        jLabel9.setFont(new java.awt.Font("Microsoft Sans Serif", 1, 11));
        jLabel9.setText("Mesa Atendido");
        getContentPane().add(jLabel9);
        jLabel9.setBounds(24, 188, 91, 13);

        // lMesa alone has a white background, which shows only because it is made opaque below.
        lMesa.setBackground(new java.awt.Color(255, 255, 255));
        lMesa.setFont(new java.awt.Font("Dialog", 0, 12));//NOI18N
        lMesa.setText("lMesa");
        lMesa.setOpaque(true);
        getContentPane().add(lMesa);
        lMesa.setBounds(128, 184, 116, 19);

        jLabel10.setFont(new java.awt.Font("Microsoft Sans Serif", 1, 11));
        jLabel10.setText("Usuario");
        getContentPane().add(jLabel10);
        jLabel10.setBounds(24, 208, 56, 19);

        lOperador.setFont(new java.awt.Font("Dialog", 0, 12));//NOI18N
        lOperador.setText("lOperador");
        getContentPane().add(lOperador);
        lOperador.setBounds(128, 208, 113, 19);

        jLabel5.setFont(new java.awt.Font("Microsoft Sans Serif", 1, 11));
        jLabel5.setText("Estado");
        getContentPane().add(jLabel5);
        jLabel5.setBounds(292, 188, 70, 13);

        lEstado.setFont(new java.awt.Font("Dialog", 0, 12));//NOI18N
        lEstado.setText("lEstado");
        getContentPane().add(lEstado);
        lEstado.setBounds(392, 188, 100, 13);

        jLabel6.setFont(new java.awt.Font("Microsoft Sans Serif", 1, 11));
        jLabel6.setText("Cola");
        getContentPane().add(jLabel6);
        jLabel6.setBounds(292, 208, 58, 13);

        lCola.setFont(new java.awt.Font("Dialog", 0, 12));//NOI18N
        lCola.setText("lCola");
        getContentPane().add(lCola);
        lCola.setBounds(392, 204, 81, 19);

        lNombre.setFont(new java.awt.Font("Microsoft Sans Serif", 0, 11));
        lNombre.setHorizontalAlignment(javax.swing.SwingConstants.LEFT);
        lNombre.setText("Nombre");
        getContentPane().add(lNombre);
        lNombre.setBounds(144, 36, 267, 19);

        lNif.setFont(new java.awt.Font("Microsoft Sans Serif", 0, 11));
        lNif.setHorizontalAlignment(javax.swing.SwingConstants.LEFT);
        lNif.setText("lNif");
        getContentPane().add(lNif);
        lNif.setBounds(20, 36, 114, 17);

        // Header label spanning the full width; Rellenardatos writes the "TIQUE: " or earlier-days
        // text with the ticket number into it.
        jLabel1.setFont(new java.awt.Font("Microsoft Sans Serif", 1, 12));
        jLabel1.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        jLabel1.setText("Titulo");
        getContentPane().add(jLabel1);
        jLabel1.setBounds(8, 8, 484, 19);

        // Shows position as "current:count", both counted from 1.
        lRegistros.setFont(new java.awt.Font("Microsoft Sans Serif", 0, 11));
        lRegistros.setText("Regs");
        getContentPane().add(lRegistros);
        lRegistros.setBounds(420, 32, 50, 19);

        jLabel11.setFont(new java.awt.Font("Dialog", 1, 14));
        jLabel11.setText("Fecha: ");
        getContentPane().add(jLabel11);
        jLabel11.setBounds(160, 64, 58, 19);

        lbFecha.setFont(new java.awt.Font("Dialog", 1, 14));
        lbFecha.setText("jLabel12");
        getContentPane().add(lbFecha);
        lbFecha.setBounds(224, 64, 109, 19);

        pack();
    }//GEN-END:initComponents
    
    /**
     * Anterior button, routed to BotonAnterior.
     */
    private void jBAnteriorActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jBAnteriorActionPerformed
        BotonAnterior();
    }//GEN-LAST:event_jBAnteriorActionPerformed
    
    /**
     * Siguiente button, routed to BotonSiguiente.
     */
    private void jBSiguienteActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jBSiguienteActionPerformed
        BotonSiguiente();
    }//GEN-LAST:event_jBSiguienteActionPerformed
    
    
    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JButton jBAnterior;
    private javax.swing.JButton jBSiguiente;
    private javax.swing.JLabel jLabel1;
    private javax.swing.JLabel jLabel10;
    private javax.swing.JLabel jLabel11;
    private javax.swing.JLabel jLabel2;
    private javax.swing.JLabel jLabel3;
    private javax.swing.JLabel jLabel4;
    private javax.swing.JLabel jLabel5;
    private javax.swing.JLabel jLabel6;
    private javax.swing.JLabel jLabel7;
    private javax.swing.JLabel jLabel8;
    private javax.swing.JLabel jLabel9;
    private javax.swing.JLabel lCola;
    private javax.swing.JLabel lEstado;
    private javax.swing.JLabel lHoraAtendido;
    private javax.swing.JLabel lHoraCalculada;
    private javax.swing.JLabel lHoraCita;
    private javax.swing.JLabel lHoraFinalizado;
    private javax.swing.JLabel lHoraPresente;
    private javax.swing.JLabel lMesa;
    private javax.swing.JLabel lNif;
    private javax.swing.JLabel lNombre;
    private javax.swing.JLabel lOperador;
    private javax.swing.JLabel lRegistros;
    private javax.swing.JLabel lbFecha;
    // End of variables declaration//GEN-END:variables
    
}
