/*
 * Main window of the gestor client: a split pane shows one button per table (puesto) on the left,
 * and on the right a grid of present candidates above a message log that briefly gives way to a
 * yellow notice card. Public methods such as cambioEstadoMesa, cambioNumeroMesas,
 * confirmarModoAutomatico, mensajeDelAdministrador and mostrarDatosTicket take '|'-separated
 * message text and update the shared puestos map, the buttons, the log and child windows, while
 * user actions go out through Comunicaciones.comm.enviar. The constructor order matters:
 * initComponents builds the widgets, preparaTimerAviso creates the timer that mostrarPanelAviso
 * starts, and preparaBotones builds the shared mouse listener and icons before any button exists.
 * Sending a candidate to a table by click, and the Siguiente button, work only on the main gestor
 * (conf.gestorPrincipal) in manual mode.
 */
package gestor;

import gestor.datos.RegistroCandidatos;
import gestor.datos.RegistroCandidatosServidor;
import gestor.datos.TModelPresentes;
import gestor.datos.TablaCandidatos;
import gestor.datos.TablaPuestos;
import gestor.utiles.Fecha;
import gestor.utiles.Global;
import gestor.utiles.ImpresionListadoCita;

import com.l2fprod.common.swing.PercentLayout;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.InputEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.Timer;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.grid.CabeceraPulsadaListener;
import javax.swing.grid.CeldaPulsadaEvent;
import javax.swing.grid.JGrid;
import javax.swing.table.DefaultTableModel;

/**
 * The constructor stores this window in Global.principal, and confirmarModoAutomatico reaches
 * monitorDesconectado through that field.
 */
public final class FormPrincipal extends JFrame
{
    /**
     * State codes carried in the second field of a table state message. Each is also the index
     * into iconos for the button image, so the codes must stay 0 to 6 to match the seven
     * estadoN.gif files loaded by cargarIconos.
     */
    private final static int DESCONECTADO=0;
    private final static int CONECTADO=1;
    private final static int LIBRE=2;
    private final static int EN_TRANSITO=3;
    private final static int OCUPADO=4;
    private final static int DESCANSO=5;
    private final static int ERROR_ESTADO=6;
    /**
     * One listener shared by every table button. preparaBotones builds it before any button is
     * created, because nuevaMesa attaches it to each new button.
     */
    private MouseListener mesaMouseListener;
    
    /**
     * Switches the stacked panel back to the log after conf.tiempoAvisoSiguiente milliseconds, the
     * unit Swing Timer delays use.
     */
    private Timer timerCierraAviso;
    Configuracion conf;

    /**
     * Seven state images indexed by the state codes. If loading throws partway, the loop stops, so
     * that entry and the ones after it stay null.
     */
    ImageIcon iconos[];
    /**
     * Count of fixed tables named "1" to numeroMesas. Zero or less means the list comes from the
     * server, and cambioNumeroMesas can only raise it.
     */
    int numeroMesas;
    /**
     * Side in pixels of each square table button. panelMesasResized allows 65 px per column, which
     * is this width plus FlowLayout's default 5 px gap.
     */
    int anchoBotonMesa=60;
    
    /**
     * True while the server assigns tables. It blocks manual clicks in the button listener and
     * keeps Siguiente disabled.
     */
    boolean modoAutomatico=false;
    /**
     * Set on every mouse release over a table button, whatever the mouse button. The popup menu
     * and mensajeAMesa read its puesto.
     */
    BotonMesa botonPulsado=null;
    
    //datos compartidos de la ventana PRINCIPAL y el formulario CANDIDATOS
    TablaCandidatos presentes;
    /**
     * Model behind the grid. refrescarDatos reloads it, and mesaMouseClicked turns the selected
     * row into a candidate id through it.
     */
    TModelPresentes tmPresentes;
    /**
     * Built on the first successful abrirVentanaCandidatos, so it is null until then. Every method
     * here that forwards to it checks for null first.
     */
    public FormCandidatos formCandidatos;
    /**
     * Built on demand by abreFormNuevoCandidato, and set back to null by eliminaFormNuevoCandidato
     * after dispose.
     */
    FormNuevoCandidato fichaNuevoCandidato;
    
    boolean botonSiguiente=false;
    /**
     * Title prefix holding the jar time stamp. ponerTituloVentana rebuilds it and appends the
     * turn.
     */
    String tituloBase;
    
    // variables estado apertura formularios hijos
    public boolean solicitadaAperturaNuevo=false;
    /**
     * Both flags record a request made before the data was ready: the queues were not complete, or
     * the candidate list was not loaded. abreFormNuevoCandidato and abrirVentanaCandidatos only
     * set them and return.
     */
    public boolean solicitadaAperturaRelacion=false;
    
    /**
     * Table state keyed by the table name the server sends. Keys match the nombre entries of
     * TablaPuestos, and reorganizarBotones expects an entry for each of those names.
     */
    HashMap<String,Puesto> puestos;

    public FormPrincipal(int numeroMesas)
    {
        // Configuration is read first, because the gestorPrincipal check, the notice timer and the
        // button listener all use it.
        conf=Configuracion.instanciaUnica();
        
        // Set before anything else runs, so Global.principal already points here during the rest
        // of construction.
        Global.principal=this;
        this.numeroMesas=numeroMesas;
        
        // A missing window icon only prints a stack trace, and construction goes on.
        try{ 
            this.setIconImage(
                new ImageIcon(getClass().getResource("/recursos/ateneo32x32.gif")).getImage());
        }catch(Exception exc){
            exc.printStackTrace();
        }
        
        initComponents();
        
        // A non-main gestor can never switch mode or press Siguiente. pasoAAutomatico below also
        // keeps Siguiente off for it.
        if(!conf.gestorPrincipal) {
            cbxModoAutomatico.setEnabled(false);
            btSiguiente.setEnabled(false);
        }
        
        // ponLayout reads panelDerecho's two children, so it must run after initComponents.
        ponLayout();
        preparaTimerAviso();
        ponerTituloVentana();
        preparaBotones();
        preparaDatosYGrid();
        // Must follow preparaBotones, because cambioEstadoMesa reads and fills puestos. It must
        // also follow preparaTimerAviso, because an EN_TRANSITO state shows the notice card and
        // starts the timer.
        vaciaListaMensajesPendientes();
        // pasoAAutomatico only sets local state, the checkbox and Siguiente, so nothing is sent to
        // the server at start-up.
        pasoAAutomatico(Global.modoAutomatico);
    }
    
    /**
     * Uses the modification time of Gestor.jar in the working directory as a build stamp,
     * formatted as day/month hour:minute between dashes. File.lastModified returns 0 for a missing
     * file, so the stamp then shows the epoch in local time.
     */
    String leerVersion(){
        File jar=new File("Gestor.jar");
        Date d=new Date(jar.lastModified());
        SimpleDateFormat timeFormat=new SimpleDateFormat("dd/MM HH:mm");
        return "- "+timeFormat.format(d)+" - ";
    }
    
