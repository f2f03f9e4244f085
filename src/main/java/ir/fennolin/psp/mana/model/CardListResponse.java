/*
 * Exposes the list field card through getList and setList, so the accessor names differ from the
 * field name.
 */
package ir.fennolin.psp.mana.model;

import java.util.List;

public class CardListResponse {

    private List<CardModel> card;

    public List<CardModel> getList() {
        return card;
    }

    public void setList(List<CardModel> list) {
        this.card = list;
    }
}
