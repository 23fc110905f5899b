package gestor.utiles;

/**
 * Validación de identificaciones fiscales españolas por su carácter de control: NIF (8 cifras y
 * letra), NIE (X, Y o Z, 7 cifras y letra) y código de persona jurídica (letra, 7 cifras y dígito
 * o letra de control). Un documento que no es identificación fiscal empieza por '#' y pasa (su
 * longitud la comprueba el formulario).
 */
public class ValidaNif
{
    static final String LETRAS_NIF = "TRWAGMYFPDXBNJZSQVHLCKE";
    static final String LETRAS_ENTIDAD = "ABCDEFGHJNPQRSUVW";
    static final String LETRAS_CONTROL_ENTIDAD = "JABCDEFGHI";

    public boolean checkNif(String nif)
    {
        if (nif != null && nif.startsWith("#")) return true;
        if (nif == null || nif.length() != 9) return false;
        char primero = nif.charAt(0);
        char control = nif.charAt(8);
        // NIE: X, Y y Z valen 0, 1 y 2 y se calcula como un NIF
        int posNie = "XYZ".indexOf(primero);
        if (posNie >= 0) return letraNif(posNie + nif.substring(1, 8)) == control;
        if (Character.isDigit(primero)) return letraNif(nif.substring(0, 8)) == control;
        if (LETRAS_ENTIDAD.indexOf(primero) >= 0) return controlEntidad(nif.substring(1, 8), primero, control);
        return false;
    }

    /** Letra de control de un número de 8 cifras, o '?' si no son cifras */
    char letraNif(String numero)
    {
        if (!numero.matches("[0-9]{8}")) return '?';
        return LETRAS_NIF.charAt(Integer.parseInt(numero) % 23);
    }

    /**
     * Suma de las cifras pares más las de las impares dobladas (sumando sus dígitos); el control
     * es 10 menos la última cifra de la suma, como dígito o como letra de JABCDEFGHI.
     */
    boolean controlEntidad(String cifras, char tipo, char control)
    {
        if (!cifras.matches("[0-9]{7}")) return false;
        int suma = 0;
        for (int i = 0; i < 7; i++) {
            int d = cifras.charAt(i) - '0';
            if (i % 2 == 0) {
                d *= 2;
                d = d / 10 + d % 10;
            }
            suma += d;
        }
        int digito = (10 - suma % 10) % 10;
        boolean esDigito = control == (char) ('0' + digito);
        boolean esLetra = control == LETRAS_CONTROL_ENTIDAD.charAt(digito);
        // A, B, E y H llevan dígito; N, P, Q, R, S y W llevan letra; las demás cualquiera de los dos
        if ("ABEH".indexOf(tipo) >= 0) return esDigito;
        if ("NPQRSW".indexOf(tipo) >= 0) return esLetra;
        return esDigito || esLetra;
    }
}
