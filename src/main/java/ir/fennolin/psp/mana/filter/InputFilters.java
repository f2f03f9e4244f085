/*
 * Provides three Android InputFilter factories for text fields. Each filter scans only the
 * characters being inserted. If any character falls outside its allowed set, it returns an empty
 * string, so nothing is inserted. Otherwise it returns null, which tells Android to accept the
 * insertion unchanged. Pasting "12a3" therefore inserts nothing at all, not "123".
 */
package ir.fennolin.psp.mana.filter;

import android.text.InputFilter;
import android.text.Spanned;

public class InputFilters {


    /**
     * Allows only characters that Character.isDigit accepts, which includes non-ASCII digits such
     * as Persian ones.
     */
    public static InputFilter digitsOnlyFilter() {
        return new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest,
                                       int dstart, int dend) {
                String filtered = "";
                for (int i = start; i < end; i++) {
                    char character = source.charAt(i);
                    if (!Character.isDigit(character)) {
                        return filtered;
                    }

                }
                return null;
            }
        };
    }

    /**
     * Allows digits and the ASCII hyphen.
     */
    public static InputFilter digitsAndHyphenFilter() {
        return new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest,
                                       int dstart, int dend) {
                String filtered = "";
                for (int i = start; i < end; i++) {
                    char character = source.charAt(i);
                    if (!Character.isDigit(character) && !Character.toString(character).equals("-")) {
                        return filtered;
                    }

                }
                return null;
            }
        };

    }

    /**
     * Allows digits, the ASCII comma and the Arabic comma (U+060C).
     */
    public static InputFilter digitsAndCommaFilter() {
        return new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest,
                                       int dstart, int dend) {
                String filtered = "";
                for (int i = start; i < end; i++) {
                    char character = source.charAt(i);
                    if (!Character.isDigit(character) && !Character.toString(character).equals("\u060c") && !Character.toString(character).equals(",")) {
                        return filtered;
                    }

                }
                return null;
            }
        };

    }

}
