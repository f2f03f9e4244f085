/*
 * Holds a snapshot of the user's account state: validation flag, invitation count, current score
 * and level, whether a level-up happened, levelMaxScore, a message list and a version number.
 */
package ir.fennolin.psp.mana.data.dto;

import java.util.List;

public class UserStateDto {

	private boolean validated;
	/**
	 * Starts at -1 rather than null, so an instance whose invitation count was never set reports
	 * -1; the other boxed fields start null.
	 */
	private Integer invitationCount = -1;
	/**
	 * Boxed, so it is null when unset; unboxing a null into an int throws NullPointerException.
	 */
	private Integer currentScore;
	private Long currentLevelId;
	private String currentLevelName;
	private boolean levelUp;
	private Integer levelMaxScore;
	private List<String> messageList;
	/**
	 * A plain long, so it reads 0 until set.
	 */
	private long version;

	public UserStateDto() {
	}

	public boolean isValidated() {
		return validated;
	}

	public void setValidated(boolean validated) {
		this.validated = validated;
	}

	public Integer getCurrentScore() {
		return currentScore;
	}

	public void setCurrentScore(Integer currentScore) {
		this.currentScore = currentScore;
	}

	public Long getCurrentLevelId() {
		return currentLevelId;
	}

	public void setCurrentLevelId(Long currentLevelId) {
		this.currentLevelId = currentLevelId;
	}

	public String getCurrentLevelName() {
		return currentLevelName;
	}

	public void setCurrentLevelName(String currentLevelName) {
		this.currentLevelName = currentLevelName;
	}

	public boolean isLevelUp() {
		return levelUp;
	}

	public void setLevelUp(boolean levelUp) {
		this.levelUp = levelUp;
	}

	public Integer getLevelMaxScore() {
		return levelMaxScore;
	}

	public void setLevelMaxScore(Integer levelMaxScore) {
		this.levelMaxScore = levelMaxScore;
	}

	public List<String> getMessageList() {
		return messageList;
	}

	public void setMessageList(List<String> messageList) {
		this.messageList = messageList;
	}

	public Integer getInvitationCount() {
		return invitationCount;
	}

	public void setInvitationCount(Integer invitationCount) {
		this.invitationCount = invitationCount;
	}

	public long getVersion() {
		return version;
	}

	public void setVersion(long version) {
		this.version = version;
	}
}
