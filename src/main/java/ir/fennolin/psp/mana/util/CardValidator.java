/*
 * Card-input helpers. They strip dashes and regroup digits for display, look up a drawable by the
 * card's first six digits with a default fallback, and run validators that report through toasts.
 * validatePan cleans the input, checks its length, then applies isPanValid's pattern rules, while
 * validateCvvExpiry checks the other card fields in a fixed order. Each validator shows one toast
 * for the first rule that fails and returns false.
 */
package ir.fennolin.psp.mana.util;

import android.content.Context;

import ir.fennolin.psp.mana.R;

import java.util.regex.Pattern;

public class CardValidator
{
    public static String stripDashes(String text)
    {
        return text.replaceAll("-", "");
    }

    public static int getCardIconId(String number, Context context)
    {
        int id = 0;
        if (number != null)
        {
            number = stripDashes(number);
            // Names the drawable after the first six digits parsed as an int, so leading zeros are
            // dropped. Fewer than six characters, or a non-digit among them, throws.
            String iconFileName = "ic_" + Integer.parseInt(number.substring(0, 6));
            id = context.getResources().getIdentifier(iconFileName, "drawable", context.getPackageName());
        }
        String defaultIcon = "ic_default";
        // getIdentifier returns 0 for a missing resource, so an unknown prefix and a null number
        // both fall back to the default drawable.
        if (id == 0)
        {
            id = context.getResources().getIdentifier(defaultIcon, "drawable", context.getPackageName());
        }
        return id;
    }

    public static int getDrawableIdOrDefault(String fileName, Context context)
    {
        int id = context.getResources().getIdentifier(fileName, "drawable", context.getPackageName());
        String defaultIcon = "ic_default";
        if (id == 0)
        {
            id = context.getResources().getIdentifier(defaultIcon, "drawable", context.getPackageName());
        }
        return id;
    }

    public static String formatCardNumber(String number)
    {
        int digits = 4;
        int dashesInserted = 0;
        number = stripDashes(number);
        int length = number.length();
        if (length >= 5)
        {
            // Inserts a dash after every fourth digit, (length - 1) / 4 times so that none trails.
            // 16 digits get 3 dashes: "1234-5678-9012-3456". The offset grows by one for each dash
            // already inserted.
            for (int i = 0; i < (length - 1) / 4; ++i)
            {
                number = number.substring(0, digits + dashesInserted) + "-" + number.substring(digits + dashesInserted, number.length());
                digits += 4;
                ++dashesInserted;
            }
        }

        // 23 characters is 19 digits plus 4 dashes; longer input is cut there.
        if (number.length() > 23)
        {
            number = number.substring(0, 23);
        }
        return number;
    }

    private static boolean isPanValid(String pan, Context context)
    {
        // Needs at least 16 digits. Characters 0-8 and 10-15 must each be nonzero as a group, and
        // the character at index 9 belongs to neither group.
        if (pan.length() < 16 || !pan.matches("[0-9]+")
                || Long.parseLong(pan.substring(0, 9)) == 0
                || Long.parseLong(pan.substring(10, 16)) == 0)
        {
            return false;
        }

        if (pan.contains("123456") || pan.contains("234567") || pan.contains("345678")
                || pan.contains("456789") || pan.contains("567890"))
        {
            return false;
        }
        // Matches a digit followed by five or more copies of itself, i.e. six or more identical
        // digits in a row, such as "777777".
        Pattern duplicateNumbers = Pattern.compile("([0-9])\\1{5,}", Pattern.MULTILINE);
        if (duplicateNumbers.matcher(pan).find())
        {
            return false;
        }

        // A card whose first six digits equal this string resource is rejected.
        if (pan.substring(0, 6).equals(context.getString(R.string.tejarat)))
        {
            return false;
        }
        return true;
    }

    /**
     * Checks in order: all three fields present, CVV2 of 3 or 4 characters, CVV2 not all zeros,
     * month from 1 to 12. A non-numeric month or year makes parseInt throw NumberFormatException
     * to the caller. The year is parsed but never range-checked.
     */
    public static boolean validateCvvExpiry(String cvv2, String monthExpire, String yearExpire, Context context)
    {
        if (InputValidator.isEmpty(cvv2) || InputValidator.isEmpty(monthExpire)
                || InputValidator.isEmpty(yearExpire))
        {
            DialogHelper.showToast(context.getResources().getString(R.string.error_empty_fields), context);
        }
        else if (cvv2.length() != 4 && cvv2.length() != 3)
        {
            DialogHelper.showToast(context.getResources().getString(R.string.error_cvv_length), context);
        }
        else if (cvv2.equals("000") || cvv2.equals("0000"))
        {
            DialogHelper.showToast(context.getResources().getString(R.string.error_cvv), context);
        }
        else if (Integer.parseInt(monthExpire) > 12 || Integer.parseInt(monthExpire) <= 0)
        {
            DialogHelper.showToast(context.getResources().getString(R.string.error_invalid_month), context);
        }
        else
        {
            Integer.parseInt(yearExpire);
            return true;
        }
        return false;
    }

    /**
     * After dashes are stripped and digits normalized, only 16- or 19-character input reaches
     * isPanValid, so isPanValid's own minimum-length test never fails here.
     */
    public static boolean validatePan(String pan, Context context)
    {
        pan = stripDashes(pan);
        pan = FontUtils.normalizeDigits(pan);

        if (InputValidator.isEmpty(pan))
        {
            DialogHelper.showToast(context.getResources().getString(R.string.error_empty_fields), context);
        }
        else if (pan.length() != 16 && pan.length() != 19)
        {
            DialogHelper.showToast(context.getResources().getString(R.string.error_pan_length), context);
        }
        else if (!isPanValid(pan, context))
        {
            DialogHelper.showToast(context.getResources().getString(R.string.error_pan_validation), context);
        }
        else
        {
            return true;
        }
        return false;
    }

    public static boolean isPanLengthValid(String pan)
    {
        pan = stripDashes(pan);
        pan = FontUtils.normalizeDigits(pan);

        // Same cleaning and length rule as validatePan, but with no toast and no pattern checks.
        return !(InputValidator.isEmpty(pan) || (pan.length() != 16 && pan.length() != 19));
    }
}
