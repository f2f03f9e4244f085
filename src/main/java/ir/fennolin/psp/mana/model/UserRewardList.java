package ir.fennolin.psp.mana.model;

import java.util.List;

/**
 * One page of the user's rewards. next_page_url is null on the last page.
 */
public class UserRewardList {

    private List<UserRewardModel> data;

    private String next_page_url;

    public List<UserRewardModel> getData() {
        return data;
    }

    public String getNext_page_url() {
        return next_page_url;
    }
}
