/*
 * Groups ten feature entries, one ActiveFeatureDetailModel per feature from top_up to antivirus,
 * each with a plain getter and setter; an entry stays null when it was never set. An instance is
 * the features field of ActiveFeatureModel, the type that UserService.getActiveFeatures requests.
 */
package ir.fennolin.psp.mana.model;

public class ActiveFeatureListModel {
    /**
     * The accessors keep the underscore field names exactly as written, for example getTop_up and
     * setTop_up.
     */
    private ActiveFeatureDetailModel top_up;

    private ActiveFeatureDetailModel pin_charge;

    private ActiveFeatureDetailModel bolt_on;

    private ActiveFeatureDetailModel quick_transaction;

    private ActiveFeatureDetailModel card_balance;

    private ActiveFeatureDetailModel card_transfer;

    private ActiveFeatureDetailModel bill;

    private ActiveFeatureDetailModel charity;

    private ActiveFeatureDetailModel insurance;

    /**
     * Adding a feature takes a field here plus its own getter and setter, following the same
     * pattern as the other nine.
     */
    private ActiveFeatureDetailModel antivirus;

    public ActiveFeatureDetailModel getTop_up() {
        return top_up;
    }

    public void setTop_up(ActiveFeatureDetailModel top_up) {
        this.top_up = top_up;
    }

    public ActiveFeatureDetailModel getPin_charge() {
        return pin_charge;
    }

    public void setPin_charge(ActiveFeatureDetailModel pin_charge) {
        this.pin_charge = pin_charge;
    }

    public ActiveFeatureDetailModel getBolt_on() {
        return bolt_on;
    }

    public void setBolt_on(ActiveFeatureDetailModel bolt_on) {
        this.bolt_on = bolt_on;
    }

    public ActiveFeatureDetailModel getQuick_transaction() {
        return quick_transaction;
    }

    public void setQuick_transaction(ActiveFeatureDetailModel quick_transaction) {
        this.quick_transaction = quick_transaction;
    }

    public ActiveFeatureDetailModel getCard_balance() {
        return card_balance;
    }

    public void setCard_balance(ActiveFeatureDetailModel card_balance) {
        this.card_balance = card_balance;
    }

    public ActiveFeatureDetailModel getCard_transfer() {
        return card_transfer;
    }

    public void setCard_transfer(ActiveFeatureDetailModel card_transfer) {
        this.card_transfer = card_transfer;
    }

    public ActiveFeatureDetailModel getBill() {
        return bill;
    }

    public void setBill(ActiveFeatureDetailModel bill) {
        this.bill = bill;
    }

    public ActiveFeatureDetailModel getCharity() {
        return charity;
    }

    public void setCharity(ActiveFeatureDetailModel charity) {
        this.charity = charity;
    }

    public ActiveFeatureDetailModel getInsurance() {
        return insurance;
    }

    public void setInsurance(ActiveFeatureDetailModel insurance) {
        this.insurance = insurance;
    }

    public ActiveFeatureDetailModel getAntivirus() {
        return antivirus;
    }

    public void setAntivirus(ActiveFeatureDetailModel antivirus) {
        this.antivirus = antivirus;
    }
}
