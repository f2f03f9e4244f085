package ir.fennolin.psp.mana.model;

import java.io.Serializable;

/**
 * A data package of the product list, also the boltOnDetails of a purchase. Serializable because
 * it travels inside EVoucherResponse in an Intent, so operator has to stay serializable too.
 */
public class InternetDataModel implements Serializable {

    /**
     * Sent back as boltOnId when the package is bought.
     */
    private int id;

    private String title;

    private String description;

    /**
     * credit and bolt_on_cost are rial amounts as Strings and must be parsed by callers; the
     * payment shows the tax notice when bolt_on_cost exceeds credit.
     */
    private String credit;

    private String bolt_on_cost;

    /**
     * Length in days.
     */
    private int duration;

    /**
     * "pre-paid", "post-paid", "data" or "all" (any SIM category).
     */
    private String type;

    private Operator operator;

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getCredit() {
        return credit;
    }

    public String getBolt_on_cost() {
        return bolt_on_cost;
    }

    public int getDuration() {
        return duration;
    }

    public String getType() {
        return type;
    }

    public Operator getOperator() {
        return operator;
    }
}
