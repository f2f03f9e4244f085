/*
 * Wraps a single CardModel in the field card.
 */
package ir.fennolin.psp.mana.model;

public class AddCardResponse {

    private CardModel card;

    public CardModel getCard() {
        return card;
    }

    public void setCard(CardModel card) {
        this.card = card;
    }
}
