/*
 * A plain holder for a win flag, a reward id, a result code, a score description, a metadata
 * string and a reward type. Each has a getter and a setter with no validation.
 */
package ir.fennolin.psp.mana.data.dto;

public class ManaCodeResponse {
    /**
     * Because the field is named isWon, the accessors are isWon() and setWon(boolean).
     */
    private boolean isWon;
    private long rewardId;
    private String resultCode;
    private String scoreDescription;
    private String metadata;
    private String rewardType;

    public String getRewardType() {
        return rewardType;
    }

    public void setRewardType(String rewardType) {
        this.rewardType = rewardType;
    }

    public boolean isWon() {
        return isWon;
    }

    public void setWon(boolean won) {
        isWon = won;
    }

    public long getRewardId() {
        return rewardId;
    }

    /**
     * Takes an int that widens into the long field, so this setter cannot set values beyond the
     * int range. getRewardId still returns a long.
     */
    public void setRewardId(int rewardId) {
        this.rewardId = rewardId;
    }



    public String getResultCode() {
        return resultCode;
    }

    public void setResultCode(String resultCode) {
        this.resultCode = resultCode;
    }

    public String getScoreDescription() {
        return scoreDescription;
    }

    public void setScoreDescription(String scoreDescription) {
        this.scoreDescription = scoreDescription;
    }

    public String getMetadata() {
        return metadata;
    }

    public void setMetadata(String metadata) {
        this.metadata = metadata;
    }
}
