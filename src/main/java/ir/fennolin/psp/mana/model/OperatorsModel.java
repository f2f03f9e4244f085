package ir.fennolin.psp.mana.model;

import java.util.List;

/**
 * The operator list; the key operator holds a list.
 */
public class OperatorsModel {

    private List<Operator> operator;

    public List<Operator> getOperator() {
        return operator;
    }
}
