/*
 * Holds one reward row of the NEW_REWARD table, written and read by NewRewardDao. Every field is a
 * boxed type, so any of them can be null, and the DAO stores a null field as SQL NULL and reads
 * NULL back as null.
 */
package ir.fennolin.psp.mana.dao;

/**
 * A reward of a level, or of the mana codes (levelId -1). Gson also reads it from the backend's
 * JSON, whose keys are the field names.
 */
public class NewReward {
    private Long id;
    private String name;
    private String description;
    private String image_id;
    /**
     * Integer rather than int, so a missing count stays null instead of turning into 0.
     */
    private Integer total_count;
    private Integer remaining_count;
    /**
     * A Boolean, so null stays distinct from false; the DAO stores it as 1, 0 or NULL.
     */
    private Boolean visibility;
    private String reward_type;
    /**
     * Holds the id of the owning NewLevel; NewRewardDao._queryNewLevel_Rewards selects rewards by
     * exactly this value.
     */
    private Long levelId;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getImage_id() {
        return image_id;
    }

    public void setImage_id(String image_id) {
        this.image_id = image_id;
    }

    public Integer getTotal_count() {
        return total_count;
    }

    public void setTotal_count(Integer total_count) {
        this.total_count = total_count;
    }

    public Integer getRemaining_count() {
        return remaining_count;
    }

    public void setRemaining_count(Integer remaining_count) {
        this.remaining_count = remaining_count;
    }

    public Boolean getVisibility() {
        return visibility;
    }

    public void setVisibility(Boolean visibility) {
        this.visibility = visibility;
    }

    public String getReward_type() {
        return reward_type;
    }

    public void setReward_type(String reward_type) {
        this.reward_type = reward_type;
    }

    public Long getLevelId() {
        return levelId;
    }

    public void setLevelId(Long levelId) {
        this.levelId = levelId;
    }
}
