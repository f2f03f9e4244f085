/*
 * Shows the saved cards with bank logo, formatted number and holder, keeping a full list plus a
 * filtered shown list. The filter strips dashes from both the typed text and the card numbers, so
 * formatted and plain input match alike. The edit button sends the card as JSON to
 * CardEditActivity. The delete button removes the card from both lists, but only after CardApi's
 * confirmation calls onConfirm.
 */
package ir.fennolin.psp.mana.adapter;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;

import ir.fennolin.psp.mana.R;
import ir.fennolin.psp.mana.activity.CardEditActivity;
import ir.fennolin.psp.mana.api.CardApi;
import ir.fennolin.psp.mana.application.ApiEndpoints;
import ir.fennolin.psp.mana.callback.ConfirmCallbacks;
import ir.fennolin.psp.mana.model.CardModel;
import ir.fennolin.psp.mana.util.CardValidator;

import java.util.ArrayList;
import java.util.List;

/**
 * The user's saved cards. Typing a card number keeps the cards that start with its digits. Each
 * row opens CardEditActivity for result (code 2 tells the screen the card changed) and deletes the
 * card after confirmation. With a fragment the edit result goes to it, otherwise to the activity.
 */
public class CardListAdapter extends BaseAdapter implements Filterable {

    private Context context;
    private List<CardModel> cards;
    /**
     * Starts as the same list object as cards, and becomes a separate list after the first filter
     * pass.
     */
    private List<CardModel> shownCards;
    /**
     * Null with the two-argument constructor; the edit click then casts context to Activity, so
     * context must be one in that case.
     */
    private Fragment fragment;

    public CardListAdapter(Context context, List<CardModel> cards) {
        this.context = context;
        this.cards = cards;
        this.shownCards = cards;
    }

    public CardListAdapter(Context context, List<CardModel> cards, Fragment fragment) {
        this(context, cards);
        this.fragment = fragment;
    }

    @Override
    public int getCount() {
        return shownCards.size();
    }

    @Override
    public Object getItem(int position) {
        return shownCards.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.card_list_item, parent, false);
        }
        // Listeners are attached again on every bind, so a recycled row's buttons always act on
        // the card that row now shows.
        final CardModel card = shownCards.get(position);
        ((ImageView) convertView.findViewById(R.id.bank_logo)).setImageResource(CardValidator.getCardIconId(card.getNumber(), context));
        ((TextView) convertView.findViewById(R.id.card_number)).setText(CardValidator.formatCardNumber(card.getNumber()));
        ((TextView) convertView.findViewById(R.id.cardHolderTextView)).setText(card.getHolder());
        convertView.findViewById(R.id.card_edit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, CardEditActivity.class);
                // The card travels as a JSON string, so the edit screen must parse it back into
                // the same model.
                intent.putExtra("card_model", new Gson().toJson(card));
                if (fragment != null) {
                    // Starting from the fragment routes the result to the fragment's
                    // onActivityResult instead of the activity's.
                    fragment.startActivityForResult(intent, 2);
                } else {
                    ((Activity) context).startActivityForResult(intent, 2);
                }
            }
        });
        convertView.findViewById(R.id.card_delete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The delete path is built by formatting the card id into myCardPathFormatted;
                // cancelling the confirmation leaves both lists untouched.
                CardApi.confirmDeleteCard(String.format(ApiEndpoints.myCardPathFormatted, card.getId()), context, new ConfirmCallbacks() {
                    @Override
                    public void onConfirm() {
                        // Both lists need the removal while a filter is active, because they are
                        // then different objects; when unfiltered they are the same list, and the
                        // second remove finds nothing and does nothing.
                        cards.remove(card);
                        shownCards.remove(card);
                        notifyDataSetChanged();
                    }

                    @Override
                    public void onCancel() {
                    }
                });
            }
        });
        return convertView;
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                // A null constraint becomes "" and keeps every card; for example, typed "6037-99"
                // is reduced to "603799" and kept cards are those whose undashed numbers start
                // with it.
                String digits = constraint == null ? "" : CardValidator.stripDashes(constraint.toString());
                List<CardModel> matches = new ArrayList<>();
                for (CardModel card : cards) {
                    if (CardValidator.stripDashes(card.getNumber()).startsWith(digits)) {
                        matches.add(card);
                    }
                }
                FilterResults results = new FilterResults();
                results.values = matches;
                results.count = matches.size();
                return results;
            }

            @Override
            @SuppressWarnings("unchecked")
            protected void publishResults(CharSequence constraint, FilterResults results) {
                shownCards = (List<CardModel>) results.values;
                notifyDataSetChanged();
            }
        };
    }
}
