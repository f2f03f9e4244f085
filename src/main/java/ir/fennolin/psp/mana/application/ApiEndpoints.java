/*
 * Builds the absolute URL of every backend endpoint once, when the class is first loaded. Each
 * static field passes its relative path to buildUrl, which picks a base address from the stored
 * demo-environment preference and lets the "mana.api.url" system property override that base.
 * Because the fields are static finals, changing the preference through setDemoEnvironment does
 * not alter URLs already built in the running process. Loading the class reads preferences through
 * PrjApplication.getAppContext(), so no field should be touched before PrjApplication.onCreate has
 * stored the context.
 */
package ir.fennolin.psp.mana.application;

import ir.fennolin.psp.mana.util.PrefsHelper;

public class ApiEndpoints {

    /**
     * Fields are initialised in declaration order during class loading, and each one calls
     * buildUrl, so every field reads the demo preference separately at that moment.
     */
    public static final String validateUserPath = buildUrl("api/v0/user/validate");
    public static final String sendSmsPath = buildUrl("api/v0/user/sendsms");
    public static final String invitePath = buildUrl("api/v0/invitation/invite");
    /**
     * Holds a %s placeholder, so this value is a format template rather than a ready URL, and it
     * has to be formatted before use.
     */
    public static final String updateStatusPath = buildUrl("api/v0/update/status/ANDROID/%s");
    public static final String errorLogPath = buildUrl("api/v0/log/error");
    public static final String firebaseUserIdPath = buildUrl("api/v0/user/firebase/userid");
    public static final String userExistencePath = buildUrl("api/v0/user/existence");
    public static final String userProfileDataPath = buildUrl("api/v0/user/profile/data");
    public static final String cheatCodeUsePath = buildUrl("api/v0/cheatcode/use");
    public static final String userRegisterPath = buildUrl("api/v3/user/register");
    /**
     * Takes two %s placeholders, filled in the order they appear; the bill-transactions template
     * below has the same shape.
     */
    public static final String chargeTransactionsPath = buildUrl("api/v0/charge/transactions/%s/%s");
    public static final String billTransactionsPath = buildUrl("api/v0/bill/transactions/%s/%s");
    public static final String helpItemsPath = buildUrl("api/v3/help/items");
    public static final String levelListPath = buildUrl("api/v3/level/list");
    public static final String userProfilePath = buildUrl("api/v3/user/profile");
    public static final String publicImagePath = buildUrl("api/v3/public/image/%s");
    public static final String slotMachineDrawPath = buildUrl("api/v0/slot-machine/draw/%s");
    public static final String myRewardListPath = buildUrl("api/v4/my/reward/list");
    public static final String rewardClaimChargePath = buildUrl("api/v4/reward/claim-charge");
    public static final String payChargePath = buildUrl("api/v4/pay/charge");
    public static final String payBillPath = buildUrl("api/v4/pay/bill");
    public static final String userProfileV4Path = buildUrl("api/v4/user/profile");
    /**
     * Has no "api/vN" prefix, so it resolves directly under the base address.
     */
    public static final String helpIndexPath = buildUrl("help/index");
    public static final String cheatCodeRewardListPath = buildUrl("api/v3/cheat-code/reward/list");
    public static final String userTokenPath = buildUrl("api/v3/user/token");
    public static final String provinceListPath = buildUrl("api/v3/public/province/list");
    public static final String bankListPath = buildUrl("api/v3/public/bank/list");
    public static final String bankCardTransferPath = buildUrl("api/v3/bank/card/transfer");
    public static final String checkAndroidPath = buildUrl("api/v3/public/check/android");
    public static final String quickTransactionPath = buildUrl("api/v3/user/quick-transaction");
    public static final String bankCardEnquiryPath = buildUrl("api/v3/bank/card/enquiry");
    /**
     * Uses version v7 and two %s placeholders, unlike the v0 to v5 paths around it.
     */
    public static final String allActivityPath = buildUrl("api/v7/my/all/activity/%s/%s");
    public static final String detectTerminalPath = buildUrl("api/v3/public/detect-terminal");
    public static final String enquireBillPath = buildUrl("api/v3/enquire/bill");
    public static final String myCardPath = buildUrl("api/v3/my/card");
    public static final String myCardDetailPath = buildUrl("api/v3/my/card/%s");
    public static final String validateVoucherPath = buildUrl("api/v4/pay/validate-voucher");
    public static final String invitationMsgPath = buildUrl("api/v3/my/invitation-msg");
    public static final String notificationListPath = buildUrl("api/v4/my/notification-list");
    public static final String productListPath = buildUrl("api/v3/product/list");
    public static final String boltonPath = buildUrl("api/v3/pay/bolton");
    public static final String charityListPath = buildUrl("api/v4/charity/list");
    public static final String charityDonatePath = buildUrl("api/v5/charity/donate");
    public static final String favoriteContactsPath = buildUrl("api/v3/my/favorite-contacts");
    public static final String myBillPath = buildUrl("api/v3/my/bill");
    public static final String winnersListPath = buildUrl("api/v3/winners/list");
    public static final String operatorPath = buildUrl("api/v3/public/operator");
    public static final String prefixListPath = buildUrl("api/v4/public/prefix/list");
    /**
     * Holds the same template as myCardDetailPath, so both fields resolve to identical strings.
     */
    public static final String myCardPathFormatted = buildUrl("api/v3/my/card/%s");
    public static final String bankCardBalancePath = buildUrl("api/v3/bank/card/balance");
    public static final String pinToTopPath = buildUrl("api/v5/my/pintotop");
    public static final String pinnedTransactionPath = buildUrl("api/v3/my/pinned-transaction");
    public static final String insuranceCountryListPath = buildUrl("api/v3/insurance/country/list");
    public static final String travelDurationPath = buildUrl("api/v3/insurance/travel/duration");
    public static final String travelCommitmentPath = buildUrl("api/v3/insurance/travel/commitment");
    public static final String travelEnquiryPath = buildUrl("api/v3/insurance/travel/enquiry");
    public static final String travelAddPath = buildUrl("api/v3/insurance/travel/add");
    public static final String payInsurancePath = buildUrl("api/v3/pay/insurance");
    public static final String myMessagesPath = buildUrl("api/v3/my/messages");
    public static final String deviceRootedPath = buildUrl("api/v3/public/device/android-rooted");
    public static final String featuresStatusPath = buildUrl("api/v3/public/features/status");
    public static final String antiVirusLicenseListPath = buildUrl("api/v3/anti-virus/license/list");
    public static final String payAntiVirusPath = buildUrl("api/v4/pay/anti-virus");


