package it.vallelor.agenti.library;

import java.util.Arrays;
import java.util.Collection;

public class StringHelper {

    /**
     * Returns a new array with item appended.
     */
    public static String[] add(String[] items, String item) {
        String[] result = Arrays.copyOf(items, items.length + 1);
        result[items.length] = item;
        return result;
    }

    public static String implode(String glue, String[] items) {
        return implode(glue, Arrays.asList(items));
    }

    public static String implode(String glue, Collection<?> items) {
        return implode(glue, items, "");
    }

    /**
     * Joins the items with glue, wrapping each one in quote ("a","b" with "'" gives 'a','b').
     */
    public static String implode(String glue, Collection<?> items, String quote) {
        StringBuilder sb = new StringBuilder();
        for (Object item : items) {
            if (sb.length() > 0) sb.append(glue);
            sb.append(quote).append(item).append(quote);
        }
        return sb.toString();
    }

    public static String humanReadableByteCount(int bytes, boolean si) {
        int unit = si ? 1000 : 1024;
        if (bytes < unit) return bytes + " B";
        int exp = (int) (Math.log(bytes) / Math.log(unit));
        String pre = (si ? "kMGTPE" : "KMGTPE").charAt(exp - 1) + (si ? "" : "i");
        return String.format("%.1f %sB", bytes / Math.pow(unit, exp), pre);
    }

    /**
     * Pads text on the left with padChar up to length ("7", 3, '0' gives "007").
     */
    public static String leftPad(String text, int length, char padChar) {
        StringBuilder sb = new StringBuilder();
        for (int i = text.length(); i < length; i++) {
            sb.append(padChar);
        }
        return sb.append(text).toString();
    }

    /**
     * True for null or for text that is only whitespace.
     */
    public static boolean isEmpty(String value) {
        return value == null || value.trim().length() == 0;
    }

    /**
     * Joins the non-empty values, trimmed, with separator.
     */
    public static String join(String separator, String... values) {
        StringBuilder result = new StringBuilder();
        for (String value : values) {
            if (!isEmpty(value)) {
                if (result.length() > 0) {
                    result.append(separator);
                }
                result.append(value.trim());
            }
        }
        return result.toString();
    }
}
