/*
 * Holds one list of NewReward, read and replaced through getRewardList and setRewardList. The list
 * reference is stored as passed, with no copy.
 */
package ir.fennolin.psp.mana.data.dto;

import ir.fennolin.psp.mana.dao.NewReward;

import java.util.List;

public class ManaCodeRewardList {
    private List<NewReward> rewardList;

    public List<NewReward> getRewardList() {
        return rewardList;
    }

    public void setRewardList(List<NewReward> rewardList) {
        this.rewardList = rewardList;
    }
}
