package ir.fennolin.psp.mana.data.dto;

/**
 * Reply to claiming a charge reward; message is shown either way.
 */
public class UserRewardChargeDto {

    private boolean success;

    private String message;

    public boolean getSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }
}
