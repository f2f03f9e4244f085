/*
 * Checks user input: blank text, email and mobile formats, a 10-digit national code checksum, and
 * partial mobile input while typing. It also normalizes phone strings to the 11-digit form that
 * starts with 0, and maps a mobile number to an operator code (0 for unknown), preferring a prefix
 * list cached in preferences over a built-in table.
 */
package ir.fennolin.psp.mana.util;

import android.content.Context;

import com.google.gson.Gson;

import ir.fennolin.psp.mana.R;
import ir.fennolin.psp.mana.model.OperatorPrefixList;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class InputValidator {

    /**
     * Whitespace-only text counts as empty.
     */
    public static boolean isEmpty(String input) {
        return input == null || "".equals(input.trim());
    }

    public static boolean isValidEmail(String email) {
        // Only checks for allowed characters before an @ and at least one character after it, so
        // "a@b" passes.
        String regex = "^[A-Za-z0-9+_.-]+@(.+)$";
        return email.matches(regex);
    }

    public static boolean isValidMobile(String mobile) {
        // Requires 11 digits: 09, then 0, 1, 2, 3 or 9, then eight more; a number whose third
        // digit is 4 fails.
        return mobile.matches("^09([0-3]|9)[0-9]{8}$");
    }

    public static boolean isValidNationalCode(String input) {
        boolean isValid = false;

        if (input.length() == 10) {
            // Rejects any digit repeated seven times in a row, such as a run of 1s, before the
            // checksum is computed.
            Pattern pattern = Pattern.compile("([0-9])\\1{6}", Pattern.MULTILINE);
            Matcher matcher = pattern.matcher(input);

            if (!matcher.find()) {
                int checkNumber = Character.getNumericValue(input.charAt(9));

                // Weights the first nine digits 10 down to 2; the digits 0,0,1,2,3,4,5,6,7 sum to
                // 112.
                int sum = Character.getNumericValue(input.charAt(0)) * 10 +
                        Character.getNumericValue(input.charAt(1)) * 9 +
                        Character.getNumericValue(input.charAt(2)) * 8 +
                        Character.getNumericValue(input.charAt(3)) * 7 +
                        Character.getNumericValue(input.charAt(4)) * 6 +
                        Character.getNumericValue(input.charAt(5)) * 5 +
                        Character.getNumericValue(input.charAt(6)) * 4 +
                        Character.getNumericValue(input.charAt(7)) * 3 +
                        Character.getNumericValue(input.charAt(8)) * 2;

                // This is the remainder of the sum divided by 11: 112 - 10*11 = 2.
                int remain = sum - (sum / 11) * 11;

                // Remainders 0 and 1 require the check digit to equal them, while larger ones need
                // 11 minus the remainder, so remainder 2 needs check digit 9.
                isValid = (remain == 0 && remain == checkNumber) ||
                        (remain == 1 && checkNumber == 1) ||
                        (remain > 1 && (checkNumber == 11 - remain));
            }
        }

        return isValid;
    }

    /**
     * Judges text as it is typed: shorter input only has to be a valid start, so "0", "09" and
     * "0912" pass while "08" fails. At exactly 11 digits the full format is required and a toast
     * reports a failure; longer input matches neither branch and returns true.
     */
    public static boolean isValidMobileInput(Context context, String number) {
        boolean isValid = true;

        if (number.length() < 11) {
            if ((number.length() == 1 && !number.equals("0")) ||
                    (number.length() == 2 && !number.equals("09")) ||
                    (number.length() >= 3 && number.length() < 11 && !number.matches("^09([0-3]|9)[0-9]*$"))) {
                isValid = false;
            }
        } else if (number.length() == 11 && !InputValidator.isValidMobile(number)) {
            DialogHelper.showToast(context.getResources().getString(R.string.error_mobile_phone), context);
            isValid = false;
        }

        return isValid;
    }

    public static String normalizePhone(String phone) {
        String normalizedPhone = phone.replaceAll("[- ]", "");//remove all spaces and "-"
        // Keeps the last ten digits behind a 0 for country-code forms: "989121234567" (12),
        // "+989121234567" (13) and "00989121234567" (14) all become "09121234567". Other lengths
        // are returned stripped but otherwise unchanged.
        if (normalizedPhone.length() == 12) {
            normalizedPhone = "0" + normalizedPhone.substring(2, 12);
        } else if (normalizedPhone.length() == 13) {
            normalizedPhone = "0" + normalizedPhone.substring(3, 13);
        } else if (normalizedPhone.length() == 14) {
            normalizedPhone = "0" + normalizedPhone.substring(4, 14);
        }
        return normalizedPhone;
    }

    public static int getPrefixOperatorType(String number) {
        if (number != null && number.length() == 11) {
            int mobileOperator = 0;
            // Uses the three digits after the leading 0, so "09121234567" gives "912" and code 2.
            // The codes match those getOperatorCode assigns from operator names, and any unlisted
            // prefix gives 0.
            String mobileNumber3DigitPrefix = number.substring(1, 4);
            switch (mobileNumber3DigitPrefix) {
                case "990":
                case "991":
                case "910":
                case "911":
                case "912":
                case "913":
                case "914":
                case "915":
                case "916":
                case "917":
                case "918":
                case "919":
                    mobileOperator = 2;
                    break;
                case "930":
                case "933":
                case "901":
                case "935":
                case "902":
                case "903":
                case "936":
                case "937":
                case "938":
                case "939":
                case "905":
                case "904":
                    mobileOperator = 1;
                    break;
                case "920":
                case "921":
                case "922":
                    mobileOperator = 3;
            }
            return mobileOperator;
        } else {
            return 0;
        }
    }

    public static int getOperatorCode(String mobileNumber, Context context) {
        int mobileOperator = 0;
        // With no cached prefix list the built-in table decides.
        if (PrefsHelper.getString(context, "PRFS") == null) {
            mobileOperator = getPrefixOperatorType(mobileNumber);
        } else {
            String prfsInfo = PrefsHelper.getString(context, "PRFS");
            OperatorPrefixList prefixListInfoModel = new Gson().fromJson(prfsInfo, OperatorPrefixList.class);

            List<String> operators = new ArrayList<>();
            List<String> prefixes = new ArrayList<>();

            // The two lists stay index-aligned, so indexOf on prefixes locates the matching
            // operator; with duplicate prefixes the first entry wins.
            for (int i = 0; i < prefixListInfoModel.getList().size(); i++) {
                operators.add(prefixListInfoModel.getList().get(i).getOperator());
                prefixes.add(prefixListInfoModel.getList().get(i).getPrefix());
            }

            String operator = "";

            // full numbers are reduced to their 4-digit prefix, other input is looked up as given
            String mobileNumber4DigitPrefix = mobileNumber;
            if (mobileNumber != null && mobileNumber.length() == 11) {
                mobileNumber4DigitPrefix = mobileNumber.substring(0, 4);
            }
            if (prefixes.contains(mobileNumber4DigitPrefix)) {
                int index = prefixes.indexOf(mobileNumber4DigitPrefix);
                operator = operators.get(index);
            }

            // Unknown names and unmatched prefixes leave operator empty and the code 0.
            if (operator.equals("MTN")) {
                mobileOperator = 1;
            } else if (operator.equals("MCI")) {
                mobileOperator = 2;
            } else if (operator.equals("RIGHTEL")) {
                mobileOperator = 3;
            }
        }
        return mobileOperator;
    }
}
