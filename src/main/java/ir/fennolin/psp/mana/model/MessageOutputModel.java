package ir.fennolin.psp.mana.model;

import java.util.List;

/**
 * One page of support messages. next_page_url is null on the last page.
 */
public class MessageOutputModel {

    private List<MessageContentModel> data;

    private String next_page_url;

    public List<MessageContentModel> getData() {
        return data;
    }

    public String getNext_page_url() {
        return next_page_url;
    }
}
