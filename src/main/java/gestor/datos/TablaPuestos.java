/*
 * Keeps one shared registry of workstations, each with a numeric name and a room id, plus a map
 * from room id to room name. Workstations arrive one at a time through nuevoPuesto or in bulk from
 * a "|"-separated message of name>room pairs. Both paths leave existing names in place, except
 * that the bulk load updates their room, and both re-sort the list by number so puesto(n) walks
 * stations in ascending numeric order. Room names come from a separate message loaded by
 * cargarSalas and are read back by id.
 */
package gestor.datos;

import gestor.utiles.Global;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

public class TablaPuestos
{
    
    HashMap<String,String> salas=new HashMap<String,String>(); 
    ArrayList<Puesto> puestos=new ArrayList<Puesto>();
    
    private static TablaPuestos yo = null; 
    
    /**
     * Creates the instance lazily on first call, with no synchronization.
     */
    public static TablaPuestos getTablaPuestos()
    {
        if (yo == null) yo = new TablaPuestos();
        return yo;
    }    
    
    public int numPuestos()
    {
        return puestos.size();
    }
    
    public Puesto puesto(int n)
    {
        return puestos.get(n);
    }
    
    public void nuevoPuesto(String nombre)
    {
        
        if(buscarPuesto(nombre)==null)
        {
            // A station added this way has an empty room id until a later cargarPuestos message
            // names one.
            Puesto p=new Puesto(nombre,"");
            puestos.add(p);
            
            ordenarPuestos();
        }
    }
    
    public void cargarSalas(String lista)
    {
        String[] ls=Global.split(lista,'|');
        for(String l : ls)
        {
            String[] pp=Global.split(l,'>');
            // Each token needs text after '>', otherwise pp has one element and pp[1] throws; a
            // repeated id overwrites the earlier room name.
            salas.put(pp[0], pp[1]);
        }
    }
    

    /**
     * Busca un puesto por su nombre
     * @param n Nombre del puesto
     */
    public Puesto buscarPuesto(String n)
    {
        for(Puesto p:puestos)
        {
            if(p.nombre.equals(n))
                return p;
        }
        return null;
    }

    /**
     * Cargar puestos de trabajo de un mensaje.
     * @param lista lista de puestos separados por | y cada uno formado por <nombre> ">" <sala>
     */
    public void cargarPuestos(String lista)
    {
        String[] ls=Global.split(lista,'|');
        for(String l : ls)
        {
            String[] pp=Global.split(l,'>');
            Puesto p=buscarPuesto(pp[0]);
            if(p==null) // nuevo puesto
            {
                Puesto np=new Puesto(pp[0],pp[1]);
                puestos.add(np);
            }
            else // puesto ya existente, se actualiza la sala
            {
                p.idSala=pp[1];
            }
        }
        ordenarPuestos();
    }
    
    
    void ordenarPuestos()
    {
        Collections.sort(puestos);
    }    
    
    
    public String nombreSala(String id)
    {
        return salas.get(id);
    }
    
    
    public class Puesto implements Comparable<Puesto>
    {
        public String nombre;
        public String idSala;
        private final int numero;
        
        public Puesto(String n,String id)
        {
            nombre=n;
            idSala=id;
            // The name must parse as an integer or construction throws NumberFormatException, e.g.
            // "12" gives numero 12.
            numero=Integer.parseInt(n);
        }
        
        @Override
        public int compareTo(Puesto o)
        {
            // Subtraction orders by number, so "2" sorts before "10", where a string comparison
            // would put it after.
            return this.numero-o.numero;
        }
        
    }
    
}