    public void ponerTituloVentana(){
        tituloBase="Gestor ATENEO "+leerVersion();
        // Turn code "M" shows Mañana, and any other value shows Tarde. The candidate list resets
        // its turn combo only if that window exists.
        setTitle(tituloBase+"  Turno: "+(Global.main.getTurno().equals("M")?"Mañana":"Tarde"));
        if(formCandidatos!=null)formCandidatos.resetComboTurno();
    }
    
    void preparaTimerAviso(){
        // A Swing Timer repeats by default, so tickCierraAviso stops it after the first tick.
        timerCierraAviso=new Timer(conf.tiempoAvisoSiguiente,new ActionListener(){
            @Override
            public void actionPerformed(ActionEvent evt) {
                tickCierraAviso();
            }
        });
    }
    
    void tickCierraAviso(){
        ((CardLayout)panelApilado.getLayout()).show(panelApilado,"cardScroll");
        timerCierraAviso.stop();
    }
    
    void ponLayout(){
        // The l2fprod PercentLayout stacks panelDerecho with no gap: 70% for the grid's scroll
        // pane (child 0) and 30% for the log/notice panel (child 1). It replaces the null layout
        // and fixed bounds set in initComponents.
        PercentLayout pl=new PercentLayout(PercentLayout.VERTICAL,0);
        pl.addLayoutComponent(panelDerecho.getComponent(0),"70%");
        pl.addLayoutComponent(panelDerecho.getComponent(1),"30%");
        panelDerecho.setLayout(pl);
    }
    
    void preparaBotones(){
        //crea un listener que se encargará de manejar los eventos de todos los botones
        mesaMouseListener=new MouseAdapter(){
            public void mouseClicked(MouseEvent evt){
                // On any other gestor, or in automatic mode, clicks on a table button do nothing.
                if(conf.gestorPrincipal && !modoAutomatico) {
                    mesaMouseClicked(evt);
                }
            }
            // Borders show only while the pointer is over a button, because nuevaMesa turns them
            // off.
            public void mouseEntered(MouseEvent evt){
                ((JButton)evt.getComponent()).setBorderPainted(true);
            }
            public void mouseExited(MouseEvent evt){
                ((JButton)evt.getComponent()).setBorderPainted(false);
            }
            public void mouseReleased(MouseEvent evt){
                // The button is stored before the right-button test, so mensajeAMesa later targets
                // the table on which the popup was opened.
                botonPulsado=(BotonMesa)evt.getComponent();
                // BUTTON3 is the right button. The popup opens at the click point, in the button's
                // own coordinates.
                if(evt.getButton()==MouseEvent.BUTTON3)mostrarMenuBotonMesa(evt.getPoint().x,evt.getPoint().y);
            }
        };
        
        //carga los iconos en el array "iconos"
        iconos=new ImageIcon[7];
        // Icons must be loaded before any button exists, because nuevaMesa and ponerEstado read
        // iconos.
        cargarIconos();
        
        // A positive count registers fixed tables named "1".."n" in TablaPuestos. Otherwise the
        // list is requested from the server with 417. Either way puestosCargados adds the buttons.
        if(numeroMesas>0){
            //anadimos los botones
            puestos=new HashMap<String,Puesto>(numeroMesas);
            // Example: 4 registers "1", "2", "3" and "4" in that order, which becomes the button
            // order.
            for(int i=1;i<=numeroMesas;i++)
                TablaPuestos.getTablaPuestos().nuevoPuesto(String.valueOf(i));
            puestosCargados();
        }else{//no hay mesas predefinidas
            //solicita la lista de puestos al servidor
            puestos=new HashMap<String,Puesto>(50);
            Comunicaciones.comm.enviar(Comunicaciones.ENVIAR_TABLA_PUESTOS);
        }
    }
    
    /**
     * Creates buttons only for names in TablaPuestos that have no entry in puestos yet, so it can
     * be called again after more names are registered.
     */
    void puestosCargados(){
        //crea los botones de los puestos que aún no existen
        TablaPuestos tpuestos=TablaPuestos.getTablaPuestos();
        int num=tpuestos.numPuestos();
        for(int i=0;i<num;i++){
            TablaPuestos.Puesto p=tpuestos.puesto(i);
            if(!puestos.containsKey(p.nombre)){
                nuevaMesa(p.nombre);
            }
        }
        // nuevaMesa appends each new button at the end of the panel. This call then empties the
        // panel and adds every button again in TablaPuestos order.
        reorganizarBotones();
    }
    
    void mostrarMenuBotonMesa(int x,int y){
        // The operator-message item is greyed out for DESCONECTADO and enabled in every other
        // state, ERROR_ESTADO included.
        int estado=botonPulsado.puesto.estado;
        if(estado==DESCONECTADO){
            menuitemMensajeMesa.setEnabled(false);
        }else{
            menuitemMensajeMesa.setEnabled(true);
        }
        popupMenuMesas.show(botonPulsado,x,y);
    }
    
    /**
     * Reads dlg.enviar and dlg.mensaje after setVisible returns, then disposes the dialog whether
     * or not anything was sent.
     */
    void mensajeAMesa(){
        String mesaPulsada=botonPulsado.puesto.denominacion;
        DlgMensaje dlg=new DlgMensaje(this);
        dlg.setTitle("Mensaje al Operador");
        dlg.setSize(415,200);
        dlg.setLocationRelativeTo(this);
        dlg.setVisible(true);
        if(dlg.enviar){
            // Sender is "gestor" followed by this gestor's number; the target is the name of the
            // table last released on.
            Comunicaciones.comm.enviar(Comunicaciones.MENSAJE_A_MESA,"gestor"+Global.main.numeroGestor,mesaPulsada,dlg.mensaje);                
        }
        dlg.dispose();   
    }
      
    void preparaDatosYGrid(){
        // crear el adaptador y el objeto de datos
        tmPresentes=new TModelPresentes();
        // configurar el grid para que SOLO admita la selección de una fila
        grid.setSelectionMode(ListSelectionModel.SINGLE_SELECTION); 
        // impedir que se reordenen las columnas
        grid.getTableHeader().setReorderingAllowed(false);
        // asignar el objeto adaptador a la tabla
        grid.setModel(tmPresentes);
        // ajustar el ancho de las columnas
        tmPresentes.anchosColumna(grid);
    }
    
    void preparaFormCandidatos(){
        // Centred on screen (null relative component) at a fixed 790x550.
        formCandidatos=new FormCandidatos();
        formCandidatos.setSize(790,550);
        formCandidatos.setLocationRelativeTo(null);
    }
    
    void vaciaListaMensajesPendientes(){
        // Each pending entry is a raw state message, handled as if it had just arrived. The list
        // is cleared only after all entries are processed.
        Iterator<String> it=Global.main.mensajesPendientes.iterator();
        while(it.hasNext()){
            cambioEstadoMesa(it.next());
        }
        Global.main.mensajesPendientes.clear();
    }
           
