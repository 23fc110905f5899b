/*
 * Reads a key=value text file into an ordered list of entries, gives subclasses typed lookups with
 * defaults, and writes the list back to the same file. cargar must run before guardar, because
 * cargar records the file name. Blank lines and "#" comments are kept as "##" entries in their
 * original position, so a save keeps the layout and rewrites only the values. Key lookup ignores
 * case, and a repeated key updates the first entry instead of adding a second one.
 */
package gestor.utiles;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.PrintWriter;
import java.util.ArrayList;

public class ConfiguracionBase
{

    /**
     * Insertion order is the order guardar writes lines back.
     */
    protected ArrayList<Dato> data=new ArrayList<Dato>();
    String nombreFichero;
    
    public boolean cargar(String fichero)
    {
        nombreFichero = fichero;
        try
        {
            BufferedReader bf=new BufferedReader(new FileReader(fichero));
            String linea;
            while((linea=bf.readLine())!=null)
            {
                add(linea);
            }
            bf.close();
            return true;
        }
        catch(Exception exc)
        {
            System.out.println(exc.getMessage());
            return false;
        }        
    }
    
    void add(String linea)
    {
        linea=linea.trim();
        if(linea.length()==0 || linea.startsWith("#"))
        {
            // Las lineas vacias y los comentarios se conservan tal cual
            Dato dato=new Dato("##",linea);
            data.add(dato);
            return;
        }
        // A limit of 2 keeps any later '=' inside the value, e.g. "url=a=b" gives key "url" and
        // value "a=b"; a line with no '=' becomes a key with an empty value.
        String[] pp=linea.split("=",2);
        String clave=pp[0].trim();
        String valor="";
        if(pp.length>1) valor=pp[1].trim();
        ponValor(clave,valor);
    }
    
    protected void ponValor(String clave, String valor)
    {
        Dato dato = buscar(clave);
        if (dato == null)
        {
            dato = new Dato(clave, valor);
            data.add(dato);
        }
        else
        {
            dato.valor = valor;
        }
    }

    public Dato buscar(String clave)
    {
        for(Dato d:data)
        {
            // Case-insensitive, so "Puerto" and "PUERTO" find the same entry; the first match in
            // list order wins.
            if(d.clave.equalsIgnoreCase(clave))
                return d;
        }
        return null;        
    }
    
    public boolean guardar()
    {
        try
        {
            PrintWriter pw=new PrintWriter(new FileOutputStream(nombreFichero, false));
            for(Dato d:data)
            {
                // Comment and blank entries are written as their stored text alone, with no "##="
                // prefix.
                if(d.clave.equals("##"))
                    pw.println(d.valor);
                else
                    pw.println(d.clave+"="+d.valor);
            }
            pw.close();
            return true;
        }
        catch(Exception exc)
        {
            System.out.println(exc.getMessage());
            return false;
        }        
    }


    protected String valor(String clave,String porDefecto)
    {
        Dato dato=buscar(clave);
        if(dato==null) return porDefecto;
        String s=dato.valor;
        // Strips one leading and one trailing double quote, so a stored "abc" in quotes reads as
        // abc, while quotes in the middle stay.
        s=s.replaceFirst("^\"", "");
        s=s.replaceFirst("\"$", "");
        return s;
    }
    
    protected int valor(String clave,int porDefecto)
    {
        Dato dato=buscar(clave);
        if(dato==null) return porDefecto;
        try
        {
            // A value that fails to parse yields porDefecto, the same result as a missing key.
            return Integer.parseInt(dato.valor);
        }
        catch(NumberFormatException exc)
        {
            return porDefecto;
        }
    }
    
    
    protected long valor(String clave,long porDefecto)
    {
        Dato dato=buscar(clave);
        if(dato==null) return porDefecto;
        try
        {
            return Long.parseLong(dato.valor);
        }
        catch(NumberFormatException exc)
        {
            return porDefecto;
        }
    }    

    protected double valor(String clave,double porDefecto)
    {
        Dato dato=buscar(clave);
        if(dato==null) return porDefecto;
        try
        {
            return Double.parseDouble(dato.valor);
        }
        catch(NumberFormatException exc)
        {
            return porDefecto;
        }
    }    
    
    protected float valor(String clave,float porDefecto)
    {
        Dato dato=buscar(clave);
        if(dato==null) return porDefecto;
        try
        {
            return Float.parseFloat(dato.valor);
        }
        catch(NumberFormatException exc)
        {
            return porDefecto;
        }
    }     
    
    protected boolean valor(String clave,boolean porDefecto)
    {
        Dato dato=buscar(clave);
        if(dato==null) return porDefecto;
        // Only "si", in any case, gives true; any other text, including "true", gives false, and a
        // present key never falls back to porDefecto.
        return dato.valor.equalsIgnoreCase("si");     
    }    
    
    
    protected class Dato 
    {
        public String clave;
        public String valor;
        
        public Dato(String clave,String valor)
        {
            this.clave=clave;
            this.valor=valor;
        }
    }    

    
}
