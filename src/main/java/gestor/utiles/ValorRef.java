package gestor.utiles;

/**
 * Valor compartido por referencia: null mientras no se ha respondido.
 */
public class ValorRef
{
    public String val = null;
}
