package gestor.utiles;

/**
 * PercentLayout de l2fprod-common: orientación (0 horizontal, 1 vertical) y separación.
 */
public class PercentLayout extends com.l2fprod.common.swing.PercentLayout
{
    public PercentLayout(int orientacion, int separacion)
    {
        super(orientacion, separacion);
    }
}
