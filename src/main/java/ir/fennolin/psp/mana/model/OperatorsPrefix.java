package ir.fennolin.psp.mana.model;

/**
 * A mobile number prefix ("09xx") and the operator it belongs to ("MTN", "MCI" or "RIGHTEL").
 */
public class OperatorsPrefix {

    private String operator;

    private String prefix;

    public String getOperator() {
        return operator;
    }

    public String getPrefix() {
        return prefix;
    }
}
