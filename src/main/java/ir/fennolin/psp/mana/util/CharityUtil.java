/*
 * Supplies fixed code lists, and a background drawable chosen by list position.
 */
package ir.fennolin.psp.mana.util;

import ir.fennolin.psp.mana.R;

public class CharityUtil
{
    public static int[] getSensationalChargeCodes()
    {
        // Returns a new array on each call, so a caller that changes it cannot affect later
        // callers. 96 and 97 are the codes ChargeUtil gives their own titles.
        return new int[]{92, 93, 94, 95, 96, 97, 98};
    }

    public static int[] getIrancellPackCodes()
    {
        // 99, 102 and 103 are the package types ChargeUtil turns into titles; 100 and 101 get no
        // title there.
        return new int[]{99, 100, 101, 102, 103};
    }

    /**
     * Indexes 0 to 6 pick one of seven backgrounds. Any other index, negative or above 6, gets the
     * first background; index 7 does not cycle round to the second.
     */
    public static Integer getCharityBackground(int index)
    {
        Integer background;
        switch (index)
        {
            case 0:
                background = R.drawable.item_background_charity_1;
                break;
            case 1:
                background = R.drawable.item_background_charity_2;
                break;
            case 2:
                background = R.drawable.item_background_charity_3;
                break;
            case 3:
                background = R.drawable.item_background_charity_4;
                break;
            case 4:
                background = R.drawable.item_background_charity_5;
                break;
            case 5:
                background = R.drawable.item_background_charity_6;
                break;
            case 6:
                background = R.drawable.item_background_charity_7;
                break;
            default:
                background = R.drawable.item_background_charity_1;
                break;
        }
        return background;
    }
}
