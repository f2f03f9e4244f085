/*
 * Maps charge and package codes to display text, icons and operator names. Operator codes 1, 2 and
 * 3 are the only ones the operator methods recognize. Most unknown codes yield an empty string or
 * 0, but getChargeTypeTitleForCode falls back to the direct charge label instead. Titles come from
 * string resources and so follow the device locale, while the English operator names are fixed
 * literals.
 */
package ir.fennolin.psp.mana.util;

import android.content.Context;

import ir.fennolin.psp.mana.R;

public class ChargeUtil
{
    public static String getOperatorNameFromCode(Context context, String operatorCode, boolean isDirectType, String selectedChargeType)
    {
        String operator;
        String[] operatorArray;
        // Picks one of three arrays: charge_operator_array when the type is not direct,
        // direct_amazing_charge_array for direct types "97" or "96", and
        // direct_charge_operator_array otherwise. For example, direct with "97" and code "2"
        // returns direct_amazing_charge_array[1].
        if (!isDirectType)
        {
            operatorArray = context.getResources().getStringArray(R.array.charge_operator_array);
        }
        else if (selectedChargeType != null && (selectedChargeType.equals("97") || selectedChargeType.equals("96")))
        {
            operatorArray = context.getResources().getStringArray(R.array.direct_amazing_charge_array);
        }
        else
        {
            operatorArray = context.getResources().getStringArray(R.array.direct_charge_operator_array);
        }

        // Switching on a null String throws NullPointerException. The chosen array needs at least
        // three entries for code "3" to succeed.
        switch (operatorCode)
        {
            case "1":
                operator = operatorArray[0];
                break;
            case "2":
                operator = operatorArray[1];
                break;
            case "3":
                operator = operatorArray[2];
                break;
            default:
                operator = "";
                break;
        }
        return operator;
    }

    /**
     * Returns a boxed 0, not null, for an unknown operator.
     */
    public static Integer getOperatorIcon(int operator)
    {
        Integer drawableId;
        switch (operator)
        {
            case 1:
                drawableId = R.drawable.ic_irancell;
                break;
            case 2:
                drawableId = R.drawable.ic_mci;
                break;
            case 3:
                drawableId = R.drawable.ic_rightel;
                break;
            default:
                drawableId = 0;
                break;
        }
        return drawableId;
    }

    /**
     * Int form of getOperatorNameFromCode for the non-direct case only; it always reads
     * charge_operator_array.
     */
    public static String getOperatorNameById(Context context, int operatorCode)
    {
        String operator;
        String[] operatorArray = context.getResources().getStringArray(R.array.charge_operator_array);
        switch (operatorCode)
        {
            case 1:
                operator = operatorArray[0];
                break;
            case 2:
                operator = operatorArray[1];
                break;
            case 3:
                operator = operatorArray[2];
                break;
            default:
                operator = "";
                break;
        }
        return operator;
    }

    /**
     * Only 30 and 40 are recognized. 30 shares its label with getChargeTypeName(true), and 40
     * shares its label with getChargeTypeName(false).
     */
    public static String getChargeTypeTitle(Context context, int chargeType)
    {
        String chargeTypeName;
        switch (chargeType)
        {
            case 30:
                chargeTypeName = context.getResources().getString(R.string.item_charge_type_direct);
                break;
            case 40:
                chargeTypeName = context.getResources().getString(R.string.code_charge);
                break;
            default:
                chargeTypeName = "";
                break;
        }
        return chargeTypeName;
    }

    public static String getChargeTypeName(Context context, boolean isDirectType)
    {
        String type;
        if (isDirectType)
        {
            type = context.getResources().getString(R.string.item_charge_type_direct);
        }
        else
        {
            type = context.getResources().getString(R.string.code_charge);
        }
        return type;
    }

