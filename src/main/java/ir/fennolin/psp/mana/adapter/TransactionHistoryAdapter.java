/*
 * Shows the user's transaction history as list rows and lets each row open a detail screen or be
 * pinned to the top. getView resolves or inflates the row and its ViewHolder into the shared
 * holder field and the transaction into currentTransaction. It then attaches a row click and a
 * pin-button click and calls bindData, which fills the row from those two fields. The click
 * handlers instead capture the position and read the list entry at click time. The pin handler
 * sends a pin or unpin request and shows a progress dialog; on success it broadcasts the new
 * pinned state and redraws the list, and on failure it shows the server's error text in a dialog
 * or a toast.
 */
package ir.fennolin.psp.mana.adapter;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.support.v7.widget.AppCompatImageView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.gson.Gson;

import ir.fennolin.psp.mana.R;
import ir.fennolin.psp.mana.activity.AccountBalanceResultActivity;
import ir.fennolin.psp.mana.activity.AntiVirusResultActivity;
import ir.fennolin.psp.mana.activity.BillHistoryDetailActivity;
import ir.fennolin.psp.mana.activity.CardToCardHistoryActivity;
import ir.fennolin.psp.mana.activity.CharityHistoryDetailActivity;
import ir.fennolin.psp.mana.activity.EvoucherHistoryDetailActivity;
import ir.fennolin.psp.mana.activity.InsuranceResultActivity;
import ir.fennolin.psp.mana.api.ChargeHistoryService;
import ir.fennolin.psp.mana.callback.ToggleCallbacks;
import ir.fennolin.psp.mana.firebase.AnalyticsTracker;
import ir.fennolin.psp.mana.model.HistoryTransactionResponse;
import ir.fennolin.psp.mana.model.PinToTopTrx;
import ir.fennolin.psp.mana.networking.volley.VolleyCallback;
import ir.fennolin.psp.mana.util.ApiUtils;
import ir.fennolin.psp.mana.util.BillIdentifier;
import ir.fennolin.psp.mana.util.CardValidator;
import ir.fennolin.psp.mana.util.ChargeUtil;
import ir.fennolin.psp.mana.util.DateFormatter;
import ir.fennolin.psp.mana.util.DialogHelper;
import ir.fennolin.psp.mana.util.FontUtils;
import ir.fennolin.psp.mana.util.InputValidator;
import ir.fennolin.psp.mana.util.NetworkUtils;
import ir.fennolin.psp.mana.util.NumberFormatter;
import ir.fennolin.psp.mana.util.PrefsHelper;

import java.util.List;

public class TransactionHistoryAdapter extends BaseAdapter {

    private List<HistoryTransactionResponse> transactions;
    /**
     * The transaction being bound; getView writes it and only bindData reads it.
     */
    private HistoryTransactionResponse currentTransaction;
    private Context context;
    /**
     * Built anew after each successful pin or unpin and sent as a broadcast.
     */
    private Intent userActionIntent;

    @Override
    public Object getItem(int position) {
        return getTransaction(position);
    }

    /**
     * Logs one selection event when a row is pinned, named by the kind of transaction.
     */
    AnalyticsTracker analytics;

    public TransactionHistoryAdapter(Context context, List<HistoryTransactionResponse> transactions) {
        this.transactions = transactions;
        this.context = context;
        analytics = new AnalyticsTracker(context);

    }

    @Override
    public int getCount() {
        return this.transactions.size();
    }

