/*
 * Defines numeric codes for operations, charge variants and operators, and a few string category
 * values. It also holds a mutable set of public fields for the inputs and server responses of an
 * operation. Nothing here validates those fields: any code may set them directly. resetData
 * returns a subset of them to zero or null.
 */
package ir.fennolin.psp.mana.data;

import ir.fennolin.psp.mana.model.ActiveFeatureModel;
import ir.fennolin.psp.mana.model.AntiVirusDetailModel;
import ir.fennolin.psp.mana.model.AntiVirusResponse;
import ir.fennolin.psp.mana.model.BillResponse;
import ir.fennolin.psp.mana.model.CardToCardResponse;
import ir.fennolin.psp.mana.model.CharityModel;
import ir.fennolin.psp.mana.model.CharityResponse;
import ir.fennolin.psp.mana.model.CommitmentListModel;
import ir.fennolin.psp.mana.model.Contacts;
import ir.fennolin.psp.mana.model.EVoucherResponse;
import ir.fennolin.psp.mana.model.GetBalanceResponse;
import ir.fennolin.psp.mana.model.HistoryTransactionResponse;
import ir.fennolin.psp.mana.model.InsuranceAddResponse;
import ir.fennolin.psp.mana.model.InsuranceCheckModel;
import ir.fennolin.psp.mana.model.InsuranceCountryList;
import ir.fennolin.psp.mana.model.InsuranceListModel;
import ir.fennolin.psp.mana.model.InsuranceModel;
import ir.fennolin.psp.mana.model.InsuranceResponse;
import ir.fennolin.psp.mana.model.InternetDataModel;
import ir.fennolin.psp.mana.model.SupportedBanksList;
import ir.fennolin.psp.mana.model.TripDurationListModel;

import java.util.ArrayList;

/**
 * The non-static fields belong to each instance, so separate WizardData objects hold separate
 * state while the constants are shared.
 */
public class WizardData {
    /**
     * These int codes are a separate numbering from ViewData's ids. For example, 40 here is
     * CHARGE_TYPE_CARD, but in ViewData it is ITEM_LEVELS, so a value from one class cannot stand
     * in for the other.
     */
    public static final int CHARGE_TYPE_CARD = 40;
    public static final int TYPICAL_CHARGE = 4;
    public static final int SENSATIONAL_CHARGE = 96;
    public static final int AMAZING_CHARGE = 97;
    public static final int CHARGE_TYPE_DIRECT = 30;
    public static final int DATA_PACKAGE_OPERATION = 70;
    public static final int LOTTERY_OPERATION = 50;
    public static final int BILL_OPERATION = 20;
    public static final int CHARGE_OPERATION = 10;
    public static final int DASHBOARD_OPERATION = 60;
    public static final int MY_FAST_CHARGE = 80;
    public static final int MONEY_TRANSFER = 90;
    /**
     * All int codes in this class are distinct, from the operator codes 1–3 up to ANTIVIRUS at
     * 130, so each value has exactly one meaning here.
     */
    public static final int DAILY_DATA_PACKAGE = 99;
    public static final int WEEKLY_DATA_PACKAGE = 102;
    public static final int MONTHLY_DATA_PACKAGE = 103;
    public static final int GET_BALANCE = 110;


    public static final int CHARGE_OPERATOR_IRANCELL = 1;
    public static final int CHARGE_OPERATOR_MCI = 2;
    public static final int CHARGE_OPERATOR_RIGHTEL = 3;

    public static final int CHARITY_OPERATION = 100;
    /**
     * These constants hold literal strings rather than numbers. CREDIT is "pre-paid", not the word
     * in its name, so comparisons must use the constant's value rather than its name.
     */
    public static final String CREDIT = "pre-paid";
    public static final String POST_PAID = "post-paid";
    public static final String RIGHTEL_DATA = "data";

    public static final String IRANCELL = "MTN";
    public static final String RIGHTEL = "RIGHTEL";
    public static final String MCI = "MCI";
    public static final String DATA_ALL_TYPE = "all";
    public static final int INSURANCE = 120;
    public static final int ANTIVIRUS = 130;


    /**
     * On construction, primitive fields start at 0 and object fields at null, so any field no step
     * has set reads as 0 or null.
     */
    public int currentOperation;
    public int chargeOperator;
    public int chargeType;
    public int chargeAmount;
    public int directChargeType;
    public int dataDuration;
    public long selectedLevelId;
    public String chargePhoneNumber;
    public String chargeContactName;
    public String billNumber;
    public String billCompany;
    public String billAmount;
    public String bankCardPan;
    public String cardHolder;
    public String billPaymentNumber;
    public String billForPhoneNumber;
    public InsuranceCheckModel insuranceCheckModel;
    public int billCompanyLogoId;
    public String cardToCardAmount;
    public String cardEnqueryReferenceNumber;
    public String destinationCardNumber;
    public int destinationCardId;
    public int sourceCardId;
    public String transferDescription;
    public String dataCategory;
    public boolean isExpirationDateSaved;
    public CardToCardResponse cardToCardResponse;
    public GetBalanceResponse balanceResponse;
    public BillResponse billResponse;
    public EVoucherResponse evoucherResponse;
    public InsuranceAddResponse insuranceAddResponse;
    public CharityResponse charityResponse;
    public AntiVirusResponse antiVirusResponse;
    public AntiVirusDetailModel antiVirusDetailModel;
    public ArrayList<AntiVirusDetailModel> antiVirusList;

    public ArrayList<Contacts> favoriteContactList;
    public InsuranceModel insuranceModel;
    public CharityModel charity;

    public ArrayList<String> billIdList;
    public InsuranceCountryList insuranceCountryList;
    public HistoryTransactionResponse quickTransactionDetail;

    public InsuranceListModel insuranceListModel;

    public SupportedBanksList supportedBanksList;

    public TripDurationListModel insuranceTripDurationList;

    public ArrayList<CharityModel> charityList;

    public int charityAmount;

    public InsuranceResponse insuranceResponse;
    public CommitmentListModel insuranceCommitmentList;

    public ArrayList<InternetDataModel> dataPackageList;

    public ActiveFeatureModel activeFeatureModel;

    public InternetDataModel internetDataModel;

    /**
     * Clears the operation, charge, bill, card-number, level, e-voucher and insurance-check
     * fields. directChargeType, dataDuration, cardHolder, the card-to-card, transfer, balance,
     * charity, data-package, anti-virus and other insurance fields, and all the lists keep their
     * values. State of those kinds from an earlier operation can therefore still be read after a
     * reset.
     */
    public void resetData() {
        // currentOperation returns to 0, which matches none of the operation codes above, so a
        // check against any of them fails until a new one is set.
        currentOperation = 0;
        chargeType = 0;
        chargeOperator = 0;
        chargeAmount = 0;
        chargePhoneNumber = null;
        chargeContactName = null;
        billNumber = null;
        billPaymentNumber = null;
        billCompany = null;
        billAmount = null;
        bankCardPan = null;
        billCompanyLogoId = 0;
        evoucherResponse = null;
        billResponse = null;
        selectedLevelId = 0;
        billForPhoneNumber = null;
        insuranceCheckModel = null;
    }
}
