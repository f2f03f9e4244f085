/*
 * Defines integer ids for the app's screens and selectable items, grouped into numeric bands by
 * section, plus a lookup table that maps each id back to its constant's name as a string. The
 * constants and the map are static and independent. Nothing links an entry to its constant except
 * that both are typed by hand, so the two lists must be edited together. Lookups on the map turn
 * an id back into its name. An id with no entry, such as 29, yields null from get.
 */
package ir.fennolin.psp.mana.data;

import java.util.HashMap;

/**
 * Every member is static, so the class is used without creating an instance. Its ids are all
 * distinct and run from 1 to 118, with unused gaps between the section bands.
 */
public class ViewData {
    //----------------------------------------------------------------------------------------------
    // DASHBOARD VIEWS (FRAGMENT/ACTIVITIES)
    //----------------------------------------------------------------------------------------------
    public static final int ITEM_BILL = 1;
    /**
     * Ids 1–33 form the dashboard band. 29 is skipped, so the values are not contiguous, and code
     * that loops over the range cannot expect every number to be defined.
     */
    public static final int ITEM_CHARGE_TYPE_CARD = 2;
    public static final int ITEM_CHARGE_TYPE_DIRECT = 3;

    public static final int ITEM_LOTTERY = 4;

    public static final int ITEM_DASHBOARD = 5;
    public static final int ITEM_DATA_PACKAGE = 6;
    public static final int ITEM_MY_FAST_CHARGE = 7;
    public static final int ITEM_MONEY_TRANSFER = 8;
    public static final int ITEM_CHARITY = 9;


    public static final int ITEM_CHARGE_PHONE_FORM = 10;
    public static final int ITEM_CHARGE_PHONE_SELF = 11;

    /**
     * Operator item ids run 12 to 14. They are a separate numbering from the operator codes in
     * WizardData, which gives the same three names 1 to 3 in a different order: 12 pairs with 2,
     * but 13 pairs with 1. No fixed offset converts one to the other, so conversion needs an
     * explicit mapping.
     */
    public static final int ITEM_CHARGE_OPERATOR_MCI = 12;
    public static final int ITEM_CHARGE_OPERATOR_IRANCELL = 13;
    public static final int ITEM_CHARGE_OPERATOR_RIGHTEL = 14;

    public static final int ITEM_PHONE_BILL_CHECK = 15;
    public static final int ITEM_UTILITY_BILLS = 16;
    public static final int ITEM_PHONE_MIDDLE_PERIOD = 17;
    public static final int ITEM_PHONE_END_PERIOD = 18;

    public static final int ITEM_CHARGE_AMOUNT_ANY = 19;
    /**
     * The amount appears only in the name. The id is just the next number in sequence, so
     * ITEM_CHARGE_AMOUNT_1000 is 20, not 1000, and an amount has to be looked up rather than read
     * from the id.
     */
    public static final int ITEM_CHARGE_AMOUNT_1000 = 20;
    public static final int ITEM_CHARGE_AMOUNT_2000 = 21;
    public static final int ITEM_CHARGE_AMOUNT_5000 = 22;
    public static final int ITEM_CHARGE_AMOUNT_10000 = 23;
    public static final int ITEM_CHARGE_AMOUNT_20000 = 24;
    public static final int ITEM_CHARGE_AMOUNT_50000 = 25;
    public static final int ITEM_CHARGE_AMOUNT_100000 = 26;

    public static final int ITEM_BILL_FORM = 27;
    public static final int ITEM_BILL_SCANNER = 28;


    /**
     * Bank card items resume at 30 after the skipped 29. That leaves 34–39 free before the drawer
     * band.
     */
    public static final int ITEM_BANK_CARD_FORM = 30;
    public static final int ITEM_BANK_CARD_1 = 31;
    public static final int ITEM_BANK_CARD_2 = 32;
    public static final int ITEM_BANK_CARD_3 = 33;


