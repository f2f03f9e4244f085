/*
 * Edits a saved card's holder name and optional expiry date, then sends the change to the server.
 * onCreate reads the card as JSON text from the intent, fills the form and wires two listeners.
 * Tapping the date opens an overlay of month and year pickers built by showExpirationPicker. The
 * update button shows a progress dialog and calls CardApi with the edited values. One callback
 * finishes with result code 2 on success or turns per-field JSON errors into toasts, and
 * requestDone is shared between that callback and the progress dialog's hooks.
 */
package ir.fennolin.psp.mana.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.gson.Gson;

import ir.fennolin.psp.mana.R;
import ir.fennolin.psp.mana.api.CardApi;
import ir.fennolin.psp.mana.application.ApiEndpoints;
import ir.fennolin.psp.mana.callback.ToggleCallbacks;
import ir.fennolin.psp.mana.component.CustomNumberPicker;
import ir.fennolin.psp.mana.model.AddCardResponse;
import ir.fennolin.psp.mana.model.CardModel;
import ir.fennolin.psp.mana.networking.volley.VolleyCallback;
import ir.fennolin.psp.mana.util.ApiUtils;
import ir.fennolin.psp.mana.util.DateFormatter;
import ir.fennolin.psp.mana.util.DialogHelper;
import ir.fennolin.psp.mana.util.FontUtils;
import ir.fennolin.psp.mana.util.HeaderBinder;
import ir.fennolin.psp.mana.util.LevelWaveController;

import java.lang.reflect.Field;

