package br.com.sybedor.formvalidation.views.utils;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Patterns;

import java.util.Set;

/**
 * Text rules and masks used by {@link br.com.sybedor.formvalidation.views.ValidatedEditText}.
 * A mask is a pattern where each '#' is a slot for one character and every other character is
 * a literal, like "###.###.###-##".
 */
public class SybedorTextUtils {

    private static final int MIN_PASSWORD_LENGTH = 6;

    @NonNull
    public static String onlyDigitFromString(@NonNull String text) {
        return text.replaceAll("\\D", "");
    }

    public static boolean isPasswordValid(@NonNull String password) {
        return password.length() >= MIN_PASSWORD_LENGTH;
    }

    public static boolean isEmailValid(@NonNull String email) {
        return Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /**
     * 11 digits, the last two being mod-11 check digits over weights 10..2 and then 11..2.
     */
    public static boolean isValidCPF(@NonNull String cpf) {
        return cpf.matches("\\d{11}") && !isOneRepeatedDigit(cpf) && hasCheckDigits(cpf, 10);
    }

    /**
     * 14 digits, the last two being mod-11 check digits over weights 5..2,9..2 and then 6..2,9..2.
     */
    public static boolean isValidCNPJ(@NonNull String cnpj) {
        return cnpj.matches("\\d{14}") && !isOneRepeatedDigit(cnpj) && hasCheckDigits(cnpj, 8);
    }

    public static boolean isMaskValid(@Nullable String mask) {
        return mask != null && mask.contains("#");
    }

    /**
     * Removes every one of the mask's symbols from the text.
     */
    @NonNull
    public static String unmask(@NonNull String text, @NonNull Set<String> symbols) {
        for (String symbol : symbols) {
            text = text.replace(symbol, "");
        }
        return text;
    }

    /**
     * Lays raw's characters into the mask's '#' slots, copying the literals between them. Stops
     * when raw runs out, so no literal follows the last character, and drops what exceeds the
     * mask.
     */
    @NonNull
    public static String mask(@NonNull String mask, @NonNull String raw) {
        StringBuilder masked = new StringBuilder();
        int next = 0;
        for (int i = 0; i < mask.length() && next < raw.length(); i++) {
            char ch = mask.charAt(i);
            masked.append(ch == '#' ? raw.charAt(next++) : ch);
        }
        return masked.toString();
    }

    /**
     * Each of the last two digits is 11 minus the rest of the weighted sum of the digits before it
     * divided by 11, or 0 when that rest is under 2. The weights run 2, 3, 4... from the right,
     * back to 2 after every cycle of them.
     */
    private static boolean hasCheckDigits(String digits, int cycle) {
        for (int length = digits.length() - 2; length < digits.length(); length++) {
            int sum = 0;
            for (int i = 0; i < length; i++) {
                sum += digitAt(digits, i) * ((length - 1 - i) % cycle + 2);
            }
            int rest = sum % 11;
            if ((rest < 2 ? 0 : 11 - rest) != digitAt(digits, length))
                return false;
        }
        return true;
    }

    private static boolean isOneRepeatedDigit(String digits) {
        return digits.replace(digits.substring(0, 1), "").isEmpty();
    }

    private static int digitAt(String digits, int index) {
        return digits.charAt(index) - '0';
    }
}
