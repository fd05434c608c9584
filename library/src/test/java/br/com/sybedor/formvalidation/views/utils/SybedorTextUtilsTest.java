/*
 * Plain JUnit checks, with no Robolectric runner, of SybedorTextUtils' CPF and CNPJ rules and of
 * mask and unmask.
 */
package br.com.sybedor.formvalidation.views.utils;

import org.junit.Test;

import java.util.Arrays;
import java.util.HashSet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class SybedorTextUtilsTest {

    @Test
    public void cpfAndCnpjNeedTheirCheckDigitsLengthAndMoreThanOneDigit() {
        assertTrue(SybedorTextUtils.isValidCPF("52998224725"));
        // One changed digit breaks each check digit in turn, then a short number and a single
        // repeated digit fail.
        assertFalse(SybedorTextUtils.isValidCPF("52998224715"));
        assertFalse(SybedorTextUtils.isValidCPF("52998224724"));
        assertFalse(SybedorTextUtils.isValidCPF("5299822472"));
        assertFalse(SybedorTextUtils.isValidCPF("11111111111"));

        assertTrue(SybedorTextUtils.isValidCNPJ("11444777000161"));
        assertFalse(SybedorTextUtils.isValidCNPJ("11444777000151"));
        assertFalse(SybedorTextUtils.isValidCNPJ("11444777000162"));
        assertFalse(SybedorTextUtils.isValidCNPJ("1144477700016"));
        assertFalse(SybedorTextUtils.isValidCNPJ("00000000000000"));
    }

    @Test
    public void maskAndUnmaskGiveBackWhatTheyWereGiven() {
        // Raw runs out before the last slot, so nothing follows the 2; below, raw beyond the
        // mask's slots is dropped.
        assertEquals("(11)98765-432", SybedorTextUtils.mask("(##)#####-####", "1198765432"));
        assertEquals("12.345", SybedorTextUtils.mask("##.###", "1234567"));
        // Unmask strips every listed symbol, giving back the digits.
        assertEquals("1198765432", SybedorTextUtils.unmask("(11)98765-432",
                new HashSet<>(Arrays.asList("(", ")", "-"))));
    }
}