    /**
     * Joins the base and the path with no separator, so the base must end in "/". Both built-in
     * bases do, but an override property without a trailing slash would be glued straight onto the
     * path. For example, with the demo preference true and no property set, "api/v3/level/list" is
     * appended to the demo base.
     */
    private static String buildUrl(String path) {
        String url = "https://api.example/";
        // Falls back to the production base unless the stored preference asks for the demo one.
        if (isDemoEnvironment()) {
            url = "https://demo.api.example/";
        }
        // The setting "mana.api.url" (e.g. "http://127.0.0.1:8080/") replaces the base address.
        return System.getProperty("mana.api.url", url) + path;
    }

    /**
     * Returns false when the "useDemoEnvironment" key has never been written.
     */
    public static boolean isDemoEnvironment() {
        return PrefsHelper.getBooleanOrDefault(PrjApplication.getAppContext(), "useDemoEnvironment", false);
    }

    /**
     * Writes the flag, then reads it back, so the return value reflects what the preference store
     * now holds. URL fields built earlier keep their old base.
     */
    public static boolean setDemoEnvironment(boolean isDemoEnvironment) {
        PrefsHelper.putBoolean(PrjApplication.getAppContext(), "useDemoEnvironment", isDemoEnvironment);
        return isDemoEnvironment();
    }
}
