/*
 * Removes Arabic commas from a number string, then regroups it with ASCII commas every three
 * digits from the right.
 */
package ir.fennolin.psp.mana.util;

public class NumberFormatter
{
    // Adds thousands separators to a number string
    public static String addThousandsSeparators(String number)
    {
        number = removeArabicComma(number);
        int digits = 3;
        int length = number.length();
        if (length >= 4)
        {
            // Works from the right using the original length. Each comma lands left of the current
            // split, so offsets counted from the end stay valid: "1234567" becomes "1234,567",
            // then "1,234,567".
            for (int i = 0; i < (length - 1) / 3; ++i)
            {
                number = number.substring(0, length - digits) + "," + number.substring(length - digits, number.length());
                digits += 3;
            }
        }
        return number;
    }

    public static String removeArabicComma(String text)
    {
        return text.replaceAll("،", "");
    }
}