    /**
     * Reloads the model and repaints this window. The reordenar flag is used only by the candidate
     * list, if it is open.
     */
    void refrescarDatos(boolean reordenar){
        tmPresentes.recargaDatos();
        grid.revalidate();
        repaint();
        if(formCandidatos!=null)
            formCandidatos.refrescarDatos(reordenar);
    }
    
    /**
     * Three outcomes. If splitting on '|' gives no entries, a missing monitor is reported and the
     * mode drops to manual locally. The exact text "MONITORES NO" switches to automatic without
     * asking. Otherwise the user sees one monitor per line, and either answer is sent through
     * ponModoAutomatico. Example: "M1|M2" lists M1 and M2.
     */
    public void confirmarModoAutomatico(String msgMonitores){
        //presenta al usuario un aviso de los monitores conectados para confirmar el modo automatico
        String[] monitores=Global.split(msgMonitores,'|');
        if(monitores.length==0) {
            Global.principal.monitorDesconectado("NO HAY NINGÚN MONITOR CONECTADO");
        }else if(msgMonitores.equals("MONITORES NO")) {
            ponModoAutomatico(true);
        }else {
            String s="Monitores conectados:\n\n";
            for(String monitor : monitores) {
                s+="   "+monitor+"\n";
            }
            s+="\nConfirme el paso a modo automatico";
            int resp=JOptionPane.showConfirmDialog(this,s,"CONFIRMACION MODO AUTOMÁTICO",JOptionPane.YES_NO_OPTION);
            if(resp==JOptionPane.YES_OPTION){
                ponModoAutomatico(true);
            }else{
                ponModoAutomatico(false);
            }
        }
    }
    
    /**
     * Runs from the checkbox action, after the box has toggled. Ticking only sends
     * SOLICITO_MONITORES and leaves modoAutomatico as it was. Unticking switches to manual at once
     * and tells the server.
     */
    public void solicitarModoAutomatico(){
        //Solicita al servidor iniciar el modo automático
        boolean auto=cbxModoAutomatico.isSelected();
        if(auto){
            Comunicaciones.comm.enviar(Comunicaciones.SOLICITO_MONITORES,Global.main.numeroGestor);
        }else{
            ponModoAutomatico(false);
        }
    }
    
    /**
     * Unlike pasoAAutomatico, it tells the server the new mode as "true" or "false". It enables
     * Siguiente without checking gestorPrincipal.
     */
    public void ponModoAutomatico(boolean auto){
        modoAutomatico=auto;
        btSiguiente.setEnabled(!auto);
        cbxModoAutomatico.setSelected(auto);
        Comunicaciones.comm.enviar(Comunicaciones.SOLICITO_CAMBIO_AUTOMATICO,Global.main.numeroGestor,String.valueOf(auto));
    }
    
    /**
     * Local-only counterpart of ponModoAutomatico. It sends nothing; Siguiente follows the mode
     * only for the main gestor.
     */
    public void pasoAAutomatico(boolean auto){
        modoAutomatico=auto;
        btSiguiente.setEnabled(!auto && conf.gestorPrincipal);
        cbxModoAutomatico.setSelected(auto);
    }
    
    /**
     * Drops to manual locally, without telling the server, then shows the text as an urgent
     * message.
     */
    public void monitorDesconectado(String texto){
        pasoAAutomatico(false);
        Global.mensajeUrgente(texto);
    }
    
    //carga los iconos de la lista
    void cargarIconos(){
        try{
            // Loads estado0.gif to estado6.gif, so index i matches the state constant of the same
            // value.
            for(int i=0;i<7;i++){
                ImageIcon icono=new ImageIcon(getClass().getResource("/recursos/estado"+i+".gif"));
                iconos[i]=icono;
            }
        }catch(Exception exc){
            Main.log.log(Level.SEVERE,"Error cargando los BMP de mesa: {0}",exc.getMessage());
        }
    }
    
    //borra los botones de mesa del panel y los anade en el orden que decide la tabla de puestos
    void reorganizarBotones(){
        panelMesas.removeAll();
        TablaPuestos tpuestos=TablaPuestos.getTablaPuestos();
        int num=tpuestos.numPuestos();
        for(int i=0;i<num;i++){
            // Looks up by name, so every name registered in TablaPuestos must already have a
            // Puesto in puestos. puestosCargados and cambioEstadoMesa create it first.
            Puesto p=puestos.get(tpuestos.puesto(i).nombre);
            panelMesas.add(p.boton);
        }
        // The preferred size is recomputed before revalidate, so the scroll pane sees the new
        // height for the current button count.
        panelMesasResized();
        panelMesas.revalidate();
        panelMesas.repaint();
    }    
    
    /**
     * Message format is "table|state|rest", split into at most three fields so that rest keeps any
     * further '|'. An unknown table name is registered and gets a button first. Example: "7|2|OP1"
     * sets table 7 to LIBRE, clears its ticket and stores OP1 as operator.
     */
    public void cambioEstadoMesa(String msj){
        final String[] params=msj.split("\\|",3);
        if(!puestos.containsKey(params[0])){
            TablaPuestos.getTablaPuestos().nuevoPuesto(params[0]);
            nuevaMesa(params[0]);
            reorganizarBotones();
        }
        try{
            Puesto puesto=puestos.get(params[0]);
            // A non-numeric state, a state outside 0 to 6, a missing state field, or an
            // EN_TRANSITO message without a third field all land in the catch and are only logged.
            int estado=Integer.parseInt(params[1]);
            puesto.ponerEstado(estado);
            // CONECTADO, OCUPADO and ERROR_ESTADO only change the icon.
            switch(estado){
            case DESCONECTADO:
                puesto.borrarTodo();
                break;
            case LIBRE:
            case DESCANSO:
                puesto.borrarTique();
                break;
            case EN_TRANSITO:
                // For EN_TRANSITO the third field is the whole candidate record parsed by
                // enviaPresenteAMesa.
                enviaPresenteAMesa(puesto,params[0],params[2]);
                break;
            }
            // The third field becomes the operator name only if it is under 50 characters. A
            // longer text, such as a full candidate record, leaves the previous name.
            if(params.length==3 && params[2].length()<50)puesto.operador=params[2];
            // The tooltip is rebuilt after every message that gets this far, from the final
            // operator and ticket.
            ponToolTipBotonMesa(puesto); 
        }catch(Exception exc){
            Main.log.log(Level.WARNING,"Error en los parámetros del mensaje CAMBIO ESTADO MESA:\n{0}",msj);
        }
    }
    
    /**
     * HTML tooltip with the operator on the first line and, when a ticket is set, "atendiendo"
     * plus that ticket on the second. A DESCONECTADO table has no tooltip.
     */
    public void ponToolTipBotonMesa(Puesto puesto){
        if(puesto.estado != DESCONECTADO){
            String tooltip="<html>"+puesto.operador;
            String ticket=puesto.ticket;
            if(ticket!=null)tooltip+="<br>atendiendo "+puesto.ticket;
            tooltip+="</html>";
            puesto.boton.setToolTipText(tooltip);
        }else{
            puesto.boton.setToolTipText(null);
        }
    }
    
