/*
 * Describes one user reward entry: the event date, reward type and status as strings, numeric
 * reward and level ids, a string id, and the reward details as a NewReward. It has only getters
 * and setters and checks no value.
 */
package ir.fennolin.psp.mana.model;

import ir.fennolin.psp.mana.dao.NewReward;

public class UserRewardModel {
    private String eventDate;
    private String rewardType;
    private String rewardStatus;
    /**
     * Boxed Long, so this id and levelId can be null when never set, and unboxing a null into a
     * long throws NullPointerException.
     */
    private Long rewardId;
    private Long levelId;
    private String _id;
    private NewReward reward;

    public String getEventDate() {
        return eventDate;
    }

    public void setEventDate(String eventDate) {
        this.eventDate = eventDate;
    }

    public String getRewardType() {
        return rewardType;
    }

    public void setRewardType(String rewardType) {
        this.rewardType = rewardType;
    }

    public String getRewardStatus() {
        return rewardStatus;
    }

    public void setRewardStatus(String rewardStatus) {
        this.rewardStatus = rewardStatus;
    }

    public Long getRewardId() {
        return rewardId;
    }

    public void setRewardId(Long rewardId) {
        this.rewardId = rewardId;
    }

    public Long getLevelId() {
        return levelId;
    }

    public void setLevelId(Long levelId) {
        this.levelId = levelId;
    }

    public String get_id() {
        return _id;
    }

    public void set_id(String _id) {
        this._id = _id;
    }

    public NewReward getReward() {
        return reward;
    }

    public void setReward(NewReward reward) {
        this.reward = reward;
    }
}
