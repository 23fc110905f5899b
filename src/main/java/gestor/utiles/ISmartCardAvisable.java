package gestor.utiles;

/**
 * Callback for smartcard insertion, which supplies nombre and nif, and for removal.
 */
public interface ISmartCardAvisable
{
    /**
     * Esta funcion se llamara cuando se inserte una smartcard.
     */
    void avisoSmartCardInsertada(String nombre,String nif);

    /**
     * Esta función sera llamada cuando se extraiga la smartcard
     */
    void avisoSmartCardExtraida() ;
    
}
