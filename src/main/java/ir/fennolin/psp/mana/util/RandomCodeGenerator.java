/*
 * Draws 10 to 100008 and zero-pads to five digits: 42 gives 00042.
 */
package ir.fennolin.psp.mana.util;

import java.util.Random;

public class RandomCodeGenerator {
    public static String generateRandomCode() {
        String header = String.format("%05d", Integer.parseInt(String.valueOf(new Random().nextInt(99999) + 10) + ""));
        return header;
    }
}
