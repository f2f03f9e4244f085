/*
 * Carries the state of one slot-machine round: title, wheel size and exit score, the item ids and
 * item images, a starting and a final index list, and the outcome with reward id and score
 * description. getItemCount takes its size from the image list, not the id list. hasFinalItems
 * reports whether any final indexes have been supplied. The static constants give fixed wheel
 * delays, scroll pacing, a timeout and four distinct status codes.
 */
package ir.fennolin.psp.mana.data.dto;

import android.graphics.Bitmap;

import java.util.List;

public class SlotMachineDto {
	public static final int ZERO_DELAY = 0;

	public static final int SECOND_WHEEL_DELAY = 100;
	public static final int THIRD_WHEEL_DELAY = 300;
	public static final int FINAL_SCROLL_MIN_CYCLES = 1;
	public static final int SCROLL_ITEMS_PER_SECOND = 4;
	public static final int TIMEOUT = 25000;
	public static final int STATUS_WIN = 4444;
	public static final int STATUS_LOSE = 3333;
	public static final int CONNECTION_ERROR = 2222;
	public static final int STATUS_TIMEOUT = 1111;

	private String title;
	private int exitScore;

	private int wheelSize;
	private List<Long> itemIdList;
	private List<Bitmap> itemImageList;

	private List<Integer> initialItemIndexList;
	private List<Integer> finalItemIndexList;

	private boolean isWon;
	private long rewardId;
	private String scoreDescription;

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public int getExitScore() {
		return exitScore;
	}

	public void setExitScore(int exitScore) {
		this.exitScore = exitScore;
	}

	public List<Long> getItemIdList() {
		return itemIdList;
	}

	public void setItemIdList(List<Long> itemIdList) {
		this.itemIdList = itemIdList;
	}

	public List<Bitmap> getItemImageList() {
		return itemImageList;
	}

	public void setItemImageList(List<Bitmap> itemImageList) {
		this.itemImageList = itemImageList;
	}

	public List<Integer> getInitialItemIndexList() {
		return initialItemIndexList;
	}

	public void setInitialItemIndexList(List<Integer> initialItemIndexList) {
		this.initialItemIndexList = initialItemIndexList;
	}

	public List<Integer> getFinalItemIndexList() {
		return finalItemIndexList;
	}

	public void setFinalItemIndexList(List<Integer> finalItemIndexList) {
		this.finalItemIndexList = finalItemIndexList;
	}

	public boolean hasFinalItems() {
		// False when the list is unset or empty; a single entry makes it true, so callers can tell
		// whether final positions have arrived.
		return finalItemIndexList != null && finalItemIndexList.size() > 0;
	}

	public int getItemCount() {
		// Counts images, not ids; itemImageList has to be set first or this throws
		// NullPointerException.
		return itemImageList.size();
	}

	public int getScrollLength() {
		// Fixed at -100 whatever the fields hold; nothing here derives it from wheelSize or the
		// item count.
		return -100;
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

	public void setRewardId(long rewardId) {
		this.rewardId = rewardId;
	}

	public String getScoreDescription() {
		return scoreDescription;
	}

	public void setScoreDescription(String scoreDescription) {
		this.scoreDescription = scoreDescription;
	}

	public int getWheelSize() {
		return wheelSize;
	}

	public void setWheelSize(int wheelSize) {
		this.wheelSize = wheelSize;
	}
}
