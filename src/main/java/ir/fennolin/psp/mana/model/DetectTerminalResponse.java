package ir.fennolin.psp.mana.model;

/**
 * The terminal a payment goes through. "internet" means the payment needs CVV2 and expiry date.
 */
public class DetectTerminalResponse {

    private String terminal;

    public String getTerminal() {
        return terminal;
    }
}
