/*
 * Maps an icon type name to its drawable resource id; an unknown type returns 0, and a null name
 * throws NullPointerException from the string switch.
 */
package ir.fennolin.psp.mana.util;

import ir.fennolin.psp.mana.R;

public class UserIconMapper {
    public static Integer getIconResource(String iconType) {
        int iconResource = 0;
        switch (iconType) {
            case "CHARGE":
                iconResource = R.drawable.ic_user_charge;
                break;
            case "PRODUCT":
                iconResource = R.drawable.ic_user_product;
                break;
            case "SCORE":
                iconResource = R.drawable.ic_user_score;
                break;
        }
        return iconResource;
    }
}
