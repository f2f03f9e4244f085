/*
 * Stores the String field valid and exposes it through getIsSuccess and setIsSuccess.
 */
package ir.fennolin.psp.mana.model;

public class CheckVoucherValidationResponse {

    private String valid;

    public String getIsSuccess() {
        return valid;
    }

    public void setIsSuccess(String isSuccess) {
        this.valid = isSuccess;
    }
}