    /**
     * 96 and 97 get their own titles. Every other code, known or not, falls back to the direct
     * charge label and never to an empty string.
     */
    public static String getChargeTypeTitleForCode(Context context, int chargeCode)
    {
        String title;
        switch (chargeCode)
        {
            case 97: {
                title = context.getResources().getString(R.string.amazing_charge);
                break;
            }
            case 96: {
                title = context.getResources().getString(R.string.sensational_charge);
                break;
            }
            default:
            {
                title = context.getResources().getString(R.string.item_charge_type_direct);
                break;
            }
        }
        return title;
    }

    /**
     * Looks up a title by package type, then by amount; an unknown type or amount leaves the empty
     * string. The same amount means different packages under different types: 15000 gives
     * weekly_40m under 102 but daily_250m under 99, and 50000 gives weekly_900m under 102 but
     * monthly_200m under 103.
     */
    public static String getPackageTitle(Context context, int amount, int packageType)
    {
        String packageTitle = "";
        switch (packageType)
        {
            case 102:
            {
                switch (amount)
                {
                    case 15000:
                        packageTitle = context.getString(R.string.weekly_40m);
                        break;
                    case 25000:
                        packageTitle = context.getString(R.string.weekly_200m);
                        break;
                    case 20000:
                        packageTitle = context.getString(R.string.weekly_60m);
                        break;
                    case 50000:
                        packageTitle = context.getString(R.string.weekly_900m);
                        break;
                }
                break;
            }
            case 103:
            {
                switch (amount)
                {
                    case 30000:
                        packageTitle = context.getString(R.string.monthly_5g_night);
                        break;
                    case 50000:
                        packageTitle = context.getString(R.string.monthly_200m);
                        break;
                    case 100000:
                        packageTitle = context.getString(R.string.monthly_2g);
                        break;
                    case 200000:
                        packageTitle = context.getString(R.string.monthly_5g);
                        break;
                }
                break;
            }
            case 99:
            {
                switch (amount)
                {
                    case 5000:
                        packageTitle = context.getString(R.string.daily_20m);
                        break;
                    case 9000:
                        packageTitle = context.getString(R.string.daily_50m);
                        break;
                    case 12000:
                        packageTitle = context.getString(R.string.daily_200m);
                        break;
                    case 15000:
                        packageTitle = context.getString(R.string.daily_250m);
                        break;
                }
                break;
            }
        }
        return packageTitle;
    }

    /**
     * Appends a space and a Persian period word to the pack label: weekly for 102, monthly for
     * 103, daily for 99. These are the same types getPackageTitle groups, and any other type gives
     * an empty string.
     */
    public static String getIrancellPackName(Context context, int packageType)
    {
        String title;
        switch (packageType)
        {
            case 102:
            {
                title = context.getString(R.string.irancell_pack) + " " + "هفتگی";
                break;
            }
            case 103:
            {
                title = context.getString(R.string.irancell_pack) + " " + "ماهانه";
                break;
            }
            case 99: {
                title = context.getString(R.string.irancell_pack) + " " + "روزانه";
                break;
            }
            default:
            {
                title = "";
                break;
            }
        }
        return title;
    }

    /**
     * Fixed Latin-script names that do not depend on the device locale.
     */
    public static String getOperatorEnglishName(int operator)
    {
        String operatorName;
        switch (operator)
        {
            case 1:
                operatorName = "MTN";
                break;
            case 2:
                operatorName = "MCI";
                break;
            case 3:
                operatorName = "rightel";
                break;
            default:
                operatorName = "";
                break;
        }
        return operatorName;
    }

    /**
     * Same as getOperatorEnglishName except that code 3 is all upper case; codes 1 and 2 give
     * identical strings in both.
     */
    public static String getOperatorEnglishUpper(int operator)
    {
        String operatorName;
        switch (operator)
        {
            case 1:
                operatorName = "MTN";
                break;
            case 2:
                operatorName = "MCI";
                break;
            case 3:
                operatorName = "RIGHTEL";
                break;
            default:
                operatorName = "";
                break;
        }
        return operatorName;
    }
}
