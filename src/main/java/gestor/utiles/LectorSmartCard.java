package gestor.utiles;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.List;

import javax.smartcardio.Card;
import javax.smartcardio.CardChannel;
import javax.smartcardio.CardException;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.CardTerminals;
import javax.smartcardio.CommandAPDU;
import javax.smartcardio.ResponseAPDU;
import javax.smartcardio.TerminalFactory;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

public final class LectorSmartCard { 
	boolean listo = false;
	CardTerminals terminals;
	CardTerminal presente;
	List<CardTerminal> terminales;
	ThreadCheckCards hiloCheck;
	ISmartCardAvisable formAvisable = null;

	public LectorSmartCard() {
		listo = buscarLectores();
		if (listo)
			iniciarHiloAviso();
	}
	
	/**
	 * Registrar una ventana para que reciba avisos.
	 * @param av
	 */
	public void registrarVentanaAvisable(ISmartCardAvisable av) {
		this.formAvisable = av;
	}
	
	boolean buscarLectores() {
		try {
			TerminalFactory factory = TerminalFactory.getDefault();
			terminals = factory.terminals();
			terminales = terminals.list();
			return terminales.size()>0;
		} catch (CardException exc) {
			// Sin lector de tarjetas
			return false;
		}
	}
	
	class ThreadCheckCards extends Thread {
		
		@Override
		public void run() {
			while (true) {
				try {
					for ( ; ; ) {
						// waitForChange() bloquea el hilo hasta que se inserte o se extraiga una tarjeta
						terminals.waitForChange();
						// La tarjeta se lee en este hilo; sólo el aviso pasa al hilo de Swing.
						for (CardTerminal terminal : terminals.list(CardTerminals.State.CARD_INSERTION)) {
							tarjetaInsertada(terminal);
						}
						if (terminals.list(CardTerminals.State.CARD_REMOVAL).size()>0) {
							Runnable runnable = () -> tarjetaExtraida();
		            		try {
		            			SwingUtilities.invokeLater(runnable);
		            		} catch (Exception e) {}
							
						}
					}
				} catch (CardException e) {
					// Lector desconectado: se espera un segundo antes de volver a mirar.
					try {
						Thread.sleep(1000);
					} catch (InterruptedException ie) {
						return;
					}
				}
			}
		}
	} 
	
	void iniciarHiloAviso() {
		// Espera a que se inserte una tarjeta en el lector y avisa a la ventana registrada. 
		hiloCheck = new ThreadCheckCards();
		hiloCheck.start();
	}

	
	/**
	 * Informa a la ventana registrada de que se ha insertado una tarjeta.
	 * @param terminal
	 */
	public void tarjetaInsertada(CardTerminal terminal) {
		DatosDNIe datos = leerDatosDNIe(terminal);
		if (datos!=null) {
			SwingUtilities.invokeLater(() -> {
				if (this.formAvisable!=null)
					this.formAvisable.avisoSmartCardInsertada(datos.nif,datos.nombre);
			});
		}
	}

	public DatosDNIe leerDatosDNIe(CardTerminal terminal) {
		int intentos = 0;
		DatosDNIe datos = null;
		try {
			// Se intenta leer varias veces hasta obtener los datos.
			while (intentos<3) {
				datos = leerDNIe(terminal);
				if (datos!=null) 
					break;
				intentos++;
				}
			return datos;
		} catch (Exception e) {
			return datos;
		}
	}
	
	
	public void tarjetaExtraida() {
		try {
			if (this.formAvisable != null)
				this.formAvisable.avisoSmartCardExtraida();
		} catch (Exception e) {
		}		
	}
	
	
	/*************************************************** FUNCIONES PARA LEER EL DNIe *******************************/

	public boolean hayTarjetaPresente() {
		if (listo==false) return false;
		presente = tarjetaPresente();
		return (presente!=null);
	}
	
	public void mostrarDialogoExtraerTarjeta(JFrame parent) {
		if (this.hayTarjetaPresente()) {
			Global.principal.msgBox("Retire el DNIe del lector");
			registrarVentanaAvisable(null);
		}
	}

	CardTerminal tarjetaPresente() {
		if (listo) {
			try {
				for (CardTerminal t:terminales) {
					if (t.isCardPresent()) return t;
				}
			} catch (CardException e) {
				return null;
			}
		}
		return null;
	}
	
	public DatosDNIe leerDNIe()  {
		if (listo == false) return null;
		try {
			return leerDNIe(presente);			
		} catch (Exception e) {
			return null;
		}
	}
	

	public class DatosDNIe {
		public String nif;
		public String nombre;
		public DatosDNIe(String _nif,String _nombre) {
			nif = _nif;
			nombre = _nombre.replace(",","").trim(); // quito las comas y los espacios laterales
			if (nombre.length()>40) {
				nombre = nombre.substring(0, 40);
			}
			if (nombre.length() == 40) {
				nombre = nombre.substring(0, 39);
			}
		}
	}

	public DatosDNIe leerDNIe(CardTerminal terminal) throws CardException, IOException {
		DatosDNIe datos = null;
		int intentos = 0;
		if (listo == false) return null;
		if (terminal.isCardPresent()) {
			while (datos==null && intentos<5) {
				Card card = null;
				try {
					// Obtiene una conexión con la tarjeta
					card = terminal.connect("*");
					if (esDNIe(card.getATR().getBytes())) {
						datos = leerTarjetaDNIe(card.getBasicChannel());
					}
				} catch (Exception e) {
				} finally {
					// La conexión se cierra también cuando la lectura falla.
					try {
						if (card != null) card.disconnect(false);
					} catch (CardException e) {}
				}
				intentos++;
			}
		}
		return datos;
	}	
	
