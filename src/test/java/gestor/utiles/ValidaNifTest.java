/*
 * Checks ValidaNif.checkNif on valid and altered NIF, NIE and entity codes, on wrong lengths and
 * on a '#'-prefixed document, and checks that Global.nifValido accepts a lowercase control letter.
 */
package gestor.utiles;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class ValidaNifTest {

    @Test
    void reglasDeControlDeNifNieYEntidad() {
        ValidaNif v = new ValidaNif();
        assertTrue(v.checkNif("12345678Z"), "NIF");
        assertFalse(v.checkNif("12345678A"), "NIF con letra errónea");
        assertTrue(v.checkNif("X1234567L"), "NIE X");
        assertTrue(v.checkNif("Y1234567X"), "NIE Y");
        assertFalse(v.checkNif("Z1234567L"), "NIE con letra errónea");
        assertTrue(v.checkNif("B12345674"), "entidad con dígito");
        assertFalse(v.checkNif("B12345675"), "entidad con dígito erróneo");
        assertTrue(v.checkNif("Q2826000H"), "entidad con letra");
        assertFalse(v.checkNif("Q2826000J"), "entidad con letra errónea");
        // An entity starting with B must end in a digit, so a valid-looking control letter is
        // still rejected.
        assertFalse(v.checkNif("B1234567D"), "B exige dígito");
        assertFalse(v.checkNif("1234567Z"), "longitud");
        // A '#' prefix is accepted without the NIF control rules applying to the rest.
        assertTrue(v.checkNif("#AB1234567"), "documento con '#'");
        assertTrue(Global.nifValido("12345678z"), "minúsculas por Global.nifValido");
    }
}
