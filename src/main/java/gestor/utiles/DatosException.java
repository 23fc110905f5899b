/*
 * Checked exception that carries only a message text.
 */
package gestor.utiles;

public class DatosException extends Exception
{
	public DatosException(String txt)
	{
		super(txt);
	}

}