import org.json.JSONObject;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class CardEditActivity extends Activity {
    /**
     * Public wave controller, set up in onCreate only after the content view exists.
     */
    public LevelWaveController helper = new LevelWaveController(this);

    /**
     * Both pickers stay null until the overlay has been opened once; the update button checks this
     * to decide whether to send an expiry.
     */
    private CustomNumberPicker monthPicker;
    private CustomNumberPicker yearPicker;
    private LinearLayout overlayContainer;
    /**
     * Six consecutive years starting at the current Persian year; years holds the numeric picker
     * range and yearLabels the displayed text, index for index.
     */
    private int[] years = new int[6];
    private String[] yearLabels = new String[6];
    private String[] monthLabels = new String[12];
    private TextView expirationDateView;
    private VolleyCallback<AddCardResponse> addCardCallback;
    /**
     * Reset to false before each request and set true by both callback branches; the progress
     * dialog's disable hook reads it.
     */
    private boolean requestDone;

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.edit_card_name_dialog);
        HeaderBinder.setupHeader(this);
        helper.setupWaveView();

        String cardModel = getIntent().getStringExtra("card_model");
        Gson gson = new Gson();
        // The card arrives as JSON text under "card_model" and is decoded once; the final instance
        // feeds both the form and the update URL.
        final CardModel cardModelInstance = gson.fromJson(cardModel, CardModel.class);
        TextView eighteenDigitNumber = (TextView) findViewById(R.id.card_number_edit);
        final EditText cardName = (EditText) findViewById(R.id.card_name_edit);
        expirationDateView = (TextView) findViewById(R.id.card_expiration_date);
        Button updateCard = (Button) findViewById(R.id.update_card);

        eighteenDigitNumber.setText(cardModelInstance.getNumber());
        cardName.setText(cardModelInstance.getHolder());
        if (cardModelInstance.isExpiration_date()) {
            expirationDateView.setText("**/**");
        }

        expirationDateView.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The keyboard is hidden first so it does not cover the picker overlay.
                        FontUtils.hideKeyboard(v, getApplicationContext());
                        showExpirationPicker();
                    }
                });

        // The card id is formatted into the endpoint pattern, and every update from this screen
        // uses that same URL.
        final String putUrl =
                String.format(ApiEndpoints.myCardPathFormatted, cardModelInstance.getId());

        addCardCallback =
                new VolleyCallback<AddCardResponse>() {
                    @Override
                    public void onSuccess(AddCardResponse result) {

                        DialogHelper.dismissProgressDialog();
                        DialogHelper.dismissCurrentDialog();
                        DialogHelper.dismissCancelDialog();
                        requestDone = true;
                        Intent mIntent = new Intent();
                        // The calling activity receives result code 2 with an empty intent; no
                        // card data is returned.
                        setResult(2, mIntent);
                        finish();
                    }

                    @Override
                    public void onError(VolleyError error) {
                        requestDone = true;

                        try {
                            // The error body is decoded with the charset named in the response
                            // headers. A missing network response, a non-JSON body or any other
                            // failure drops into the catch, which shows a generic message instead.
                            String response =
                                    new String(
                                            error.networkResponse.data,
                                            HttpHeaderParser.parseCharset(
                                                    error.networkResponse.headers));
                            JSONObject errors = new JSONObject(response);

                            // Stripping quotes and brackets turns a value such as ["Invalid
                            // month"] into Invalid month; each of the three fields that is present
                            // and non-empty gets its own toast.
                            if (errors.has("expiration_month")
                                    && !errors.get("expiration_month").toString().equals("")) {
                                DialogHelper.showToast(
                                        errors.get("expiration_month")
                                                .toString()
                                                .replace("\"", "")
                                                .replace("[", "")
                                                .replace("]", ""),
                                        getApplicationContext());
                            }
                            if (errors.has("expiration_year")
                                    && !errors.get("expiration_year").toString().equals("")) {
                                DialogHelper.showToast(
                                        errors.get("expiration_year")
                                                .toString()
                                                .replace("\"", "")
                                                .replace("[", "")
                                                .replace("]", ""),
                                        getApplicationContext());
                            }
                            if (errors.has("holder")
                                    && !errors.get("holder").toString().equals("")) {
                                DialogHelper.showToast(
                                        errors.get("holder")
                                                .toString()
                                                .replace("\"", "")
                                                .replace("[", "")
                                                .replace("]", ""),
                                        getApplicationContext());
                            }
                        } catch (Exception e) {
                            DialogHelper.showToast(
                                    ApiUtils.getErrorMessage(getApplicationContext(), error),
                                    getApplicationContext());
                        }
                    }
                };
        updateCard.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        requestDone = false;
                        DialogHelper.showProgressDialog(
                                CardEditActivity.this,
                                false,
                                getString(R.string.please_wait),
                                new ToggleCallbacks() {
                                    @Override
                                    public void onEnable() {
                                        // Cancels CardApi requests belonging to this activity.
                                        CardApi.cancelRequests(CardEditActivity.this);
                                    }

                                    @Override
                                    public void onDisable() {
                                        // Dismisses only once a request has finished; while
                                        // requestDone is false the dialog stays up.
                                        if (requestDone) {
                                            DialogHelper.dismissProgressDialog();
                                        }
                                    }
                                });
                        // The year is reduced to two digits: a year ending in 05 gives 5 after %
                        // 100 and is sent as "05", and month 7 is sent as "07". If the overlay was
                        // never opened, both expiry fields are sent as empty strings.
                        if (yearPicker != null && monthPicker != null)
                            CardApi.addCardWithExpiry(
                                    CardEditActivity.this,
                                    addCardCallback,
                                    putUrl,
                                    cardName.getText().toString(),
                                    formatYear(yearPicker.getValue() % 100),
                                    formatMonth(monthPicker.getValue()));
                        else
                            CardApi.addCardWithExpiry(
                                    CardEditActivity.this, addCardCallback, putUrl, cardName.getText().toString(), "", "");
                    }
                });
    }

    private void showExpirationPicker() {
        // Show expiration date overlay
        overlayContainer = (LinearLayout) findViewById(R.id.overlay_container);
        // The overlay is rebuilt on every open; removeAllViews stops a second open from stacking
        // another copy of the picker layout.
        overlayContainer.removeAllViews();
        overlayContainer.setVisibility(View.VISIBLE);
        // Year
        fillYearRange();
        // Month
        fillMonthLabels();

        LayoutInflater inflater = LayoutInflater.from(this);
        // With attachToRoot true, the inflated pickers are added straight into the overlay
        // container, which is why they are looked up through overlayContainer below.
        inflater.inflate(
                R.layout.card_expiration_date_picker, overlayContainer, true);

        yearPicker = (CustomNumberPicker) overlayContainer.findViewById(R.id.card_year);
        monthPicker = (CustomNumberPicker) overlayContainer.findViewById(R.id.card_month);
        final Button selectDateBtn = (Button) overlayContainer.findViewById(R.id.select_date_btn);

        yearPicker.setVisibility(View.VISIBLE);
        // The range uses the real year numbers while the wheel shows yearLabels; the labels array
        // must hold exactly max - min + 1 = 6 entries, which fillYearRange provides.
        yearPicker.setMinValue(years[0]);
        yearPicker.setMaxValue(years[5]);
        yearPicker.setDisplayedValues(yearLabels);
        setDividerDrawable(yearPicker);

        monthPicker.setVisibility(View.VISIBLE);
        // Values 1 to 12 map one-to-one onto monthLabels "1" to "12".
        monthPicker.setMinValue(1);
        monthPicker.setMaxValue(12);
        monthPicker.setDisplayedValues(monthLabels);
        setDividerDrawable(monthPicker);

        selectDateBtn.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Shown as year/month, e.g. "05/07". Only the label changes here; the
                        // values sent are read from the pickers again when update is tapped.
                        expirationDateView.setText(
                                formatYear(yearPicker.getValue() % 100)
                                        + "/"
                                        + formatMonth(monthPicker.getValue()));
                        hideOverlay();
                    }
                });
    }

    private void hideOverlay() {
        overlayContainer.setVisibility(View.GONE);
    }

    private void fillYearRange() {
        // The year string is parsed into two counters that advance together, so years[i] and
        // yearLabels[i] always hold the same number.
        int firstYear = Integer.parseInt(DateFormatter.getCurrentPersianYear());
        int displayedYear = Integer.parseInt(DateFormatter.getCurrentPersianYear());
        for (int i = 0; i < years.length; i++) {
            yearLabels[i] = String.valueOf(displayedYear);
            years[i] = firstYear;
            displayedYear++;
            firstYear++;
        }
    }

    private String formatYear(int year) {
        // Zero-pads to two digits: 3 becomes "03" and 12 stays "12"; formatMonth does the same for
        // months.
        return year < 10 ? "0" + year : String.valueOf(year);
    }

    private String formatMonth(int month) {
        return month < 10 ? "0" + month : String.valueOf(month);
    }

    private void fillMonthLabels() {
        int monthNumber = 1;
        for (int i = 0; i < monthLabels.length; i++) {
            monthLabels[i] = String.valueOf(monthNumber);
            monthNumber++;
        }
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open expiry overlay; only a second press leaves the screen.
        if (overlayContainer != null && overlayContainer.getVisibility() == View.VISIBLE) {
            hideOverlay();
        } else {
            super.onBackPressed();
        }
    }

    // Replaces the picker's private selection divider through reflection
    private void setDividerDrawable(NumberPicker np) {
        // Scans NumberPicker's own declared fields for one named mSelectionDivider. If no field by
        // that name exists nothing changes, and the loop stops after the first match.
        Field[] pickerFields = NumberPicker.class.getDeclaredFields();
        for (Field pf : pickerFields) {
            if (pf.getName().equals("mSelectionDivider")) {
                pf.setAccessible(true);
                try {
                    // Any failure is only logged, so the picker keeps its default divider.
                    pf.set(np, getResources().getDrawable(R.drawable.number_picker_divider));
                } catch (IllegalArgumentException e) {
                    Log.v("hgj", "Illegal Argument Exception");
                    e.printStackTrace();
                } catch (Resources.NotFoundException e) {
                    Log.v("hgj", "Resources NotFound");
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    Log.v("hgj", "Illegal Access Exception");
                    e.printStackTrace();
                }
                break;
            }
        }
    }
}
