package ir.fennolin.psp.mana.model;

import java.util.List;

/**
 * One page of notifications. next_page_url is null on the last page.
 */
public class NotificationModel {

    private List<NotificationDataModel> data;

    private String next_page_url;

    private String current_page;

    public List<NotificationDataModel> getData() {
        return data;
    }

    public String getNext_page_url() {
        return next_page_url;
    }

    public String getCurrent_page() {
        return current_page;
    }
}
