/*
 * Holds the single detail object of an insurance-add response, exposed through a plain getter and
 * setter.
 */
package ir.fennolin.psp.mana.model;

public class InsuranceAddResponse {
    private InsuranceAddDetailModel detail;

    public InsuranceAddDetailModel getDetail() {
        return detail;
    }

    public void setDetail(InsuranceAddDetailModel detail) {
        this.detail = detail;
    }
}
