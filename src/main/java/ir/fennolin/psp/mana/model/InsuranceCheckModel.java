/*
 * Holds one travel insurance form as screens fill it through setters, then serves as the request
 * body. Trip, commitment and package fields have setters but no getters, so code can read back
 * only the personal fields. The picked country, duration and commitment come back through the
 * transient preload objects instead. Nothing here links an id to its preload object, so callers
 * must keep both in step.
 */
package ir.fennolin.psp.mana.model;

/**
 * The travel insurance form, posted as the body of the enquiry and of the add request. The
 * snake_case field names are the request keys.
 */
public class InsuranceCheckModel {

    /**
     * A plain int, so it reads 0 until set, and 0 cannot be told apart from an unset choice; the
     * same holds for duration_id and the package id.
     */
    private int country_id;

    private int duration_id;

    /**
     * The commitment amount is a String paired with commitment_currency_code; this class neither
     * checks nor parses either one.
     */
    private String commitment_value;

    private String commitment_currency_code;

    /**
     * Kept exactly as given; this class enforces no date format.
     */
    private String birthday;

    private String first_name;

    private String last_name;

    private String national_code;

    private String phone;

    private String cellphone;

    private String email;

    private String address;

    /**
     * The image is carried as a String field like the rest of the form, with no length limit
     * applied here.
     */
    private String base64_encoded_image;

    private int manapay_insurance_package_id;

    /**
     * The chosen spinner items, kept only to restore the form. transient keeps them out of the
     * request body.
     */
    private transient CountryModel countryPreload;

    /**
     * Like countryPreload, this is set apart from its id field; changing one does not change the
     * other.
     */
    private transient DurationModel durationPreload;

    private transient CommitmentModel commitmentPreload;

    public void setCountry_id(int country_id) {
        this.country_id = country_id;
    }

    public void setDuration_id(int duration_id) {
        this.duration_id = duration_id;
    }

    public void setCommitment_value(String commitment_value) {
        this.commitment_value = commitment_value;
    }

    public void setCommitment_currency_code(String commitment_currency_code) {
        this.commitment_currency_code = commitment_currency_code;
    }

    public String getBirthday() {
        return birthday;
    }

    public void setBirthday(String birthday) {
        this.birthday = birthday;
    }

    public String getFirst_name() {
        return first_name;
    }

    public void setFirst_name(String first_name) {
        this.first_name = first_name;
    }

    public String getLast_name() {
        return last_name;
    }

    public void setLast_name(String last_name) {
        this.last_name = last_name;
    }

    public String getNational_code() {
        return national_code;
    }

    public void setNational_code(String national_code) {
        this.national_code = national_code;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getCellphone() {
        return cellphone;
    }

    public void setCellphone(String cellphone) {
        this.cellphone = cellphone;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getBase64_encoded_image() {
        return base64_encoded_image;
    }

    public void setBase64_encoded_image(String base64_encoded_image) {
        this.base64_encoded_image = base64_encoded_image;
    }

    public void setManapay_insurance_package_id(int manapay_insurance_package_id) {
        this.manapay_insurance_package_id = manapay_insurance_package_id;
    }

    public CountryModel getCountryPreload() {
        return countryPreload;
    }

    /**
     * Replaces only the stored object; country_id keeps its old value until setCountry_id is
     * called too.
     */
    public void setCountryPreload(CountryModel countryPreload) {
        this.countryPreload = countryPreload;
    }

    public DurationModel getDurationPreload() {
        return durationPreload;
    }

    public void setDurationPreload(DurationModel durationPreload) {
        this.durationPreload = durationPreload;
    }

    public CommitmentModel getCommitmentPreload() {
        return commitmentPreload;
    }

    public void setCommitmentPreload(CommitmentModel commitmentPreload) {
        this.commitmentPreload = commitmentPreload;
    }
}
