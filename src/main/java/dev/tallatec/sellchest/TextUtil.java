/*
 * Formats text and numbers for chat display: translates '&' color codes, substitutes placeholders,
 * and renders money, grouped integers, multipliers and whole seconds. configure sets static state
 * that money and grouped read: the grouping separator, the currency symbol and which side of the
 * number the symbol goes on. Until configure runs, the defaults "," and a leading "$" apply.
 */
package dev.tallatec.sellchest;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bukkit.ChatColor;

final class TextUtil {

    private static String groupingSeparator = ",";
    private static String currencySymbol = "$";
    private static boolean currencyAfter = false;

    static void configure(String configuredGroupingSeparator, String configuredCurrencySymbol, boolean configuredCurrencyAfter) {
        // Only the first character is kept, so a configured ". " becomes "."; null or empty falls
        // back to ",".
        groupingSeparator = configuredGroupingSeparator == null || configuredGroupingSeparator.isEmpty()
                ? ","
                : configuredGroupingSeparator.substring(0, 1);
        currencySymbol = configuredCurrencySymbol == null ? "$" : configuredCurrencySymbol;
        currencyAfter = configuredCurrencyAfter;
    }

    static String color(String text) {
        return text == null ? "" : ChatColor.translateAlternateColorCodes('&', text);
    }

    static List<String> color(List<String> lines) {
        List<String> out = new ArrayList<>();
        for (String line : lines) out.add(color(line));
        return out;
    }

    static String replace(String text, Map<String, String> replacements) {
        if (text == null) return "";
        String result = text;
        // Keys are applied one after another in map iteration order, so text inserted by one
        // replacement can be matched by a later key.
        for (Map.Entry<String, String> entry : replacements.entrySet()) {
            result = result.replace(entry.getKey(), entry.getValue());
        }
        return result;
    }

    static List<String> replace(List<String> lines, Map<String, String> replacements) {
        List<String> out = new ArrayList<>();
        for (String line : lines) out.add(replace(line, replacements));
        return out;
    }

    // Non-finite and non-positive amounts count as zero; huge amounts clamp to Long.MAX_VALUE.
    static long roundMoney(double amount) {
        if (!Double.isFinite(amount) || amount <= 0.0D) return 0L;
        if (amount >= Long.MAX_VALUE) return Long.MAX_VALUE;
        return Math.max(0L, Math.round(amount));
    }

    static String money(double amount) {
        // The amount is rounded to a whole number before grouping, so 1234.6 with defaults gives
        // "$1,235".
        String number = grouped(roundMoney(amount));
        return currencyAfter ? number + currencySymbol : currencySymbol + number;
    }

    static String grouped(long value) {
        // Locale.US always yields ',' groups, which are then swapped, e.g. 1234567 with "." gives
        // "1.234.567".
        String number = String.format(Locale.US, "%,d", value);
        return groupingSeparator.equals(",") ? number : number.replace(",", groupingSeparator);
    }

    static String multiplier(double value) {
        // For example, 1.50 becomes "1.5" and 2.00 becomes "2".
        String number = String.format(Locale.US, "%.2f", value);
        // Trim trailing zeros and a dangling decimal point.
        while (number.endsWith("0")) number = number.substring(0, number.length() - 1);
        if (number.endsWith(".")) number = number.substring(0, number.length() - 1);
        return number;
    }

    // Milliseconds rounded up to whole seconds.
    static String seconds(long millis) {
        // 1001 ms gives 2 and 1000 ms gives 1; negative input yields 0.
        return String.valueOf(Math.max(0L, (millis + 999L) / 1000L));
    }
}
