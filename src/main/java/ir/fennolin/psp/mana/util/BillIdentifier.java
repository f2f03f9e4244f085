/*
 * Validates and classifies bill and payment identifiers held as digit strings. Set both ids first.
 * isBillIdValid checks the bill id's own mod-11 check digit. isPaymentIdValid needs two check
 * digits: the payment id's inner one, and one over the bill and payment ids joined together, so it
 * depends on billId too. The static helpers read the type digit (the second-to-last character of a
 * bill id) to pick a label, description or icon, and the rounding helpers trim a payment id.
 */
package ir.fennolin.psp.mana.util;

import ir.fennolin.psp.mana.R;

public class BillIdentifier
{
    private String billId;
    private String paymentId;

    public void setBillId(String billId)
    {
        this.billId = billId;
    }

    public void setPaymentId(String paymentId)
    {
        this.paymentId = paymentId;
    }

    /**
     * Weighted mod-11 check. The last character is the check digit; the others are weighted 2, 3,
     * 4, 5, 6, 7 from right to left, then the cycle repeats. A remainder of 0 or 1 expects a check
     * digit of 0, otherwise 11 minus the remainder. Example "1236": 3*2 + 2*3 + 1*4 = 16, 16 % 11
     * = 5, 11 - 5 = 6, which matches the last digit. Characters are not tested as digits here.
     */
    private boolean hasValidCheckDigit(String input)
    {
        if (input.length() < 2)
        {
            return false;
        }

        char[] digits = input.toCharArray();
        int checkDigit = digits[digits.length - 1] - '0';

        int i, total = 0;
        for (i = digits.length - 2; i >= 0; i--)
        {
            total += (digits[i] - '0') * (2 + (digits.length - 2 - i) % 6);
        }
        int remainder = total % 11;
        if (remainder < 2)
        {
            remainder = 0;
        }
        else
        {
            remainder = 11 - remainder;
        }
        return remainder == checkDigit;
    }

    public boolean isBillIdValid()
    {
        try
        {
            // Rejects null, single-character and all-zero ids. Long.valueOf also throws for
            // non-numeric text or values beyond the long range, and the catch turns that into
            // false.
            if ((billId == null) || (billId.length() <= 1) || (Long.valueOf(billId) == 0L))
            {
                return false;
            }
            return hasValidCheckDigit(billId);
        }
        catch (Exception e)
        {
            return false;
        }
    }

