package ir.fennolin.psp.mana.dao;

import java.util.List;

/**
 * A slot-machine level. Gson also reads it, with its rewards, from the backend's JSON, whose keys
 * are the field names; a level loaded from the database finds its rewards by their levelId.
 */
public class NewLevel {
    private Integer id;
    private String name;
    private int exit_score;
    private boolean hidden;
    private boolean locked;
    private boolean rewards_finished;
    private int used_count;
    private int allowed_usage_count;
    private List<NewReward> rewards;

    /**
     * Used to resolve relations.
     */
    private transient DaoSession daoSession;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getExit_score() {
        return exit_score;
    }

    public void setExit_score(int exit_score) {
        this.exit_score = exit_score;
    }

    public boolean getHidden() {
        return hidden;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    public boolean getLocked() {
        return locked;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    public boolean getRewards_finished() {
        return rewards_finished;
    }

    public void setRewards_finished(boolean rewards_finished) {
        this.rewards_finished = rewards_finished;
    }

    public int getUsed_count() {
        return used_count;
    }

    public void setUsed_count(int used_count) {
        this.used_count = used_count;
    }

    public int getAllowed_usage_count() {
        return allowed_usage_count;
    }

    public void setAllowed_usage_count(int allowed_usage_count) {
        this.allowed_usage_count = allowed_usage_count;
    }

    /**
     * To-many relationship, resolved on first access of a level loaded from the database and kept
     * after that.
     */
    public List<NewReward> getRewards() {
        if (rewards == null && daoSession != null)
            rewards = daoSession.getNewRewardDao()._queryNewLevel_Rewards(id == null ? null : id.longValue());
        return rewards;
    }

    /**
     * Called by internal mechanisms, do not call yourself.
     */
    public void __setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
    }
}