    public HistoryTransactionResponse getTransaction(int position) {
        // Positions map straight to list indexes, so the first row is the list's first element.
        return transactions.get(position);
    }


    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        // If inflating the row or finding its views throws, the trace is printed and convertView
        // is returned at once, skipping the listeners and binding that need a holder.
        try{
            this.currentTransaction = transactions.get(position);
            if (convertView == null) {
                LayoutInflater vi;
                vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                convertView = vi.inflate(R.layout.transaction_history_list_item, parent, false);
                holder = new ViewHolder();
                holder.transactionDate = convertView.findViewById(R.id.transaction_date);
                holder.descriptionText = convertView.findViewById(R.id.transaction_description);
                holder.companyName = convertView.findViewById(R.id.transaction_company_name);
                holder.companyName.setTypeface(FontUtils.getTypeface(context));
                holder.companyImage = convertView.findViewById(R.id.transaction_company_image);
                holder.statusImage = convertView.findViewById(R.id.status_image);
                holder.timeText = convertView.findViewById(R.id.transaction_time);
                holder.statusText = convertView.findViewById(R.id.trx_status_desc);
                holder.position = position;
                holder.rowLayout = convertView.findViewById(R.id.trx_layout);
                holder.dateIcon = convertView.findViewById(R.id.date_icon);
                holder.timeIcon = convertView.findViewById(R.id.time_icon);
                holder.pinButton = convertView.findViewById(R.id.favorite_trx_pin);


                // The icons are tinted once, at inflation; a recycled row keeps the tint.
                holder.dateIcon.setColorFilter(context.getResources().getColor(R.color.trx_history_icon_color), PorterDuff.Mode.SRC_IN);
                holder.timeIcon.setColorFilter(context.getResources().getColor(R.color.trx_history_icon_color), PorterDuff.Mode.SRC_IN);

                convertView.setTag(holder);
            } else {
                holder.position = position;
                holder = (ViewHolder) convertView.getTag();
            }

        }catch (Exception e)
        {
            e.printStackTrace();
            return convertView;
        }


