/*
 * Holds one list of GuideReward in the helpItemList field, read and replaced through
 * getGuideRewardList and setGuideRewardList. The list reference is stored as passed.
 */
package ir.fennolin.psp.mana.data.dto;

import ir.fennolin.psp.mana.dao.GuideReward;

import java.util.List;

public class GuideRewardListDto {
    private List<GuideReward> helpItemList;

    public List<GuideReward> getGuideRewardList() {
        return helpItemList;
    }

    public void setGuideRewardList(List<GuideReward> helpItemList) {
        this.helpItemList = helpItemList;
    }
}
