/*
 * Pairs an int value with a currency code. toString shows only the value: for example, value 500
 * prints "500" whatever the currency. equals requires the same class, the same value and the same
 * currency_code, and two null codes count as equal.
 */
package ir.fennolin.psp.mana.model;

public class CommitmentModel {

    private int value;

    private String currency_code;

    public CommitmentModel (int value, String currencyCode) {
        this.value = value;
        this.currency_code = currencyCode;
    }
    public int getValue() {
        return value;
    }

    public void setValue(int value) {
        this.value = value;
    }

    public String getCurrency_code() {
        return currency_code;
    }

    public void setCurrency_code(String currency_code) {
        this.currency_code = currency_code;
    }

    @Override
    public String toString() {
        return String.valueOf(value);
    }

    @Override
    public boolean equals(Object o) {

        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        CommitmentModel that = (CommitmentModel) o;

        if (value != that.value) return false;
        return currency_code != null ? currency_code.equals(that.currency_code) : that.currency_code == null;
    }
}
