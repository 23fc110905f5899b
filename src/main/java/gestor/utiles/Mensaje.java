package gestor.utiles;

import java.util.HashMap;

public class Mensaje {
	/**
	 * Gestiona un mensaje de texto formado por varios parametros separados por los caracteres '|'.
	 * Cada parametro puede ser un valor o nombre_parametro=valor. Por ejemplo:
	 * msj = "P1=HOLA | P2=ADIOS | 3"
	 */
	
	String msjOriginal = "";
	String[] params; 	// Params separados por el caracter '|' 
	HashMap<String,String> namedParams = new HashMap<String,String>();  // parametros con nombre
	
	public Mensaje(String msj) {
		msjOriginal = msj;
		params = Global.split(msj,'|');
		for(String m:params) {
			if (m.contains("=")) {
				String[] mm = Global.split(m,'=');
				namedParams.put(mm[0].trim().toLowerCase(), mm[1].trim());
			}
		}
	}
	
	// Parametros con nombre
	
	public boolean contiene(String nombre) {
		return namedParams.containsKey(nombre);
	}
	
	public String valor(String nombre) {
		return namedParams.get(nombre);
	}
	
	public int intValor(String nombre) throws NumberFormatException {
		return Integer.parseInt(namedParams.get(nombre));
	}
	
	public boolean boolValor(String nombre) {
		return (namedParams.get(nombre).equals("1"));
	}
	
	// Parametros por posición
	
	public String param(int i) {
		return params[i];
	}
	
	public int intParam(int i) throws NumberFormatException {
		return Integer.parseInt(params[i]);
	}
	
	public boolean boolParam(int i) {
		return (params[i].equals("1"));
	}
	
}