	/**
	 * Informa de si la tarjeta insertada es un DNIe.
	 * @param atrCard
	 * @return
	 */
	private boolean esDNIe(byte[] atrCard) {
		int j=0;
		boolean found=false;
		byte[] dnie_v_1_0_Atr = {};
		byte[] dnie_v_1_0_Mask = { (byte) 0xFF, (byte) 0xFF, (byte) 0x00,
			(byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF,
			(byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF,
			(byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00,
			(byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0xFF,
			(byte) 0xFF};
		if (atrCard.length == dnie_v_1_0_Atr.length) {
			found=true;
			while ((j < dnie_v_1_0_Atr.length) && (found == true)) {
				if ( (atrCard[j]&dnie_v_1_0_Mask[j]) != (dnie_v_1_0_Atr[j]&dnie_v_1_0_Mask[j]))
					found = false;
				j++;
			}
		}
		return found;
	}
	
	/**
	 * Lee los datos de una tarjeta de DNIe. Primero hay que verificar con esDNIe que es realmente un DNIe.
	 * @param ch
	 * @return
	 * @throws CardException
	 * @throws IOException
	 */
	private DatosDNIe leerTarjetaDNIe(CardChannel ch) throws CardException, IOException {
		byte[] command = {};
		ResponseAPDU responseAPDU = ch.transmit(new CommandAPDU(command));
		int sw = responseAPDU.getSW();
		if (sw != 0x9000) {
			return null;
		}
		command = new byte[] {};

		responseAPDU = ch.transmit(new CommandAPDU(command));
		sw = responseAPDU.getSW();
		if (sw != 0x9000) {
			return null;
		}

		command = new byte[] {};

		responseAPDU = ch.transmit(new CommandAPDU(command));
		sw = responseAPDU.getSW();
		if (sw != 0x9000) {
			return null;
		}
		byte[] data = responseAPDU.getData();
		// Los bytes 7 y 8 indican la longitud a leer
		int lres = bytes2int(data[7], data[8]);
		// Se recuperan los datos desde el código 6004
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		for (int x = 0; x < (lres / 255) + 1; x++) {
			byte[] rec = recupera(ch, lres, x);
			// Un tramo que no se lee invalida la lectura: los siguientes quedarían desplazados.
			if (rec == null) {
				return null;
			}
			baos.write(rec);
		}
		byte[] data6004 = baos.toByteArray();
		// Se recupera el bloque con la información
		byte[] blo1 = getAsn1(data6004);
		// De la información contenida en el bloque se recuperan el nombre y el NIF.

		return extraeNombreNif(blo1);

	}

	private DatosDNIe extraeNombreNif(byte[] certiByte) throws UnsupportedEncodingException {
		String certi = new String(certiByte, "UTF-8");
		
		char[] posNifChar = {};
		int posNif = certi.indexOf(new String(posNifChar)) + 9;
		String nif = certi.substring(posNif, posNif+9);

		char[] posNameChar = {};
		int posName2 = certi.indexOf(new String(posNameChar)) + 7;
		int finName = certi.indexOf("(AUTENT");
		if (finName == -1) {
			finName = posName2 + 30;
		}
		String nombre = certi.substring(posName2, finName);

		return new DatosDNIe(nif,  nombre);
	}

	private byte[] getAsn1(byte[] data6004) throws IOException {
		ByteArrayInputStream is = new ByteArrayInputStream(data6004);
		ByteArrayOutputStream baos1 = new ByteArrayOutputStream();
		baos1.write(is.read());
		baos1.write(is.read());
		int l1 = is.read();
		baos1.write(l1);
		int l2 = is.read();
		baos1.write(l2);
		// tengo la longitud
		int longitud = bytes2int((byte) l1, (byte) l2);
		for (int i = 0; i < longitud; i++) {
			baos1.write(is.read());
		}
		return baos1.toByteArray();
	}

	private byte[] recupera(CardChannel ch, int longitud, int tramo) throws CardException {
		int tramofinal = longitud / 255;
		int inicio = (tramo * 255);
		int fin = inicio + 255;
		int solicitar = 255;
		int offset = fin - 255;
		if (tramo == tramofinal) {
			fin = longitud;
			solicitar = longitud - inicio;
		}
		byte[] offsetBynary = int2byte(offset);
		byte[] solicitarBynary = int2byte(solicitar);
		byte[] command = new byte[] { (byte) 0x00, (byte) 0xb0,
				offsetBynary[0], offsetBynary[1],
				solicitarBynary[1] };
		ResponseAPDU responseAPDU = ch.transmit(new CommandAPDU(command));
		int sw = responseAPDU.getSW();
		byte[] data = null;
		if (sw == 0x9000) {
			data = responseAPDU.getData();
		}
		return data;
	}

	
	@SuppressWarnings("unused")
	private String byte2Hex(byte[] b) {
		StringBuilder sb = new StringBuilder(b.length * 2);
		for (int i = 0; i < b.length; i++) {
			int v = b[i] & 0xff;
			if (v < 16) {
				sb.append('0');
			}
			sb.append(Integer.toHexString(v));
		}
		return sb.toString().toUpperCase();
	}

	private int bytes2int(byte b1, byte b2) {
		int i = 0;
		i |= b1 & 0xFF;
		i <<= 8;
		i |= b2 & 0xFF;
		return i;
	}
	
	private byte[] int2byte(int valor) {
		byte[] retorno = new byte[2];
		retorno[1] = (byte) valor;
		valor = valor >> 8;
		retorno[0] = (byte) valor;
		return retorno;
	}
	
}
