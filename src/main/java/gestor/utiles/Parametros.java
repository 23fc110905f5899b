package gestor.utiles;

import java.util.LinkedHashMap;

public class Parametros {
	/**
	 * Gestiona los parametros pasados por linea de comandos. Pueden tener uno de estos formatos: PARAMETRO o PARAMETRO=VALOR.
	 * Se guardan como claves Map en minúsculas.
	 * Permite a otras clases consultar la presencia y valor de los parametros.
	 *
	 */
	
	LinkedHashMap<String, String> args = new LinkedHashMap<String, String>();
	
	public Parametros(String[] args) {
		for (int i=0;i<args.length;i++) {
			Parametro p = new Parametro(args[i],i);
			this.args.put(p.k, p.v);
		}
	}
		
	
	public boolean contiene(String par) {
		par = par.toLowerCase();
		return args.containsKey(par);
	}

	public boolean contieneNoNulo(String par) {
		par = par.toLowerCase();
		return args.containsKey(par)&&args.get(par)!=null;
	}
	
	
	public String valor(String k) {
		return args.get(k.toLowerCase());
	}

	
	public class Parametro {
		public String k; 				// clave en minusculas (case-insensitive)
		public String v = null;			// valor o null
		public boolean barrado = false;	// true si el parametro comienza con / o \
		public int pos;
		
		public Parametro(String s,int pos) {
			String[] pp = s.split("=");
			k = pp[0].toLowerCase();
			if (k.startsWith("/") || k.startsWith("\\")) {
				barrado = true;
				k = k.substring(1).trim();
			}
			if (pp.length>1) {
				v = pp[1].trim();
			}
			this.pos = pos;
		}
	}
}
