/*
 * Holds one slot-machine draw result as fields readable only through getters, the drawn ids, win
 * and two-equal flags, reward type and id, with only scoreDescription settable.
 */
package ir.fennolin.psp.mana.data.dto;

import java.util.List;

public class SlotMachineResponseDto {

	private List<Long> drawResult;
	private boolean isWon;
	private boolean twoEqual;
	private String rewardType;
	private long rewardId;
	private String scoreDescription;

	public List<Long> getDrawResult() {
		return drawResult;
	}

	public boolean isWon() {
		return isWon;
	}

	public boolean isTwoEqual() {
		return twoEqual;
	}

	public String getRewardType() {
		return rewardType;
	}

	public long getRewardId() {
		return rewardId;
	}

	public String getScoreDescription() {
		return scoreDescription;
	}

	public void setScoreDescription(String scoreDescription) {
		this.scoreDescription = scoreDescription;
	}
}
