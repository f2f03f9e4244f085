/*
 * Holds the server's per-field messages after an insurance request fails, and each getter returns
 * the message for the key of the same name or null. Every field is a String, even where the
 * request value is an int, because it carries message text. The class has getters only.
 */
package ir.fennolin.psp.mana.model;

/**
 * Field messages of a rejected insurance enquiry or add request, one per request key. A field the
 * server did not complain about stays null.
 */
public class InsuranceErrorModel {

    private String country_id;

    private String duration_id;

    /**
     * No field exists for commitment_currency_code, so a message under that key is not kept;
     * commitment_value is the only commitment message available.
     */
    private String commitment_value;

    private String birthday;

    private String first_name;

    private String last_name;

    private String national_code;

    private String phone;

    private String cellphone;

    private String email;

    private String address;

    private String base64_encoded_image;

    private String manapay_insurance_package_id;

    /**
     * This key has no counterpart in InsuranceCheckModel, so its message belongs to no field of
     * that form.
     */
    private String enquired_travel_insurance_company_id;

    public String getCountry_id() {
        return country_id;
    }

    public String getDuration_id() {
        return duration_id;
    }

    public String getCommitment_value() {
        return commitment_value;
    }

    public String getBirthday() {
        return birthday;
    }

    public String getFirst_name() {
        return first_name;
    }

    public String getLast_name() {
        return last_name;
    }

    public String getNational_code() {
        return national_code;
    }

    public String getPhone() {
        return phone;
    }

    public String getCellphone() {
        return cellphone;
    }

    public String getEmail() {
        return email;
    }

    public String getAddress() {
        return address;
    }

    public String getBase64_encoded_image() {
        return base64_encoded_image;
    }

    public String getManapay_insurance_package_id() {
        return manapay_insurance_package_id;
    }

    public String getEnquired_travel_insurance_company_id() {
        return enquired_travel_insurance_company_id;
    }
}