    //----------------------------------------------------------------------------------------------
    // DRAWER VIEWS (FRAGMENT/ACTIVITIES)
    //----------------------------------------------------------------------------------------------
    public static final int ITEM_LEVELS = 40;
    /**
     * Drawer ids fill 40–56. 57–59 are unused, and the next block starts at 60.
     */
    public static final int ITEM_USER_REWARDS = 41;
    public static final int ITEM_CHALLENGES = 42;
    public static final int ITEM_GUIDE_REWARD = 43;
    public static final int ITEM_HELP = 44;
    public static final int ITEM_MACHINE = 45;
    public static final int ITEM_MANACODE = 46;
    public static final int ITEM_CAMPAIGN = 47;
    public static final int ITEM_MANACODE_NUMBER = 48;
    public static final int ITEM_MANACODE_BARCODE = 49;
    public static final int ITEM_PROFILE = 50;
    public static final int ITEM_INVITE_FRIENDS = 51;
    public static final int ITEM_TRANSACTION_HISTORY = 52;
    public static final int ITEM_ABOUT_US = 53;
    public static final int ITEM_CARD_MANAGER = 54;
    public static final int ITEM_SOURCE_CARD_MANAGER = 55;
    public static final int ITEM_DESTINATION_CARD_MANAGER = 56;


    //---------------- AMAZING CHARGE
    public static final int ITEM_TYPICAL_CHARGE = 60;
    /**
     * These charge-variant ids, 60–62, share no values with WizardData's TYPICAL_CHARGE,
     * AMAZING_CHARGE and SENSATIONAL_CHARGE codes (4, 97 and 96), so the two sets cannot be
     * compared directly.
     */
    public static final int ITEM_AMAZING_CHARGE = 61;
    public static final int ITEM_SENSATIONAL_CHARGE = 62;


    //----------------------------------------------------------------------------------------------
    // DATA PACKAGE VIEWS (FRAGMENT/ACTIVITIES)
    //----------------------------------------------------------------------------------------------
    public static final int ITEM_DATA_PHONE_FORM = 70;
    /**
     * Data package items occupy 70–77. The period items are numbered 75 daily, 76 yearly and 77
     * monthly, so numeric order does not follow period length.
     */
    public static final int ITEM_DATA_PHONE_SELF = 71;
    public static final int ITEM_CREDIT = 72;
    public static final int ITEM_POST_PAID = 73;
    public static final int ITEM_RIGHTEL_DATA = 74;
    public static final int ITEM_DAILY = 75;
    public static final int ITEM_YEARLY = 76;
    public static final int ITEM_MONTHLY = 77;


    //----------------------------------------------------------------------------------------------
    // NOTIFICATION VIEWS (FRAGMENT/ACTIVITIES)
    //----------------------------------------------------------------------------------------------
    public static final int ITEM_INBOX = 87;

    //----------------------------------------------------------------------------------------------
    //VIEWS FOR INTERNET PACKAGE FRAGMENT
    //----------------------------------------------------------------------------------------------

    public static final int ITEM_INTERNET_PACKAGE_ITEM = 91;

    //----------------------------------------------------------------------------------------------
    //VIEWS FOR CHARITY MODULE
    //----------------------------------------------------------------------------------------------
    public static final int ITEM_CHARITY_1 = 92;
    /**
     * Charity ids 92–108 form one contiguous block: seven numbered charity items, five further
     * numbered items, then the amount choices, which again carry their amounts only in their
     * names.
     */
    public static final int ITEM_CHARITY_2 = 93;
    public static final int ITEM_CHARITY_3 = 94;
    public static final int ITEM_CHARITY_4 = 95;
    public static final int ITEM_CHARITY_5 = 96;
    public static final int ITEM_CHARITY_6 = 97;
    public static final int ITEM_CHARITY_7 = 98;
    public static final int ITEM_MAHAK_1 = 99;
    public static final int ITEM_MAHAK_2 = 100;
    public static final int ITEM_MAHAK_3 = 101;
    public static final int ITEM_MAHAK_4 = 102;
    public static final int ITEM_MAHAK_5 = 103;
    public static final int ITEM_CHARITY_AMOUNT_ANY = 104;
    public static final int ITEM_CHARITY_AMOUNT_1000 = 105;
    public static final int ITEM_CHARITY_AMOUNT_2000 = 106;
    public static final int ITEM_CHARITY_AMOUNT_5000 = 107;
    public static final int ITEM_CHARITY_AMOUNT_10000 = 108;