    public boolean isPaymentIdValid()
    {
        try
        {
            if ((paymentId == null) || (paymentId.length() <= 1) || (Long.valueOf(paymentId) == 0L))
            {
                return false;
            }
        }
        catch (NumberFormatException e)
        {
            return false;
        }

        // The payment id minus its last digit must carry its own check digit. A two-digit payment
        // id therefore always fails here, because one remaining character is too short.
        if (!hasValidCheckDigit(paymentId.substring(0, paymentId.length() - 1)))
        {
            return false;
        }

        try
        {
            // The final digit checks the bill and payment ids joined together.
            // Long.valueOf(...).toString() drops leading zeros first: bill "0123" and payment
            // "045" join as "12345". A null or non-numeric billId throws, and the result is false.
            return hasValidCheckDigit(Long.valueOf(billId).toString() + Long.valueOf(paymentId).toString());
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return false;
    }

    public static String getBillTypeName(String billId)
    {
        // Picks a label by type digit. -1 (id null or shorter than two characters) gives an empty
        // string, 6 and 7 share a label, and 8 or a non-digit character falls to the default
        // label. The default case's position in the switch does not affect matching.
        switch (getTypeDigit(billId))
        {
            case 0: return "سایر سازمان ها";
            default: return "سایر";
            case -1: return "";
            case 1: return "آب";
            case 2: return "برق";
            case 3: return "گاز";
            case 4: return "تلفن";
            case 5: return "همراه اول";
            case 6: return "شهرداری";
            case 7: return "شهرداری";
            case 9: return "راهنمایی رانندگی";
        }
    }

    private static int getTypeDigit(String billId)
    {
        if ((billId == null) || (billId.length() < 2))
        {
            return -1;
        }
        char[] digits = billId.toCharArray();
        // The type digit is the second-to-last character. A non-digit there yields a value outside
        // 0..9 (for example 'a' gives 49), which callers handle as the default case.
        return digits[digits.length - 2] - '0';
    }

    /**
     * Returns null for a null or too-short bill id. Type 5 reuses the type 4 icon, and 0, 7, 8 and
     * every other value get the default icon.
     */
    public Integer getBillIcon()
    {
        Integer drawableId;
        if ((billId != null) && (billId.length() >= 2))
        {
            switch (getTypeDigit(billId))
            {
                case 1:
                {
                    drawableId = R.drawable.ic_bill1;
                    break;
                }
                case 2:
                {
                    drawableId = R.drawable.ic_bill2;
                    break;
                }
                case 3:
                {
                    drawableId = R.drawable.ic_bill3;
                    break;
                }
                case 4:
                {
                    drawableId = R.drawable.ic_bill4;
                    break;
                }
                case 5:
                {
                    drawableId = R.drawable.ic_bill4;
                    break;
                }
                case 6:
                {
                    drawableId = R.drawable.ic_bill6;
                    break;
                }
                case 9:
                {
                    drawableId = R.drawable.ic_bill9;
                    break;
                }
                case 0:
                default:
                {
                    drawableId = R.drawable.ic_default;
                    break;
                }
            }
        }
        else
        {
            drawableId = null;
        }
        return drawableId;
    }

    /**
     * Same mapping as getBillIcon, except that a null or too-short id yields 0 instead of null.
     */
    public static Integer getBillIconFor(String billId)
    {
        Integer drawableId;
        if ((billId != null) && (billId.length() >= 2))
        {
            switch (getTypeDigit(billId))
            {
                case 1:
                {
                    drawableId = R.drawable.ic_bill1;
                    break;
                }
                case 2:
                {
                    drawableId = R.drawable.ic_bill2;
                    break;
                }
                case 3:
                {
                    drawableId = R.drawable.ic_bill3;
                    break;
                }
                case 4:
                {
                    drawableId = R.drawable.ic_bill4;
                    break;
                }
                case 5:
                {
                    drawableId = R.drawable.ic_bill4;
                    break;
                }
                case 6:
                {
                    drawableId = R.drawable.ic_bill6;
                    break;
                }
                case 9:
                {
                    drawableId = R.drawable.ic_bill9;
                    break;
                }
                case 0:
                default:
                {
                    drawableId = R.drawable.ic_default;
                    break;
                }
            }
        }
        else
        {
            drawableId = 0;
        }
        return drawableId;
    }

    /**
     * Drops the last five characters and appends "000": "1234567890" gives 12345000, and an id of
     * exactly five characters gives 0. A non-digit character makes Long.valueOf throw
     * NumberFormatException to the caller.
     */
    public Long getRoundedPaymentId()
    {
        if ((paymentId == null) || (paymentId.length() < 5))
        {
            return 0L;
        }
        return Long.valueOf(paymentId.substring(0, paymentId.length() - 5) + "000");
    }

    /**
     * Static form of getRoundedPaymentId, with the same trimming and the same results.
     */
    public static Long roundToThousands(String paymentId)
    {
        if ((paymentId == null) || (paymentId.length() < 5))
        {
            return 0L;
        }
        return Long.valueOf(paymentId.substring(0, paymentId.length() - 5) + "000");
    }

    public static String getBillTypeDescription(String billId)
    {
        switch (getTypeDigit(billId))
        {
            case -1:
            {
                return "";
            }
            case 0:
            {
                return "سایر سازمان ها";
            }
            default:
            {
                return "سایر";
            }
            case 1:
            {
                return "قبض دوره\u200cای آب";
            }
            case 2:
            {
                return "قبض دوره\u200cای برق";
            }
            case 3:
            {
                return "قبض دوره\u200cای گاز";
            }
            case 4:
            {
                return "قبض دوره\u200cای تلفن";
            }
            case 5:
            {
                return "قبض دوره\u200cای همراه اول";
            }
            case 6:
            {
                return "قبض شهرداری";
            }
            case 7:
            {
                return "قبض شهرداری";
            }
            case 9:
            {
                return "جریمه راهنمایی رانندگی";
            }
        }
    }
}