    /**
     * Splits the record on '|' and needs at least 12 fields, reading the name from field 2 and the
     * ticket from field 11. Shorter text is stored as the operator name, clears the ticket, and
     * returns false. Otherwise Global.main.cambiaEstadoCandidato gets the record, a timed line
     * goes to the log, and the notice shows ticket, name and table. The table then keeps "ticket -
     * name" and the send time, and the method returns true.
     */
    public boolean enviaPresenteAMesa(Puesto puesto,String mesa,String registro){
        String nombre,ticket;
        String[] params=Global.split(registro,'|');
        if(params.length<12){
            puesto.operador=registro;
            puesto.ticket=null;
            return false;
        }else{
            nombre=params[2];
            ticket=params[11];
            Global.main.cambiaEstadoCandidato(registro);
            // The same formatted time goes into the log line and into puesto.hora.
            String ahora=Fecha.formatoHoraHMS(new Date());
            escribirRecordatorio("Enviado "+ticket+" - "+nombre+" a la mesa "+mesa+"    --  "+ahora);
            mostrarPanelAviso(ticket+" "+nombre+"\nMesa: "+mesa);
            puesto.ticket=ticket+" - "+nombre;
            puesto.hora=ahora;
            return true;
        }
    }
    
    /**
     * The table count only grows, and a smaller number is ignored. Going from 5 to 8 registers
     * "6", "7" and "8"; puestosCargados creates only the buttons not yet shown.
     */
    public void cambioNumeroMesas(String txtNumMesas){
        // Non-numeric text throws NumberFormatException to the caller; nothing here catches it.
        int nuevoNumero=Integer.parseInt(txtNumMesas);
        if(numeroMesas<nuevoNumero){//ninguna mesa eliminada
            while(numeroMesas<nuevoNumero){
                // Pre-increment keeps numeroMesas equal to the highest name registered so far
                // after each pass.
                int nmesa=++numeroMesas;
                TablaPuestos.getTablaPuestos().nuevoPuesto(""+nmesa);
            }        
            puestosCargados();
        }
    }
    
    /**
     * Makes the divider move in panelMesasResized happen once, so later narrow layouts keep the
     * user's divider position.
     */
    boolean primeraVez=true;
    
    /**
     * Per-table state. Each Puesto and its BotonMesa point to each other; nuevaMesa links them.
     */
    public class Puesto{
        /**
         * Table name as the server sends it, and the key in puestos.
         */
        public String denominacion="";
        /** estado del puesto: DESCONECTADO, CONECTADO, LIBRE, EN_TRANSITO,
         * OCUPADO, DESCANSO o ERROR_ESTADO; es también el índice del icono del botón
         */
        public int estado=DESCONECTADO;
        /**nombre del operador conectado*/
        public String operador=null;
        /**
         * The BotonMesa made in nuevaMesa; ponerEstado changes its icon.
         */
        public JButton boton;
        /**Ticket del candidato que se está atendiendo*/
        public String ticket=null;
        /**Hora en la que se realizó el envio al puesto*/
        public String hora=null;
        
        /**
         * nuevoEstado must be 0 to 6, because it indexes iconos.
         */
        public void ponerEstado(int nuevoEstado){
            estado=nuevoEstado;
            boton.setIcon(iconos[estado]);
        }
        
        /**
         * Keeps the operator. cambioEstadoMesa uses it for LIBRE and DESCANSO.
         */
        public void borrarTique(){  
            ticket=null;
            hora=null;
        }

        /**
         * cambioEstadoMesa uses it for DESCONECTADO, clearing operator, ticket and time.
         */
        public void borrarTodo(){  
            operador=null;
            borrarTique();
        }
    }
    
    /**
     * The panel is as wide as the pane less its vertical scroll bar, so no column hides under it.
     * Example: a 650 px pane with a 15 px bar gives a 635 px panel, where FlowLayout's 5 px gaps
     * leave room for 9 columns. 31 buttons in the panel give 4 rows (rounded up), so 260 px high.
     * If that is shorter than panelPrincipal, the height becomes panelPrincipal's height minus 20.
     */
    void panelMesasResized(){
        // Exceptions are swallowed and the previous preferred size stays. An example is a pane too
        // narrow for one 65 px column, where numColumnas is 0 and the row count divides by zero.
        try{
            final int ANCHOBOTON=65;
            //calcular el área de scroll (tamaño mínimo)
            int anchoPanel=jScrollPane3.getWidth();
            // A pane under 200 px wide at the first call moves the split divider to 220 px.
            if(anchoPanel<200 && primeraVez){
                jSplitPane1.setDividerLocation(220);
                primeraVez=false;
            }
            int anchoScrollBar=jScrollPane3.getVerticalScrollBar().getPreferredSize().width;
            int numColumnas=(anchoPanel-anchoScrollBar-5)/ANCHOBOTON;
            int numFilas=(panelMesas.getComponentCount()+numColumnas-1)/numColumnas;
            int altoPanel=numFilas*ANCHOBOTON;
            if(altoPanel<panelPrincipal.getHeight())altoPanel=panelPrincipal.getHeight()-20;
            panelMesas.setPreferredSize(new Dimension(anchoPanel-anchoScrollBar,altoPanel));
            panelMesas.invalidate();
        }catch(Exception e){
        }
    }
    
    /**
     * Builds a square button with the state icon centred above the caption "Mesa n", adds it at
     * the end of the panel, and stores its Puesto in puestos under n. An existing entry with the
     * same name would be replaced, so callers check containsKey first.
     */
    void nuevaMesa(String n){
        Puesto puesto=new Puesto();
        puesto.denominacion=n;
        BotonMesa botonMesa=new BotonMesa();
        puesto.boton=botonMesa;
        botonMesa.puesto=puesto;
        botonMesa.setText("Mesa "+n);
        botonMesa.setMargin(new Insets(2, 2, 2, 2));
        Dimension dimension=new Dimension(anchoBotonMesa,anchoBotonMesa);
        botonMesa.setMaximumSize(dimension);
        botonMesa.setMinimumSize(dimension);
        botonMesa.setPreferredSize(dimension);
        botonMesa.setFocusPainted(false);
        botonMesa.setBorderPainted(false);
        botonMesa.setIconTextGap(1);
        botonMesa.setIcon(iconos[DESCONECTADO]);
        // Example: "12" keeps the plain font at its size, while "101" is one point smaller so the
        // longer caption fits the 60 px button.
        if(n.length()<3){
            botonMesa.setFont(botonMesa.getFont().deriveFont(Font.PLAIN));
        }else{
            float fontSize=botonMesa.getFont().getSize();
            botonMesa.setFont(botonMesa.getFont().deriveFont(Font.PLAIN).deriveFont(fontSize-1f));
        }
        botonMesa.setForeground(Color.blue);
        botonMesa.setHorizontalTextPosition(SwingConstants.CENTER);
        botonMesa.setVerticalTextPosition(SwingConstants.BOTTOM);
        botonMesa.addMouseListener(mesaMouseListener);
        panelMesas.add(botonMesa);
        puesto.estado=DESCONECTADO;
        puestos.put(puesto.denominacion,puesto);
    }
    
