/*
 * Wraps a user reward list object under a rewards field.
 */
package ir.fennolin.psp.mana.model;

public class UserRewardsListModel {
    private UserRewardList rewards;

    public UserRewardList getRewards() {
        return rewards;
    }

    public void setRewards(UserRewardList rewards) {
        this.rewards = rewards;
    }
}
