/*
 * Binds a list of support messages to list rows, showing the list in reverse so its last element
 * becomes the first row. getView resolves the message for a position and inflates a row or reuses
 * one with its ViewHolder. It stores the message and holder in the fields currentMessage and
 * holder, then calls bindView, which reads only those two fields, so bindView is valid only right
 * after getView has set them. A message whose sender equals the given user id is drawn
 * right-aligned in white text; any other message is drawn left-aligned with an operator label.
 */
package ir.fennolin.psp.mana.adapter;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import ir.fennolin.psp.mana.R;
import ir.fennolin.psp.mana.model.MessageContentModel;
import ir.fennolin.psp.mana.util.DateFormatter;
import ir.fennolin.psp.mana.util.FontUtils;

import java.util.List;

/**
 * The Message adapter.
 *
 */
public class MessageListAdapter extends BaseAdapter {

    private List<MessageContentModel> messages;
    /**
     * The message being bound. getView writes it and bindView reads it, so it holds only the most
     * recently requested row's data.
     */
    private MessageContentModel currentMessage;
    private Context context;

    @Override
    public Object getItem(int position) {
        return getMessage(position);
    }

    /**
     * Compared as text with each message's sender to decide which side the row is drawn on.
     */
    private int userId;

    public MessageListAdapter(Context context, List<MessageContentModel> messages, int userId) {
        this.messages = messages;
        this.context = context;
        this.userId = userId;
    }

    @Override
    public int getCount() {
        return this.messages.size();
    }

    // Messages are shown in reverse order of the list
    public MessageContentModel getMessage(int position) {
        // Maps a row position to the opposite end of the list: with 5 messages, position 0 reads
        // index 4 and position 4 reads index 0.
        return messages.get(this.getCount() - position - 1);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {


        // Any exception while resolving or binding the row is printed, and the row is returned as
        // it stands, so one bad message does not stop the list from drawing.
        try {
            this.currentMessage = getMessage(position);
            if (convertView == null) {
                LayoutInflater vi;
                vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                convertView = vi.inflate(R.layout.support_list_item, parent, false);
                holder = new ViewHolder();
                holder.messageText = convertView.findViewById(R.id.notification_message);
                holder.dateText = convertView.findViewById(R.id.notification_date);
                holder.timeText = convertView.findViewById(R.id.notification_time);
                holder.dateLayout = convertView.findViewById(R.id.date_layout);
                holder.operatorText = convertView.findViewById(R.id.operator_id);
                // The holder is stored on the row so that a recycled row skips the findViewById
                // lookups.
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            bindView();

        } catch (Exception e) {
            e.printStackTrace();
        }
        return convertView;
    }

    private ViewHolder holder;

    private static class ViewHolder {
        TextView messageText;
        TextView timeText;
        TextView dateText;
        TextView operatorText;
        LinearLayout dateLayout;
    }

    private void bindView() {

        holder.messageText.setTypeface(FontUtils.getTypeface(context));
        holder.messageText.setText(currentMessage.getContent());
        // A fresh params object is built on each bind and shared by the message text and the date
        // row, so both take the same gravity.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);

        // userId is turned into text because the sender is compared as a string; for user 42, only
        // messages whose sender is "42" go to the right.
        if (String.valueOf(userId).equals(currentMessage.getSent_by())) {
            holder.messageText.setBackgroundResource(R.drawable.support_right_bg);
            holder.messageText.setTextColor(context.getResources().getColor(R.color.White));

            layoutParams.gravity = Gravity.RIGHT;

            holder.messageText.setLayoutParams(layoutParams);
            holder.dateLayout.setLayoutParams(layoutParams);
            holder.operatorText.setVisibility(View.GONE);

        } else {
            holder.messageText.setBackgroundResource(R.drawable.support_left_bg);
            layoutParams.gravity = Gravity.LEFT;

            holder.messageText.setLayoutParams(layoutParams);
            holder.dateLayout.setLayoutParams(layoutParams);
            holder.messageText.setTextColor(context.getResources().getColor(R.color.support_message_text_color));
            holder.operatorText.setVisibility(View.VISIBLE);
            // Fills the operator label from the sender value. Both branches set the label's
            // visibility, so a recycled row never keeps the other branch's state.
            holder.operatorText.setText(context.getString(R.string.operator_number, currentMessage.getSent_by()));
        }

        holder.timeText.setText(DateFormatter.toTimeOfDayDashed(currentMessage.getCreated_at()));
        holder.dateText.setText(DateFormatter.toPersianDateDashed(currentMessage.getCreated_at()));


    }
}