    /**
     * Stores a 1-based table number and DESCONECTADO as client properties on the button at panel
     * position numMesa, so position 0 gets "1".
     */
    void ponDatosMesa(int numMesa){
        JButton mesa=(JButton)panelMesas.getComponent(numMesa);
        mesa.putClientProperty("numeroMesa",String.valueOf(numMesa+1));
        mesa.putClientProperty("estado",DESCONECTADO);        
    }

    void pulsadoBotonSiguiente(){
        // Asks the server for the next dispatch. The button is enabled only in manual mode on the
        // main gestor.
        Comunicaciones.comm.enviar(Comunicaciones.ENVIO_MANUAL_SIGUIENTE,Global.main.numeroGestor);
    }
    
    /**
     * Work is queued on the Swing event thread with invokeLater, so a caller on another thread
     * never touches the widgets directly. The timer started here switches back to the log.
     */
    public void mostrarPanelAviso(final String texto){
        EventQueue.invokeLater(new Runnable(){
        public void run(){     
                avisoVisible.setText(texto);
                ((CardLayout)panelApilado.getLayout()).show(panelApilado,"cardAviso");
                timerCierraAviso.start();
            }
        });    
    }

    /**
     * A click on a LIBRE table sends the id of the selected grid row to that table. Other states,
     * no selection, or the second click of a double click do nothing. Example: selected row id 42
     * and free table "3" send "42" and "3".
     */
    private void mesaMouseClicked(java.awt.event.MouseEvent evt) {                                          
        // envia el cliente al operador correspondiente en el caso de que la mesa pulsada esté libre
        BotonMesa mesa=(BotonMesa)evt.getSource();
        if(evt.getClickCount()<2){
            String numeroMesa=mesa.puesto.denominacion;
            int estado=mesa.puesto.estado;
            if(estado!=LIBRE)return;
            if(grid.getRowCount()>0 && grid.getSelectedRowCount()>0){
                // The model turns the selected row index into the candidate id that is sent.
                int id=tmPresentes.getIdFila(grid.getSelectedRow());
                Global.main.comunicaciones.enviar(Comunicaciones.ENVIO_MANUAL_A_MESA,id+"",numeroMesa);
            }
        }
    }                                         
 
    
    // cerrar la ventana cuando se pulsa en la X
    void cerrandoVentanaPrincipal(){
        // On yes, Global.main.cerrarAplicacion runs before System.exit. On no, the window stays,
        // because initComponents set DO_NOTHING_ON_CLOSE.
        int r=JOptionPane.showConfirmDialog(this,"\u00bf Realmente quiere cerrar la aplicaci\u00f3n ?","ATENCI\u00d3N",JOptionPane.YES_NO_OPTION);
        if(r==JOptionPane.YES_OPTION){
            Global.main.cerrarAplicacion();
            System.exit(0);
        }
    }
    
    public void eliminaFormNuevoCandidato(){
        //se asegura de que el formulario NUEVO no quede abierto
        if(fichaNuevoCandidato!=null){
            fichaNuevoCandidato.dispose();
            // Clearing the reference makes the next abreFormNuevoCandidato build a new form.
            fichaNuevoCandidato=null;
        }
    }
    
    /**
     * Reuses the form if it exists, centres it on this window, fills it from reg, and restores it
     * if it was minimised. The Nuevo button passes null as reg.
     */
    public void abreFormNuevoCandidato(RegistroCandidatos reg){
        // Until Global.main.colas.completa() is true, the request is only recorded in
        // solicitadaAperturaNuevo.
        if(!Global.main.colas.completa()){
            solicitadaAperturaNuevo=true;
            return;
        }
        if(fichaNuevoCandidato==null)fichaNuevoCandidato=new FormNuevoCandidato();
        fichaNuevoCandidato.setSize(630,560);
        fichaNuevoCandidato.setLocationRelativeTo(this);
        fichaNuevoCandidato.rellenar(reg);
        fichaNuevoCandidato.setVisible(true);
        // ICONIFIED is a bit in the extended state, so the mask also catches a window that is both
        // iconified and maximised.
        if((fichaNuevoCandidato.getExtendedState() & Frame.ICONIFIED)!=0){
            fichaNuevoCandidato.setExtendedState(Frame.NORMAL);
        }
    }
    
    //traslada el cambio de estado de una cola al formulario NUEVO, si está abierto
    public void cambiarEstadoCola(String codCola,boolean cerrada,boolean colaespecial){
        if(fichaNuevoCandidato!=null)fichaNuevoCandidato.cambiarEstadoCola(codCola,cerrada,colaespecial);
    }
    
    void abrirVentanaCandidatos(){
        TablaCandidatos candidatos=TablaCandidatos.getTablaCandidatos();
        // Until the candidate table is loaded, the request is only recorded in
        // solicitadaAperturaRelacion.
        if(!candidatos.cargada){
            solicitadaAperturaRelacion=true;
            return;
        }
        if(formCandidatos==null)preparaFormCandidatos();
        formCandidatos.setVisible(true);
        if((formCandidatos.getExtendedState() & Frame.ICONIFIED)!=0){
            formCandidatos.setExtendedState(Frame.NORMAL);
        }
    }

    public void escribirRecordatorio(String txt){
        // Appends one line and then trims the log from the top.
        areaMensajes.append(txt+"\n");
        limpiaVisorMensajes();
    }
    
    /**
     * Removes at most the first line per call, so the log stays near the limit when each appended
     * text is a single line.
     */
    void limpiaVisorMensajes(){
        final int maxLinea=1000;
        if(areaMensajes.getLineCount()>maxLinea){    
            try{
                int p=areaMensajes.getLineStartOffset(0);
                int n=areaMensajes.getLineEndOffset(0);
                areaMensajes.replaceRange("",p,n);
            }catch(Exception exc){
                System.out.println(exc.getMessage());
            }
        }
    }
 
    void hacerVisible(){
        // Minimising and restoring an unfocused window, then calling toFront, raises it before a
        // message dialog opens.
        if(!isFocused()) {
            this.setState(Frame.ICONIFIED);
            this.setState(Frame.NORMAL);
        }
        if(getState()==Frame.ICONIFIED) this.setState(Frame.NORMAL);
        this.toFront();         
    }
    
    /**
     * Text is "origen|texto", with '#' for each line break. Reading is confirmed to origen after
     * the dialog closes. Example: "admin|Uno#Dos" shows two lines.
     */
    public void mensajeDelAdministrador(String mensaje){
        hacerVisible();
        Toolkit.getDefaultToolkit().beep();
        String[] params=Global.split(mensaje,'|');
        //Mensaje del administrador: "origen | mensaje"
        String origen=params[0];
        String texto=params[1].replace('#','\n');
        JOptionPane.showMessageDialog(null,texto,"MENSAJE DEL ADMINISTRADOR",JOptionPane.PLAIN_MESSAGE);
        Comunicaciones.comm.confirmarLecturaMensaje(origen);
    }
    
