/*
 * Lists notifications with their message text and the date and time they were created. getView
 * reuses rows through a NotificationViewHolder, stores the current notification and holder in
 * fields, and bindData fills the row from those fields. DateFormatter produces both the date and
 * the time from the same created_at value.
 */
package ir.fennolin.psp.mana.adapter;

import android.content.Context;
import android.graphics.PorterDuff;
import android.support.v7.widget.AppCompatImageView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import ir.fennolin.psp.mana.R;
import ir.fennolin.psp.mana.model.NotificationDataModel;
import ir.fennolin.psp.mana.util.DateFormatter;

import java.util.List;

public class NotificationAdapter extends BaseAdapter {
    private Context context;
    private List<NotificationDataModel> notifications;
    /**
     * getView writes this just before bindData reads it; it holds the last bound notification.
     */
    NotificationDataModel notification;
    private NotificationViewHolder holder;


    @Override
    public Object getItem(int position) {
        return getNotification(position);
    }

    public NotificationAdapter(Context context, List<NotificationDataModel> notifications) {
        this.context = context;
        this.notifications = notifications;
    }

    @Override
    public int getCount() {
        return notifications.size();
    }

    public NotificationDataModel getNotification(int position) {
        return notifications.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        try {
            notification = notifications.get(position);

            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.notification_list_item, parent, false);

                holder = new NotificationViewHolder();

                holder.messageView = (TextView) convertView.findViewById(R.id.notification_message);
                holder.dateView = (TextView) convertView.findViewById(R.id.notification_date);
                holder.timeView = (TextView) convertView.findViewById(R.id.notification_time);

                holder.dateIcon = (AppCompatImageView) convertView.findViewById(R.id.notif_date_icon);
                holder.timeIcon = (AppCompatImageView) convertView.findViewById(R.id.notif_time_icon);

                // The icon tint is applied only at inflation, since recycled rows keep it; SRC_IN
                // paints the color wherever the icon's pixels are opaque, so the icon keeps its
                // shape.
                holder.dateIcon.setColorFilter(context.getResources().getColor(R.color.notif_icon_color), PorterDuff.Mode.SRC_IN);
                holder.timeIcon.setColorFilter(context.getResources().getColor(R.color.notif_icon_color), PorterDuff.Mode.SRC_IN);

                convertView.setTag(holder);

            } else {
                holder = (NotificationViewHolder) convertView.getTag();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            // If the lookup or the inflation fails, the row is returned unbound; when no recycled
            // view was passed in, this return value can be null.
            return convertView;
        }

        // Binding errors, such as missing data on a notification, are only logged. The row's texts
        // are cleared first, so a recycled row never shows a previous notification's values.
        try {
            holder.messageView.setText("");
            holder.timeView.setText("");
            holder.dateView.setText("");
            bindData();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return convertView;
    }

    private void bindData() {
        // If getData() is null, this line throws before time and date are set, so the caller's
        // catch leaves all three texts empty.
        holder.messageView.setText(notification.getData().getText());
        holder.timeView.setText(DateFormatter.toTimeOfDayDashed(notification.getCreated_at()));
        holder.dateView.setText(DateFormatter.toPersianDateDashed(notification.getCreated_at()));
    }

    /**
     * Holds the row's text views and both icons, so their color filters stay with the recycled
     * view.
     */
    private static class NotificationViewHolder {
        TextView messageView;
        TextView timeView;
        TextView dateView;
        AppCompatImageView dateIcon;
        AppCompatImageView timeIcon;
    }

}