    //----------------------------------------------------------------------------------------------
    // Winners List In Chance View (FRAGMENT/ACTIVITIES)
    //----------------------------------------------------------------------------------------------
    public static final int ITEM_WINNERS_LIST = 109;
    /**
     * From 109 up to 118 every id is used, with no gaps.
     */
    public static final int ITEM_ACCOUNT_BALANCE = 110;
    public static final int ITEM_MONEY_TRANSFER_ACTION = 111;
    public static final int ITEM_MONEY_TRANSFER_STEP_ONE = 112;

    //----------------------------------------------------------------------------------------------
    // Insurance
    //----------------------------------------------------------------------------------------------
    //Choose Insurance View Step Zero(FRAGMENT/ACTIVITIES)
    public static final int ITEM_INSURANCE = 113;

    //Fill Insurance Form View Step One(FRAGMENT/ACTIVITIES)
    public static final int ITEM_INSURANCE_STEP_ONE = 114;

    //Choose Insurance View Step Three(FRAGMENT/ACTIVITIES)
    public static final int ITEM_INSURANCE_LIST = 115;

    /**
     * Support and the two anti-virus items, 116–118, close the list, and 118 is the highest id in
     * use. Each of these also needs its own entry in viewDataItemsMap.
     */
    public static final int ITEM_SUPPORT = 116;
    public static final int ITEM_ANTI_VIRUS = 117;
    public static final int ITEM_ANTI_VIRUS_LIST = 118;
    /**
     * The map is filled through an anonymous HashMap subclass whose instance initializer runs the
     * puts once, when ViewData is first initialized. The final modifier fixes only the reference:
     * callers can still add or remove entries, and HashMap is not synchronized for concurrent
     * writers.
     */
    public static final HashMap<Integer, String> viewDataItemsMap = new HashMap<Integer, String>(){
        {
            // Keys are written as literal numbers instead of the constants, so renumbering a
            // constant leaves a stale entry here. Each value is the constant's name; for example,
            // key 20 gives "ITEM_CHARGE_AMOUNT_1000".
            put(1 , "ITEM_BILL");
            put(2 , "ITEM_CHARGE_TYPE_CARD");
            put(3 , "ITEM_CHARGE_TYPE_DIRECT");
            put(4 , "ITEM_LOTTERY");
            put(5 , "ITEM_DASHBOARD");
            put(6 , "ITEM_DATA_PACKAGE");
            put(7 , "ITEM_MY_FAST_CHARGE");
            put(8 , "ITEM_MONEY_TRANSFER");
            put(9 , "ITEM_CHARITY");
            put(10 , "ITEM_CHARGE_PHONE_FORM");
            put(11 , "ITEM_CHARGE_PHONE_SELF");
            put(12 , "ITEM_CHARGE_OPERATOR_MCI");
            put(13 , "ITEM_CHARGE_OPERATOR_IRANCELL");
            put(14,"ITEM_CHARGE_OPERATOR_RIGHTEL");
            put(15,"ITEM_PHONE_BILL_CHECK");
            put(16,"ITEM_UTILITY_BILLS");
            put(17,"ITEM_PHONE_MIDDLE_PERIOD");
            put(18,"ITEM_PHONE_END_PERIOD");
            put(19,"ITEM_CHARGE_AMOUNT_ANY");
            put(20,"ITEM_CHARGE_AMOUNT_1000");
            put(21,"ITEM_CHARGE_AMOUNT_2000");
            put(22,"ITEM_CHARGE_AMOUNT_5000");
            put(23,"ITEM_CHARGE_AMOUNT_10000");
            put(24,"ITEM_CHARGE_AMOUNT_20000");
            put(25,"ITEM_CHARGE_AMOUNT_50000");
            put(26,"ITEM_CHARGE_AMOUNT_100000");
            put(27,"ITEM_BILL_FORM");
            put(28,"ITEM_BILL_SCANNER");
            // There is no entry for 29, matching the unused gap, so get(29) returns null.
            put(30,"ITEM_BANK_CARD_FORM");
            put(31,"ITEM_BANK_CARD_1");
            put(32,"ITEM_BANK_CARD_2");
            put(33,"ITEM_BANK_CARD_3");
            put(40,"ITEM_LEVELS");
            put(41,"ITEM_USER_REWARDS");
            put(42,"ITEM_CHALLENGES");
            put(43,"ITEM_GUIDE_REWARD");
            put(44,"ITEM_HELP");
            put(45,"ITEM_MACHINE");
            put(46,"ITEM_MANACODE");
            put(47,"ITEM_CAMPAIGN");
            put(48,"ITEM_MANACODE_NUMBER");
            put(49,"ITEM_MANACODE_BARCODE");
            put(50,"ITEM_PROFILE");
            put(51,"ITEM_INVITE_FRIENDS");
            put(52,"ITEM_TRANSACTION_HISTORY");
            put(53,"ITEM_ABOUT_US");
            put(54,"ITEM_CARD_MANAGER");
            put(55,"ITEM_SOURCE_CARD_MANAGER");
            put(56,"ITEM_DESTINATION_CARD_MANAGER");
            // The gap 57–59 before this entry, and later 63–69, 78–86 and 88–90, have no entries
            // either, so lookups for them also return null.
            put(60,"ITEM_TYPICAL_CHARGE");
            put(61,"ITEM_AMAZING_CHARGE");
            put(62,"ITEM_SENSATIONAL_CHARGE");
            put(70,"ITEM_DATA_PHONE_FORM");
            put(71,"ITEM_DATA_PHONE_SELF");
            put(72,"ITEM_CREDIT");
            put(73,"ITEM_POST_PAID");
            put(74,"ITEM_RIGHTEL_DATA");
            put(75,"ITEM_DAILY");
            put(76,"ITEM_YEARLY");
            put(77,"ITEM_MONTHLY");
            put(87,"ITEM_INBOX");
            put(91,"ITEM_INTERNET_PACKAGE_ITEM");
            put(92,"ITEM_CHARITY_1");
            put(93,"ITEM_CHARITY_2");
            put(94,"ITEM_CHARITY_3");
            put(95,"ITEM_CHARITY_4");
            put(96,"ITEM_CHARITY_5");
            put(97,"ITEM_CHARITY_6");
            put(98,"ITEM_CHARITY_7");
            put(99,"ITEM_MAHAK_1");
            put(100,"ITEM_MAHAK_2");
            put(101,"ITEM_MAHAK_3");
            put(102,"ITEM_MAHAK_4");
            put(103,"ITEM_MAHAK_5");
            put(104,"ITEM_CHARITY_AMOUNT_ANY");
            put(105,"ITEM_CHARITY_AMOUNT_1000");
            put(106,"ITEM_CHARITY_AMOUNT_2000");
            put(107,"ITEM_CHARITY_AMOUNT_5000");
            put(108,"ITEM_CHARITY_AMOUNT_10000");
            put(109,"ITEM_WINNERS_LIST");
            put(110,"ITEM_ACCOUNT_BALANCE");
            put(111,"ITEM_MONEY_TRANSFER_ACTION");
            put(112,"ITEM_MONEY_TRANSFER_STEP_ONE");
            put(113,"ITEM_INSURANCE");
            put(114,"ITEM_INSURANCE_STEP_ONE");
            put(115,"ITEM_INSURANCE_LIST");
            put(116,"ITEM_SUPPORT");
            put(117,"ITEM_ANTI_VIRUS");
            // The last entry matches the highest constant. The map holds exactly one entry per
            // constant, 89 in all, with each key equal to that constant's value.
            put(118,"ITEM_ANTI_VIRUS_LIST");

        }
    };
}