    /**
     * Takes a 1-based table number and reads the button at that panel position, so it relies on
     * panel order following numeric names. Without a "nombre" property it returns "???", and
     * non-numeric input throws.
     */
    String averiguaNombreOperador(String numMesa){
        JButton mesa=(JButton)panelMesas.getComponent(Integer.parseInt(numMesa)-1);
        Object o=mesa.getClientProperty("nombre");
        if(o!=null){
            return (String)o;
        }else{
            return "???";
        }
    }
    
    /**
     * Format "origen|destino|texto". The sender shown is the operator stored for table origen, or
     * "Operador" if the table is unknown.
     */
    public void mensajeDelOperador(String mensaje){
        hacerVisible();
        Toolkit.getDefaultToolkit().beep();
        String[] params=Global.split(mensaje,'|');
        //"origen | destino | mensaje"
        String origen=params[0];
        String texto=params[2].replace('#','\n');
        String nombre="Operador";
        if(puestos.containsKey(origen)){
            nombre=puestos.get(origen).operador;
        }
        texto="-- Mensaje de " + nombre + " --\n"+texto;
        JOptionPane.showMessageDialog(null,texto,"MENSAJE DE LA MESA "+origen,JOptionPane.PLAIN_MESSAGE);
        Comunicaciones.comm.confirmarLecturaMensaje(origen);
    }
    
    void enviarMensajeAlAdministrador(){
        DlgMensaje dlg=new DlgMensaje(this);
        dlg.setTitle("Mensaje al Administrador");
        dlg.setSize(415,200);
        dlg.setLocationRelativeTo(this);
        dlg.setVisible(true);
        if(dlg.enviar){
            // The sender is "gestor" plus this gestor's number, then conf.codigoGestor and the
            // text.
            Comunicaciones.comm.enviar(Comunicaciones.MENSAJE_A_ADMINISTRADOR,"gestor"+Global.main.numeroGestor,conf.codigoGestor,dlg.mensaje);               
        }
        dlg.dispose();
    }

    void enviarMensajeAOperadores(){
        DlgMensaje dlg=new DlgMensaje(this);
        dlg.setTitle("Mensaje a TODOS los operadores");
        dlg.setSize(415,200);
        dlg.setLocationRelativeTo(this);
        dlg.setVisible(true);
        if(dlg.enviar){
            // Same fields as the administrator message, sent as MENSAJE_A_OPERADORES.
            Comunicaciones.comm.enviar(Comunicaciones.MENSAJE_A_OPERADORES,"gestor"+Global.main.numeroGestor,conf.codigoGestor,dlg.mensaje);               
        }
        dlg.dispose();
    }
    
    void pedirDatosNif(){
        //solicita al servidor los datos registrados de un NIF
        String nif=JOptionPane.showInputDialog("Introduzca NIF del que se solicitarán datos al servidor");
        // Cancel returns null and nothing happens.
        if(nif==null)return;
        nif=nif.trim().toUpperCase();
        // The input is trimmed and upper-cased and must be longer than 8 characters. Example: "
        // x12345678 " becomes "X12345678" and is sent, while 8 characters or fewer show the error.
        if(nif.length()>8){
            Comunicaciones.comm.enviar(Comunicaciones.SOLICITO_DATOS_TICKET,nif);
        }else{
            msgBox("El NIF debe tener 9 caracteres");
        }
    }
    
    void mostrarDatosTicket(String datos){
        if(datos.equals("TIQUE NO ENCONTRADO")){
            msgBox("El NIF/tique solicitado no está registrado en el servidor");
            return;
        }
        // The reply is either the literal "TIQUE NO ENCONTRADO", checked above, or records
        // separated by "##", each parsed by RegistroCandidatosServidor.
        String[] sregs=datos.split("##");
        RegistroCandidatosServidor[] regs=new RegistroCandidatosServidor[sregs.length];
        for(int i=0;i<sregs.length;i++)
            regs[i]=new RegistroCandidatosServidor(sregs[i]);
        MostrarFichaInformacion(regs);
    }
    
  /**
   * Gives the form every record and shows record 0 first.
   */
  void MostrarFichaInformacion(RegistroCandidatosServidor[] regs){
        FormInformacionTiket formInformacionT=new FormInformacionTiket();
        formInformacionT.setSize(507,330);
        formInformacionT.setLocationRelativeTo(this);
        formInformacionT.copiardatos(regs);
        formInformacionT.Rellenardatos(0);
        formInformacionT.setVisible(true);
    } 
    
    /**
     * With no candidate list open, the plain listing prints directly. Otherwise the chooser
     * returns 0 to cancel, 1 for the plain listing, and any other value for a listing sorted like
     * the list's current column.
     */
    public void pedirImpresionListado(){
        if(formCandidatos==null){
            imprimirListado();
        }else{
            int res=FormSeleccionTipoListado.ejecutar(this);
            if(res==0)return;
            if(res==1){
                imprimirListado();
            }else{
                //orden del listado según la columna por la que está ordenada la relación
                int orden=TablaCandidatos.ORDEN_HORACITA;
                boolean ascendente=true;
                if(formCandidatos!=null){
                    int columna=formCandidatos.columnaOrdenacion();
                    switch(columna){
                    case 0://NOMBRE
                        orden=TablaCandidatos.ORDEN_NOMBRE;
                        break;
                    case 1://IDEN.FIS
                        orden=TablaCandidatos.ORDEN_NIF;
                        break;
                    case 4://VINCUL.
                        orden=TablaCandidatos.ORDEN_VINCULADA;
                        break;
                    case 5://TIQUE
                        orden=TablaCandidatos.ORDEN_TICKET;
                        break;
                    case 8://Hora ASIG
                        orden=TablaCandidatos.ORDEN_HORACALCULADA;
                        break;
                    }
                    ascendente=formCandidatos.ordenAscendente();
                }
                // The constructor flag is true here and false in imprimirListado, which prints
                // without order arguments.
                ImpresionListadoCita listado=new ImpresionListadoCita(true);
                listado.imprimir(orden,ascendente);
            }
        }
    }
    
    public void imprimirListado(){
        ImpresionListadoCita listado=new ImpresionListadoCita(false);
        listado.imprimir();
    }
    
    public void msgBox(String txt){
        JOptionPane.showMessageDialog(this,txt);
    }
    
    public void avisoDesconexion(){
        // Centred on screen at 420x300. Unlike the message dialogs, it is not disposed here.
        FormDesconexion fdx=new FormDesconexion(this);
        fdx.setSize(420,300);
        fdx.setLocationRelativeTo(null);
        fdx.setVisible(true);
    }
    
    public void marcarImprimirTicket(boolean poner){
        // Stores the choice in the shared configuration and mirrors it on each child form that
        // exists.
        conf.imprimirTicket=poner;
        if(fichaNuevoCandidato!=null){
            fichaNuevoCandidato.ponMarcarImprimir(poner);
        }
        if(formCandidatos!=null){
            formCandidatos.ponMarcarImprimir(poner);
        }
    }
    
