/*
 * Holds one pushed message with an id, a score message and a user-state snapshot, and defines
 * equality by id alone.
 */
package ir.fennolin.psp.mana.data.dto;

public class PushMessageDto {

	private Integer id;
	private String scoreMessage;
	private UserStateDto userState;

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public String getScoreMessage() {
		return scoreMessage;
	}

	public void setScoreMessage(String scoreMessage) {
		this.scoreMessage = scoreMessage;
	}

	public UserStateDto getUserState() {
		return userState;
	}

	public void setUserState(UserStateDto userState) {
		this.userState = userState;
	}

	@Override
	public boolean equals(Object object) {
		// The same reference returns true; null or a non-PushMessageDto returns false; otherwise
		// two messages with equal ids are equal whatever their other fields hold.
		boolean sameId = false;
		if (object != null) {
			if (object == this) {
				sameId = true;
			} else if (object instanceof PushMessageDto) {
				sameId = ((PushMessageDto) object).id.equals(this.id);
			}
		}
		return sameId;
	}
}