        try {
            // A listener is set on every bind and replaces the previous one, so a recycled row
            // opens the transaction at its current position.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // The whole transaction is passed to whichever detail screen is picked, as
                    // JSON in the TRXDETAIL extra.
                    String parsedTransactions = new Gson().toJson(transactions.get(position));
                    Intent intent;
                    // A null event type opens the card-to-card screen, the same as
                    // CARD_TRANSFER_REQUEST. Charity, insurance, balance and anti-virus each open
                    // their own screen, and the last three are flagged with result_type history.
                    // Any other type opens the bill screen when its bill id is non-empty, and the
                    // e-voucher screen otherwise.
                    if(transactions.get(position).getEventType()!=null&&!transactions.get(position).getEventType().equals("CARD_TRANSFER_REQUEST")) {
                        if (transactions.get(position).getEventType().equals("CHARITY")) {
                            intent = new Intent(context, CharityHistoryDetailActivity.class);
                        } else if (transactions.get(position).getEventType().equals("INSURANCE")) {
                            intent = new Intent(context, InsuranceResultActivity.class);
                            intent.putExtra("result_type", "history");
                        } else if (transactions.get(position).getEventType().equals("CARD_BALANCE_REQUEST")) {
                            intent = new Intent(context, AccountBalanceResultActivity.class);
                            intent.putExtra("result_type", "history");
                        } else if (transactions.get(position).getEventType().equals("ANTI_VIRUS")) {
                            intent = new Intent(context, AntiVirusResultActivity.class);
                            intent.putExtra("result_type", "history");
                        } else {
                            if (transactions.get(position).getBillID() != null && !transactions.get(position).getBillID().equals("")) {
                                intent = new Intent(context, BillHistoryDetailActivity.class);
                            } else {
                                intent = new Intent(context, EvoucherHistoryDetailActivity.class);
                            }

                        }
                    }
                    else {
                        intent = new Intent(context,CardToCardHistoryActivity.class);
                    }
                    intent.putExtra("TRXDETAIL", parsedTransactions);
                    context.startActivity(intent);
                }
            });
            holder.pinButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    VolleyCallback callback = new VolleyCallback() {
                        @Override
                        public void onSuccess(Object result) {
                            // The pin service is expected to return the updated transaction, whose
                            // pinned flag is then broadcast.
                            HistoryTransactionResponse resultObj = (HistoryTransactionResponse) result;
                            handlePinResult(resultObj);
                        }

                        public void handlePinResult(HistoryTransactionResponse results) {
                            // Closes the progress dialog shown when the request was sent, tells
                            // USER_ACTION receivers whether the row is now pinned, and redraws the
                            // rows.
                            DialogHelper.dismissCancelDialog();
                            DialogHelper.dismissProgressDialog();
                            userActionIntent = new Intent("ir.fennolin.psp.mana.USER_ACTION");
                            userActionIntent.putExtra("trxPin", results.isPinned_to_top());

                            context.sendBroadcast(userActionIntent);
                            notifyDataSetChanged();
                        }

                        @Override
                        public void onError(VolleyError error) {
                            try {
                                // Decodes the error body with the charset from its headers and
                                // removes every square bracket, so a body such as [{...}] parses
                                // as one object. A missing response or an unparsable body falls to
                                // the catch, which shows a toast with the generic API error
                                // message.
                                String clean = new String(error.networkResponse.data, HttpHeaderParser.parseCharset(error.networkResponse.headers));
                                clean = clean.replace("[", "");
                                clean = clean.replace("]", "");
                                PinToTopTrx trx = new Gson().fromJson(clean, PinToTopTrx.class);
                                showPinError(trx, context);
                            } catch (Exception ex) {
                                DialogHelper.showToast(ApiUtils.getErrorMessage(context, error), context);
                                ex.getMessage();
                            }
                        }
                    };

                    PinToTopTrx pintTotopTrx = new PinToTopTrx();
                    // The request carries only the transaction's id.
                    pintTotopTrx.setMongo_id(transactions.get(position).get_id());

                    // Without a connection the click does nothing: no request is sent and no
                    // dialog is shown.
                    if (NetworkUtils.isConnected(context)) {
                        // The current pinned flag picks the request, so each click toggles the
                        // state: a pinned row is unpinned and any other row is pinned.
                        if (transactions.get(position).isPinned_to_top()) {
                            ChargeHistoryService.unpinFromTop(context, pintTotopTrx, callback);
                        } else {
                            ChargeHistoryService.pinToTop(context, pintTotopTrx, callback);
                            // Only pinning logs an event. Charity logs one; a charge logs a
                            // bolt-on, direct or pin-charge event depending on isTopUp and the
                            // bolt-on details; other types log nothing.
                            if ("CHARITY".equals(transactions.get(position).getEventType()))
                                analytics.logUserSelect("charityPined","charityPined");
                            else if ("CHARGE".equals(transactions.get(position).getEventType())){
                                if (transactions.get(position).isTopUp()){
                                    if (transactions.get(position).getBoltOnDetails() != null)
                                        analytics.logUserSelect("boltOnPined","boltOnPined");
                                    else
                                        analytics.logUserSelect("directChargePined","directChargePined");
                                }
                                else
                                    analytics.logUserSelect("pinChargePined","pinChargePined");

                            }

                        }
                        // Shown after the request is queued. Cancelling it cancels the service's
                        // pending requests, and the success handler dismisses it.
                        DialogHelper.showProgressDialog(context, true, context.getString(R.string.please_wait), new ToggleCallbacks() {
                            @Override
                            public void onEnable() {
                                ChargeHistoryService.cancelRequests(context);
                            }

                            @Override
                            public void onDisable() {
                                DialogHelper.dismissProgressDialog();
                            }
                        });
                    }
                }
            });
            // Fills the row from currentTransaction and holder, both set earlier in this call. A
            // throw here is caught below, and the row is returned partly filled.
            bindData();

        }catch (Exception e)
        {
            e.printStackTrace();
        }
        return convertView;
    }

    private ViewHolder holder;

    private static class ViewHolder {
        TextView transactionDate;
        TextView descriptionText;
        TextView companyName;
        AppCompatImageView companyImage;
        ImageView statusImage;
        TextView timeText;
        TextView statusText;
        RelativeLayout rowLayout;
        AppCompatImageView dateIcon;
        AppCompatImageView timeIcon;
        AppCompatImageView pinButton;
        int position;
    }

    private void bindData() {
        holder.pinButton.setColorFilter(context.getResources().getColor(R.color.trx_history_icon_color), PorterDuff.Mode.SRC_IN);
        // An empty transaction date leaves both the date and the time blank without calling the
        // formatter.
        holder.transactionDate.setText(!InputValidator.isEmpty(currentTransaction.getTransDate()) ? DateFormatter.toPersianDate(currentTransaction.getTransDate()) : "");
        holder.timeText.setText(!InputValidator.isEmpty(currentTransaction.getTransDate()) ? DateFormatter.toTimeOfDay(currentTransaction.getTransDate()) : "");

        // Event types are tested in order, each guarded against null; a null type falls through to
        // the bill test and then to the charge branch.
        if(currentTransaction.getEventType()!=null&&currentTransaction.getEventType().equals("CARD_TRANSFER_REQUEST"))
        {
            holder.companyName.setText(context.getString(R.string.money_transfer));
            // Shown amounts are the stored amount divided by 10 with integer division, then
            // thousands-separated: "125005" gives 12500, shown as 12,500 in the toman string. A
            // non-numeric amount throws and is caught in getView.
            holder.descriptionText.setText(context.getResources().getString(R.string.toman, NumberFormatter.addThousandsSeparators((Integer.parseInt(currentTransaction.getAmount()) / 10) + "")));
            holder.companyImage.setImageResource(CardValidator.getCardIconId(currentTransaction.getDestinationCardNumber(), context));
        }
        else if (currentTransaction.getEventType()!=null&&currentTransaction.getEventType().equals("CARD_BALANCE_REQUEST")) {
            holder.descriptionText.setText("");
            holder.companyName.setText(context.getString(R.string.account_balance));
            // The balance row shows no amount and takes its icon from the card number in pan.
            holder.companyImage.setImageResource(CardValidator.getCardIconId(currentTransaction.getPan(), context));
        }
        else if (currentTransaction.getEventType()!=null&&currentTransaction.getEventType().equals("INSURANCE")){

            holder.descriptionText.setText(context.getResources().getString(R.string.toman, NumberFormatter.addThousandsSeparators((Integer.parseInt(currentTransaction.getAmount()) / 10) + "")));
            holder.companyName.setText(context.getString(R.string.item_insurance));
            holder.companyImage.setImageResource(R.drawable.ic_insurance_history);

        }
        else if (currentTransaction.getEventType()!=null&&currentTransaction.getEventType().equals("CHARITY")) {

            holder.companyName.setText(context.getString(R.string.charity));
            holder.companyImage.setImageResource(R.drawable.ic_charity_history);
            holder.descriptionText.setText(context.getResources().getString(R.string.toman, NumberFormatter.addThousandsSeparators((Integer.parseInt(currentTransaction.getAmount()) / 10) + "")));
        }
        else if (currentTransaction.getEventType()!=null&&currentTransaction.getEventType().equals("ANTI_VIRUS")) {


            holder.companyName.setText(context.getString(R.string.item_anti_virus));
            holder.companyImage.setImageResource(R.drawable.ic_antivirus_colored_icon);
            holder.descriptionText.setText(context.getResources().getString(R.string.toman, NumberFormatter.addThousandsSeparators((Integer.parseInt(currentTransaction.getAmount()) / 10) + "")));
        }
        else if (currentTransaction.getBillID() != null && !currentTransaction.getBillID().equals("")){
            holder.companyName.setText(BillIdentifier.getBillTypeName(currentTransaction.getBillID()));
            holder.companyImage.setImageResource(BillIdentifier.getBillIconFor(currentTransaction.getBillID()));
            holder.transactionDate.setText(!InputValidator.isEmpty(currentTransaction.getTransDate()) ? DateFormatter.toPersianDate(currentTransaction.getTransDate()) : "");

            holder.descriptionText.setText(context.getString(R.string.bill_desc) + " " + context.getResources().getString(R.string.tomani, NumberFormatter.addThousandsSeparators((Integer.parseInt(currentTransaction.getAmount()) / 10) + "")));
        }

        else {
            // Everything left is treated as a charge; the operator id must parse as an int to get
            // the name and icon.
            holder.companyName.setText(ChargeUtil.getOperatorNameById(context, Integer.parseInt(currentTransaction.getOperator())));
            holder.companyImage.setImageResource(ChargeUtil.getOperatorIcon(Integer.parseInt(currentTransaction.getOperator())));

            if(currentTransaction.isTopUp())
            {

                // Top-up types 96 and 97 get their own title from ChargeUtil, except when the
                // operator is "2"; those rows fall through to the checks below.
                if(!currentTransaction.getOperator().equals(String.valueOf(2))&&(currentTransaction.getTopUpType()!=null)&&(currentTransaction.getTopUpType().equals("96")||currentTransaction.getTopUpType().equals("97"))) {
                    holder.descriptionText.setText(ChargeUtil.getChargeTypeTitleForCode(context, Integer.parseInt(currentTransaction.getTopUpType()))+" "+context.getResources().getString(R.string.tomani, NumberFormatter.addThousandsSeparators((Integer.parseInt(currentTransaction.getAmount()) / 10) + "")));
                }
                else if (currentTransaction.getBoltOnDetails()!=null){
                    // Bolt-on rows show the bolt-on cost rather than the transaction amount,
                    // divided by 10 in the same way.
                    holder.descriptionText.setText(context.getResources().getString(R.string.data_package) + " " + context.getResources().getString(R.string.tomani, NumberFormatter.addThousandsSeparators((Integer.parseInt(currentTransaction.getBoltOnDetails().getBolt_on_cost()) / 10) + "")));
                }
                else{
                    // On this path topUpType may be null. Types 99, 102 and 103 are labelled
                    // as data packages; any other type, or none, is labelled as a direct charge.
                    if ((99+"").equals(currentTransaction.getTopUpType())||(103+"").equals(currentTransaction.getTopUpType())||(102+"").equals(currentTransaction.getTopUpType())) {
                        holder.descriptionText.setText(context.getResources().getString(R.string.data_package) + " " + context.getResources().getString(R.string.tomani, NumberFormatter.addThousandsSeparators((Integer.parseInt(currentTransaction.getAmount()) / 10) + "")));
                    }
                    else {
                        holder.descriptionText.setText(context.getResources().getString(R.string.item_charge_type_direct) + " " + context.getResources().getString(R.string.tomani, NumberFormatter.addThousandsSeparators((Integer.parseInt(currentTransaction.getAmount()) / 10) + "")));

                    }
                }

            }
            else {

                // A charge that is not a top-up is labelled as a code charge.
                holder.descriptionText.setText(context.getResources().getString(R.string.code_charge) + " " + context.getResources().getString(R.string.tomani, NumberFormatter.addThousandsSeparators((Integer.parseInt(currentTransaction.getAmount()) / 10) + "")));
            }
        }
        // A present resultCode decides: "0" is success and any other value is failure. Only when
        // it is null does the nested result's success flag count, and a null result means failure.
        if (currentTransaction.getResultCode() != null && currentTransaction.getResultCode().equals("0")) {
            holder.statusImage.setImageResource(R.drawable.ic_success);
            holder.statusText.setText(context.getResources().getString(R.string.success));
        }
        else if (currentTransaction.getResultCode() != null)   {
            holder.statusImage.setImageResource(R.drawable.ic_fail);
            holder.statusText.setText(context.getResources().getString(R.string.failed));
        }
        else if (currentTransaction.getResultCode() ==null && currentTransaction.getResult()!=null && currentTransaction.getResult().isSuccess()) {
            holder.statusImage.setImageResource(R.drawable.ic_success);
            holder.statusText.setText(context.getResources().getString(R.string.success));
        }
        else {
            holder.statusImage.setImageResource(R.drawable.ic_fail);
            holder.statusText.setText(context.getResources().getString(R.string.failed));
        }

        // Non-pinnable rows hide the pin button. Pinned rows show the unpin icon on a highlighted
        // background and unpinned rows the pin icon on white, so a recycled row is reset either
        // way.
        if(currentTransaction.isPinnable())
        {
            holder.pinButton.setVisibility(View.VISIBLE);
            if( currentTransaction.isPinned_to_top())
            {
                holder.pinButton.setImageResource(R.drawable.ic_pin_off);
                holder.rowLayout.setBackgroundColor(context.getResources().getColor(R.color.trx_lay_out));
                // Each bind of a pinned row writes its id under PIN_ID, so the stored value is
                // that of the last pinned row drawn.
                PrefsHelper.putString(context, "PIN_ID",currentTransaction.get_id() );
            }
            else {
                holder.pinButton.setImageResource(R.drawable.ic_pin_on);
                holder.rowLayout.setBackgroundColor(context.getResources().getColor(R.color.colorWhite));
            }
        }
        else {
            holder.pinButton.setVisibility(View.GONE);
        }




    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    /**
     * The dialog text is the parsed error object's id field, trimmed; when that field is null, the
     * dialog shows an empty message. Its only button closes the current dialog.
     */
    private void showPinError(PinToTopTrx trx, Context context) {

        String message = "";

        if (trx.getMongo_id() != null)
            message = trx.getMongo_id();
        message = message.trim();
        DialogHelper.showCustomDialog(context, context.getString(R.string.error),
                message, null, true, false, null, context.getString(R.string.confirm),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        DialogHelper.dismissCurrentDialog();
                    }
                }, null,
                null, null, null);


    }
}