    /**
     * Ctrl on a header click clears the sort; otherwise the grid sorts ascending by that column.
     * guardaPosicion and recuperarPosicion bracket the change.
     */
    void cambiarOrden(int columna,int modificadores){
        grid.guardaPosicion();
        if((modificadores & InputEvent.CTRL_DOWN_MASK)==InputEvent.CTRL_DOWN_MASK){
            grid.quitarOrden();
        }else{
            grid.ordenar(columna,true);
        }
        grid.recuperarPosicion();
        grid.repaint();
    }
    
    public void quitarOrdenGrid(){
        grid.quitarOrden();
    }

    /**
     * A JButton that points back to its Puesto, so the shared listener gets the table from the
     * event's component.
     */
    protected class BotonMesa extends JButton{
        public Puesto puesto;
    }
    
    /**
     * Builds every widget. panelDerecho gets a null layout with fixed bounds, which ponLayout
     * replaces, and the grid gets an empty 4x4 model, which preparaDatosYGrid replaces with
     * tmPresentes.
     */
    private void initComponents() {//GEN-BEGIN:initComponents
        popupMenuMesas = new JPopupMenu();
        menuitemMensajeMesa = new JMenuItem();
        jPanel1 = new JPanel();
        jPanel2 = new JPanel();
        cbxModoAutomatico = new JCheckBox();
        btSiguiente = new JButton();
        botonNuevoCandidato = new JButton();
        btMarcarPresentes = new JButton();
        status = new JLabel();
        panelPrincipal = new JPanel();
        jSplitPane1 = new JSplitPane();
        jScrollPane3 = new JScrollPane();
        panelMesas = new JPanel();
        panelDerecho = new JPanel();
        jScrollPane1 = new JScrollPane();
        grid = new JGrid();
        panelApilado = new JPanel();
        jScrollPane2 = new JScrollPane();
        areaMensajes = new JTextArea();
        avisoVisible = new JTextArea();
        jMenuBar2 = new JMenuBar();
        menuArchivo = new JMenu();
        menuMensajeAdministrador = new JMenuItem();
        menuMensajeTodosOperedores = new JMenuItem();
        menuPedirDatosNif = new JMenuItem();
        menuImprimirListado = new JMenuItem();
        jSeparator1 = new JSeparator();
        menuSalir1 = new JMenuItem();

        menuitemMensajeMesa.setText("Mensaje al Operador");
        menuitemMensajeMesa.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                menuitemMensajeMesaActionPerformed(evt);
            }
        });

        popupMenuMesas.add(menuitemMensajeMesa);

        // The close box does nothing by itself; formWindowClosing asks for confirmation first.
        setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
        setTitle("Gestor ATENEO ");
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent evt) {
                formWindowClosing(evt);
            }
        });

        jPanel1.setDoubleBuffered(false);
        jPanel1.setLayout(new BorderLayout());

        jPanel2.setBorder(BorderFactory.createEtchedBorder());
        jPanel2.setDoubleBuffered(false);
        cbxModoAutomatico.setText("Modo automático");
        // stateChanged only moves focus to the first table button, while the action event starts
        // the mode request. setSelected from code fires change events but no action events, so
        // pasoAAutomatico and ponModoAutomatico never loop back into solicitarModoAutomatico.
        cbxModoAutomatico.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent evt) {
                cbxModoAutomaticoStateChanged(evt);
            }
        });
        cbxModoAutomatico.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                cbxModoAutomaticoActionPerformed(evt);
            }
        });

        jPanel2.add(cbxModoAutomatico);

        btSiguiente.setText("Siguiente");
        btSiguiente.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btSiguienteActionPerformed(evt);
            }
        });

        jPanel2.add(btSiguiente);

        botonNuevoCandidato.setText("Nuevo");
        botonNuevoCandidato.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                botonNuevoCandidatoActionPerformed(evt);
            }
        });

        jPanel2.add(botonNuevoCandidato);

        btMarcarPresentes.setText("Relación");
        btMarcarPresentes.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btMarcarPresentesActionPerformed(evt);
            }
        });

        jPanel2.add(btMarcarPresentes);

        status.setText("  ");
        jPanel2.add(status);

        jPanel1.add(jPanel2, BorderLayout.NORTH);

        panelPrincipal.setDoubleBuffered(false);
        panelPrincipal.setLayout(new BorderLayout());

        // No horizontal bar: panelMesasResized fixes the panel width to the visible width, so the
        // left-aligned FlowLayout wraps the buttons into rows.
        jScrollPane3.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        // Every resize of the pane recomputes the panel's preferred size for the new width.
        jScrollPane3.addComponentListener(new ComponentAdapter() {
            public void componentResized(ComponentEvent evt) {
                jScrollPane3ComponentResized(evt);
            }
        });

        panelMesas.setBackground(new Color(255, 255, 255));
        panelMesas.setAutoscrolls(true);
        panelMesas.setDoubleBuffered(false);
        panelMesas.setMinimumSize(new Dimension(200, 300));
        panelMesas.setOpaque(false);
        panelMesas.setPreferredSize(new Dimension(200, 300));
        panelMesas.setLayout(new FlowLayout(FlowLayout.LEFT));

        jScrollPane3.setViewportView(panelMesas);

        jSplitPane1.setLeftComponent(jScrollPane3);

        panelDerecho.setDoubleBuffered(false);
        panelDerecho.setLayout(null);

        jScrollPane1.setPreferredSize(new Dimension(454, 500));
        grid.setModel(new DefaultTableModel(new Object [][] {
            {null, null, null, null},
            {null, null, null, null},
            {null, null, null, null},
            {null, null, null, null}
        },
        new String [] {
            "Title 1", "Title 2", "Title 3", "Title 4"
        }
        ));
        // Header clicks reach cambiarOrden with the column and modifier keys.
        grid.setCabeceraPulsable(true);
        grid.setDoubleBuffered(true);
        grid.addCabeceraPulsadaListener(new CabeceraPulsadaListener() {
            public void cabeceraPulsada(CeldaPulsadaEvent evt) {
                gridCabeceraPulsada(evt);
            }
        });

        jScrollPane1.setViewportView(grid);

        panelDerecho.add(jScrollPane1);
        jScrollPane1.setBounds(0, 0, 270, 126);

        // Two cards selected by name: "cardScroll" for the log and "cardAviso" for the notice.
        // mostrarPanelAviso and tickCierraAviso switch between them by these names.
        panelApilado.setLayout(new CardLayout());

        areaMensajes.setEditable(false);
        areaMensajes.setRows(20);
        areaMensajes.setAutoscrolls(false);
        jScrollPane2.setViewportView(areaMensajes);

        panelApilado.add(jScrollPane2, "cardScroll");

        avisoVisible.setBackground(new Color(255, 255, 204));
        avisoVisible.setRows(5);
        // The caret colour matches the background, so no caret shows on the notice.
        avisoVisible.setCaretColor(new Color(255, 255, 204));
        panelApilado.add(avisoVisible, "cardAviso");

        panelDerecho.add(panelApilado);
        panelApilado.setBounds(0, 127, 280, 100);

        jSplitPane1.setRightComponent(panelDerecho);

        panelPrincipal.add(jSplitPane1, BorderLayout.CENTER);

        jPanel1.add(panelPrincipal, BorderLayout.CENTER);

        getContentPane().add(jPanel1, BorderLayout.CENTER);

        menuArchivo.setText("Acciones");
        menuMensajeAdministrador.setText("Enviar mensaje al Administrador");
        menuMensajeAdministrador.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                menuMensajeAdministradorActionPerformed(evt);
            }
        });

        menuArchivo.add(menuMensajeAdministrador);

        menuMensajeTodosOperedores.setText("Enviar mensaje a TODOS los operadores");
        menuMensajeTodosOperedores.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                menuMensajeTodosOperedoresActionPerformed(evt);
            }
        });

        menuArchivo.add(menuMensajeTodosOperedores);

        menuPedirDatosNif.setText("Solicitar datos de visitas anteriores");
        menuPedirDatosNif.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                menuPedirDatosNifActionPerformed(evt);
            }
        });

        menuArchivo.add(menuPedirDatosNif);

        menuImprimirListado.setText("Imprimir listado de Cita Previa");
        menuImprimirListado.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                menuImprimirListadoActionPerformed(evt);
            }
        });

        menuArchivo.add(menuImprimirListado);

        menuArchivo.add(jSeparator1);

        menuSalir1.setText("Salir");
        menuSalir1.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                menuSalir1ActionPerformed(evt);
            }
        });

        menuArchivo.add(menuSalir1);

        jMenuBar2.add(menuArchivo);

        setJMenuBar(jMenuBar2);

        // pack sizes the frame from the preferred sizes set above.
        pack();
    }//GEN-END:initComponents

    private void gridCabeceraPulsada(CeldaPulsadaEvent evt) {//GEN-FIRST:event_gridCabeceraPulsada
        // The modifiers decide in cambiarOrden whether Ctrl clears the sort.
        cambiarOrden(evt.getColumna(),evt.getModificadores());
    }//GEN-LAST:event_gridCabeceraPulsada
    
    private void menuImprimirListadoActionPerformed(ActionEvent evt) {//GEN-FIRST:event_menuImprimirListadoActionPerformed
        pedirImpresionListado();
    }//GEN-LAST:event_menuImprimirListadoActionPerformed
    
    private void menuPedirDatosNifActionPerformed(ActionEvent evt) {//GEN-FIRST:event_menuPedirDatosNifActionPerformed
        pedirDatosNif();
    }//GEN-LAST:event_menuPedirDatosNifActionPerformed
    
    private void menuMensajeTodosOperedoresActionPerformed(ActionEvent evt) {//GEN-FIRST:event_menuMensajeTodosOperedoresActionPerformed
        enviarMensajeAOperadores();
    }//GEN-LAST:event_menuMensajeTodosOperedoresActionPerformed
    
    private void menuitemMensajeMesaActionPerformed(ActionEvent evt) {//GEN-FIRST:event_menuitemMensajeMesaActionPerformed
        mensajeAMesa();
    }//GEN-LAST:event_menuitemMensajeMesaActionPerformed
    
    private void menuMensajeAdministradorActionPerformed(ActionEvent evt) {//GEN-FIRST:event_menuMensajeAdministradorActionPerformed
        enviarMensajeAlAdministrador();
    }//GEN-LAST:event_menuMensajeAdministradorActionPerformed
    
    private void jScrollPane3ComponentResized(ComponentEvent evt) {//GEN-FIRST:event_jScrollPane3ComponentResized 
        panelMesasResized();
    }//GEN-LAST:event_jScrollPane3ComponentResized
    
    private void botonNuevoCandidatoActionPerformed(ActionEvent evt) {//GEN-FIRST:event_botonNuevoCandidatoActionPerformed
        abreFormNuevoCandidato(null);
    }//GEN-LAST:event_botonNuevoCandidatoActionPerformed
    
    private void menuSalir1ActionPerformed(ActionEvent evt) {//GEN-FIRST:event_menuSalir1ActionPerformed
        cerrandoVentanaPrincipal();
    }//GEN-LAST:event_menuSalir1ActionPerformed
    
    private void btSiguienteActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btSiguienteActionPerformed
        pulsadoBotonSiguiente();
    }//GEN-LAST:event_btSiguienteActionPerformed
    
    private void cbxModoAutomaticoActionPerformed(ActionEvent evt) {//GEN-FIRST:event_cbxModoAutomaticoActionPerformed
        // Reached only by a user toggle, because setSelected from code fires no action event.
        solicitarModoAutomatico();
    }//GEN-LAST:event_cbxModoAutomaticoActionPerformed
    
    private void btMarcarPresentesActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btMarcarPresentesActionPerformed
        abrirVentanaCandidatos();
    }//GEN-LAST:event_btMarcarPresentesActionPerformed

    private void formWindowClosing(java.awt.event.WindowEvent evt) {                                   
        // Same confirmation as the Salir menu item.
        cerrandoVentanaPrincipal();
    }//GEN-LAST:event_formWindowClosing

    private void cbxModoAutomaticoStateChanged(ChangeEvent evt) {//GEN-FIRST:event_cbxModoAutomaticoStateChanged
        // Whenever the box changes, focus moves to the first table button, if any button exists.
        if(panelMesas.getComponentCount()>0) {
            panelMesas.getComponent(0).requestFocus();
        }
    }//GEN-LAST:event_cbxModoAutomaticoStateChanged
    
    // Variables declaration - do not modify//GEN-BEGIN:variables
    private JTextArea areaMensajes;
    private JTextArea avisoVisible;
    private JButton botonNuevoCandidato;
    private JButton btMarcarPresentes;
    private JButton btSiguiente;
    private JCheckBox cbxModoAutomatico;
    private JGrid grid;
    private JMenuBar jMenuBar2;
    private JPanel jPanel1;
    private JPanel jPanel2;
    private JScrollPane jScrollPane1;
    private JScrollPane jScrollPane2;
    private JScrollPane jScrollPane3;
    private JSeparator jSeparator1;
    private JSplitPane jSplitPane1;
    private JMenu menuArchivo;
    private JMenuItem menuImprimirListado;
    private JMenuItem menuMensajeAdministrador;
    private JMenuItem menuMensajeTodosOperedores;
    private JMenuItem menuPedirDatosNif;
    private JMenuItem menuSalir1;
    private JMenuItem menuitemMensajeMesa;
    private JPanel panelApilado;
    private JPanel panelDerecho;
    private JPanel panelMesas;
    private JPanel panelPrincipal;
    private JPopupMenu popupMenuMesas;
    private JLabel status;
    // End of variables declaration//GEN-END:variables
    
}
