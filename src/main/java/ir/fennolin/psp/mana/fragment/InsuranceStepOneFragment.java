/*
 * Runs the first step of an insurance wizard: it builds the screen from item views, loads country,
 * trip-duration and commitment lists into spinners, collects the applicant's details, birthday and
 * a passport image, and requests matching insurance offers. The three lists and the last submitted
 * InsuranceCheckModel live in mainActivity.wizardData, so returning to this screen reuses the
 * cached lists and refills the form through restoreCheckModel. On the check button, validateInput
 * must succeed first, because it is what publishes checkModel to wizardData, and
 * fetchInsuranceList sends that stored model. A successful response is stored in wizardData and
 * opens InsuranceStepTwoFragment, while a failed one is parsed into an error dialog. requestDone
 * tells the progress dialog's callbacks whether the request has finished.
 */
package ir.fennolin.psp.mana.fragment;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.gson.Gson;

import ir.fennolin.psp.mana.R;
import ir.fennolin.psp.mana.activity.MainActivity;
import ir.fennolin.psp.mana.api.InsuranceService;
import ir.fennolin.psp.mana.api.UpdateChecker;
import ir.fennolin.psp.mana.callback.ToggleCallbacks;
import ir.fennolin.psp.mana.component.CustomNumberPicker;
import ir.fennolin.psp.mana.data.dto.BaseItem;
import ir.fennolin.psp.mana.data.dto.ItemViewFactory;
import ir.fennolin.psp.mana.firebase.AnalyticsTracker;
import ir.fennolin.psp.mana.model.CommitmentListModel;
import ir.fennolin.psp.mana.model.CommitmentModel;
import ir.fennolin.psp.mana.model.CountryModel;
import ir.fennolin.psp.mana.model.DurationModel;
import ir.fennolin.psp.mana.model.InsuranceCheckModel;
import ir.fennolin.psp.mana.model.InsuranceCountryList;
import ir.fennolin.psp.mana.model.InsuranceErrorModel;
import ir.fennolin.psp.mana.model.InsuranceListModel;
import ir.fennolin.psp.mana.model.TripDurationListModel;
import ir.fennolin.psp.mana.networking.volley.VolleyCallback;
import ir.fennolin.psp.mana.util.ApiUtils;
import ir.fennolin.psp.mana.util.DateFormatter;
import ir.fennolin.psp.mana.util.DialogHelper;
import ir.fennolin.psp.mana.util.FontUtils;
import ir.fennolin.psp.mana.util.InputValidator;
import ir.fennolin.psp.mana.util.NetworkUtils;
import ir.fennolin.psp.mana.util.PermissionHelper;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Map;

public class InsuranceStepOneFragment extends BottomFragment {
    Spinner countrySpinner, tripDurationSpinner, commitmentSpinner;
    VolleyCallback<InsuranceListModel> insuranceListCallback;
    EditText lastNameEdit, firstNameEdit, nationalCodeEdit, phoneEdit,
            cellPhoneEdit, emailEdit, addressEdit;
    TextView birthDayTextView, passportImageView, boldTitleView;
    InsuranceCheckModel checkModel;
    /**
     * Passport image as a JPEG data URI, set by onActivityResult or restored from the saved model;
     * validateInput rejects the form while it is empty.
     */
    String base64Image;
    Button checkButton;
    private CustomNumberPicker yearPicker;
    private CustomNumberPicker monthPicker;
    private CustomNumberPicker dayPicker;
    private LinearLayout overlayContainer;
    UpdateChecker screenTracker = new UpdateChecker(mainActivity);
    /**
     * Year values and their labels for the birthday picker, kept index-aligned; fillYears rebuilds
     * both each time the picker opens, as fillDays and fillMonths do for the other two label
     * arrays.
     */
    private int[] years = new int[100];
    private String[] yearLabels = new String[100];
    private String[] monthLabels = new String[12];
    private String[] dayLabels = new String[31];
    /**
     * Shared between insuranceListCallback and the progress dialog's onDisable: reset to false
     * when a request starts and set true when it succeeds or fails, so onDisable dismisses the
     * dialog only after a response.
     */
    boolean requestDone = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        new AnalyticsTracker(mainActivity).logActivityView("Insurance Step One Page", "32");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final ViewGroup root = (ViewGroup) inflater.inflate(R.layout.base_fragment, container, false);
        // Each map key becomes the id of the view built from its item, which the later
        // findViewById calls rely on.
        final Map<Integer, BaseItem> its = mainActivity.buildInsuranceStepItems();
        int size = its.size();
        int i = 1;
        for (Map.Entry<Integer, BaseItem> item : its.entrySet()) {
            View v = ItemViewFactory.makeView(item.getValue(), root, inflater);
            // Entries whose item yields no view are skipped, but i still advances, so i counts map
            // entries, not added views.
            if (v != null) {
                v.setId(item.getKey());
                // Every entry except the last gets applyNegativeMargin; with three entries, i = 1
                // and 2 are adjusted and i = 3 is not. If the final entry yields no view, the last
                // view actually added still keeps its adjustment.
                if (i < size) {
                    applyNegativeMargin(v);
                }
                root.addView(v);
            }
            i++;
        }

        boldTitleView = (TextView) root.findViewById(R.id.insurance_bold_title);
        boldTitleView.setTypeface(FontUtils.getTypeface(mainActivity));
        passportImageView = (TextView) root.findViewById(R.id.insurance_passport_image);

        // With all three lists already cached the form is built at once; otherwise all three are
        // requested again, even ones already cached, without waiting on each other.
        if (mainActivity.wizardData.insuranceTripDurationList != null &&
                mainActivity.wizardData.insuranceCountryList != null &&
                mainActivity.wizardData.insuranceCommitmentList != null) {
            initViews(root);
        } else {
            // Each success stores its list and calls initViews, so initViews may run up to three
            // times; the spinners get adapters only on the call that finds all three lists
            // present. A failure only shows a toast and leaves the spinners unfilled.
            VolleyCallback<InsuranceCountryList> callback1 = new VolleyCallback<InsuranceCountryList>() {
                @Override
                public void onSuccess(InsuranceCountryList response) {
                    setCountryList(response);
                }

                public void setCountryList(InsuranceCountryList insuranceCountryList) {
                    mainActivity.wizardData.insuranceCountryList = insuranceCountryList;
                    initViews(root);
                }

                @Override
                public void onError(VolleyError message) {
                    DialogHelper.showToast(ApiUtils.getErrorMessage(mainActivity, message), mainActivity);
                }
            };
            InsuranceService.fetchCountryList(mainActivity, callback1);

            VolleyCallback<TripDurationListModel> callback2 = new VolleyCallback<TripDurationListModel>() {
                @Override
                public void onSuccess(TripDurationListModel response) {
                    setTripDurations(response);
                }

                public void setTripDurations(TripDurationListModel insuranceTripDurationList) {
                    mainActivity.wizardData.insuranceTripDurationList = insuranceTripDurationList;
                    initViews(root);
                }

                @Override
                public void onError(VolleyError message) {
                    DialogHelper.showToast(ApiUtils.getErrorMessage(mainActivity, message), mainActivity);
                }
            };
            InsuranceService.fetchTripDurations(mainActivity, callback2);

            VolleyCallback<CommitmentListModel> callback3 = new VolleyCallback<CommitmentListModel>() {
                @Override
                public void onSuccess(CommitmentListModel response) {
                    setCommitments(response);
                }

                public void setCommitments(CommitmentListModel insuranceCommitmentList) {
                    mainActivity.wizardData.insuranceCommitmentList = insuranceCommitmentList;
                    initViews(root);
                }

                @Override
                public void onError(VolleyError message) {
                    DialogHelper.showToast(ApiUtils.getErrorMessage(mainActivity, message), mainActivity);
                }
            };
            InsuranceService.fetchCommitments(mainActivity, callback3);
        }

        LinearLayout layout = (LinearLayout) root.findViewById(R.id.insurance_body_layout);
        // Touches on the form body hide the soft keyboard; returning false leaves the event
        // unconsumed so child views still receive it.
        layout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                FontUtils.hideKeyboard(view, mainActivity);
                return false;
            }
        });

        checkButton = (Button) root.findViewById(R.id.insurance_check);

        insuranceListCallback = new VolleyCallback<InsuranceListModel>() {
            @Override
            public void onSuccess(InsuranceListModel response) {
                handleInsuranceList(response);
            }

            // Dismisses both dialogs, stores the offer list for the next step and marks
            // requestDone before calling fillItemViews and switching to InsuranceStepTwoFragment.
            public void handleInsuranceList(InsuranceListModel insuranceListModel) {
                DialogHelper.dismissCancelDialog();
                DialogHelper.dismissProgressDialog();
                mainActivity.wizardData.insuranceListModel = insuranceListModel;
                requestDone = true;
                fillItemViews(root, 114);
                mainActivity.showTopFragment(new InsuranceStepTwoFragment());
            }

            @Override
            public void onError(VolleyError message) {
                try {
                    // The error body is decoded with the charset from its headers, and every '['
                    // and ']' is removed so a body like [{...}] parses as one InsuranceErrorModel
                    // object; brackets inside field messages are removed as well.
                    String json = new String(message.networkResponse.data,
                            HttpHeaderParser.parseCharset(message.networkResponse.headers)).replace("[", "").replace("]", "");
                    InsuranceErrorModel errorModel = new Gson().fromJson(json, InsuranceErrorModel.class);
                    showErrorDialog(errorModel, mainActivity);

                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    DialogHelper.showToast(ApiUtils.getErrorMessage(mainActivity, message), mainActivity);
                }
                // Set after either outcome so onDisable can dismiss the progress dialog.
                requestDone = true;

            }
        };

        checkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // validateInput runs first because it copies the form into
                // wizardData.insuranceCheckModel, which is the model the request sends.
                if (validateInput()) {
                    if (NetworkUtils.isConnected(mainActivity)) {
                        // Reset before sending so onDisable waits for this request's response.
                        requestDone = false;
                        InsuranceService.fetchInsuranceList(mainActivity, insuranceListCallback, mainActivity.wizardData.insuranceCheckModel);
                        // The dialog's onEnable cancels the activity's InsuranceService requests,
                        // and onDisable dismisses the dialog only once requestDone is set.
                        DialogHelper.showProgressDialog(mainActivity, true, getString(R.string.please_wait), new ToggleCallbacks() {
                            @Override
                            public void onEnable() {
                                InsuranceService.cancelRequests(mainActivity);
                            }

                            @Override
                            public void onDisable() {
                                if (requestDone) {
                                    Log.d("dialog", "onShow: dismiss dialog");
                                    DialogHelper.dismissProgressDialog();
                                }
                            }
                        });
                    } else {
                        DialogHelper.showToast(getString(R.string.error_internet_access), mainActivity);
                    }
                }
            }
        });
        passportImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With read access granted the gallery opens directly; otherwise a permission
                // request with code 8 is made, which onRequestPermissionsResult matches before
                // opening the gallery. Below Jelly Bean nothing happens when the permission is
                // missing.
                if (PermissionHelper.hasPermission(mainActivity, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                    openGallery();
                } else {
                    if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        PermissionHelper.requestPermissionFromFragment(InsuranceStepOneFragment.this,
                                Manifest.permission.READ_EXTERNAL_STORAGE,
                                8,
                                getString(R.string.write_permission_message),
                                null);
                    }
                }
            }
        });
        return root;
    }

    private void initViews(ViewGroup root) {
        // Replaced on every call, including each repeated call from the three list callbacks.
        checkModel = new InsuranceCheckModel();
        countrySpinner = (Spinner) root.findViewById(R.id.country_spinner);
        tripDurationSpinner = (Spinner) root.findViewById(R.id.trip_durationSp);
        commitmentSpinner = (Spinner) root.findViewById(R.id.commitmentSp);

        lastNameEdit = (EditText) root.findViewById(R.id.insurance_last_name);
        firstNameEdit = (EditText) root.findViewById(R.id.insurance_first_name);
        nationalCodeEdit = (EditText) root.findViewById(R.id.insurance_national_code);
        phoneEdit = (EditText) root.findViewById(R.id.insurance_phone);
        cellPhoneEdit = (EditText) root.findViewById(R.id.insurance_cell_phone);
        emailEdit = (EditText) root.findViewById(R.id.insurance_email);
        addressEdit = (EditText) root.findViewById(R.id.insurance_address);
        birthDayTextView = (TextView) root.findViewById(R.id.birth_day_text_view);

        lastNameEdit.setTypeface(FontUtils.getTypeface(mainActivity));
        firstNameEdit.setTypeface(FontUtils.getTypeface(mainActivity));
        emailEdit.setTypeface(FontUtils.getTypeface(mainActivity));
        addressEdit.setTypeface(FontUtils.getTypeface(mainActivity));

        if (mainActivity.wizardData.insuranceTripDurationList != null &&
                mainActivity.wizardData.insuranceCountryList != null &&
                mainActivity.wizardData.insuranceCommitmentList != null) {
            ArrayList<CountryModel> countryModelArrayList = mainActivity.wizardData.insuranceCountryList.getCountries();
            ArrayList<DurationModel> durationModelArrayList = mainActivity.wizardData.insuranceTripDurationList.getDurations();
            ArrayList<CommitmentModel> commitmentModelArrayList = mainActivity.wizardData.insuranceCommitmentList.getCommitments();

            // ArrayAdapter renders each model row with its toString.
            ArrayAdapter countryAdapter = new ArrayAdapter(mainActivity, R.layout.spinner_dropdown_item, countryModelArrayList);
            countrySpinner.setAdapter(countryAdapter);

            ArrayAdapter durationAdapter = new ArrayAdapter(mainActivity, R.layout.spinner_dropdown_item, durationModelArrayList);
            tripDurationSpinner.setAdapter(durationAdapter);

            ArrayAdapter commitmentAdapter = new ArrayAdapter(mainActivity, R.layout.spinner_dropdown_item, commitmentModelArrayList);
            commitmentSpinner.setAdapter(commitmentAdapter);

            // A model saved by an earlier successful validation refills the form, restoring
            // spinner choices, text fields and the image.
            if (mainActivity.wizardData.insuranceCheckModel != null)
                restoreCheckModel();
        }

        birthDayTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FontUtils.hideKeyboard(v, mainActivity);
                showBirthDayPicker();
            }
        });
    }

    private void showBirthDayPicker() {
        // The picker is drawn into the activity's shared overlay container; removeAllViews clears
        // whatever was inflated there before, so repeated opens don't stack pickers.
        overlayContainer = (LinearLayout) mainActivity.findViewById(R.id.overlay_container);
        overlayContainer.removeAllViews();
        overlayContainer.setVisibility(View.VISIBLE);

        fillYears();
        fillDays();
        fillMonths();

        LayoutInflater inflater = LayoutInflater.from(mainActivity);
        inflater.inflate(R.layout.birth_day_picker, overlayContainer, true);
        yearPicker = (CustomNumberPicker) overlayContainer.findViewById(R.id.year);
        monthPicker = (CustomNumberPicker) overlayContainer.findViewById(R.id.month);
        dayPicker = (CustomNumberPicker) overlayContainer.findViewById(R.id.day);
        Button selectDateBtn = (Button) overlayContainer.findViewById(R.id.select_date_btn);

        yearPicker.setVisibility(View.VISIBLE);
        // Picker values are the real years, and the 100 labels match the 100 values from years[0]
        // to years[99], as setDisplayedValues needs one label per value. If the current year is
        // 1400, the range is 1300 to 1399, so the current year itself is not offered.
        yearPicker.setMinValue(years[0]);
        yearPicker.setMaxValue(years[years.length - 1]);
        yearPicker.setDisplayedValues(yearLabels);
        applyDividerStyle(yearPicker);

        monthPicker.setVisibility(View.VISIBLE);
        monthPicker.setMinValue(1);
        monthPicker.setMaxValue(monthLabels.length);
        monthPicker.setDisplayedValues(monthLabels);
        applyDividerStyle(monthPicker);

        dayPicker.setVisibility(View.VISIBLE);
        // Days run 1 to 31 whatever month is chosen.
        dayPicker.setMinValue(1);
        dayPicker.setMaxValue(dayLabels.length);
        dayPicker.setDisplayedValues(dayLabels);
        applyDividerStyle(dayPicker);


        selectDateBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The date is written as year/month/day with two-digit month and day: year 1370,
                // month 5, day 9 gives 1370/05/09. validateInput later checks only that this text
                // is non-empty.
                birthDayTextView.setText(yearPicker.getValue() + "/" + formatMonth(monthPicker.getValue()) + "/" + formatDay(dayPicker.getValue()));
                hideBirthDayPicker();
            }
        });
    }

    private void hideBirthDayPicker() {
        // Only hides the overlay; the inflated picker stays in it until the next
        // showBirthDayPicker clears it.
        overlayContainer.setVisibility(View.GONE);
    }

    private void openGallery() {
        // Request code 100 must match the check in onActivityResult.
        Intent Gallery = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(Gallery, 100);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Opens the gallery only for request code 8 with a granted first result; an empty result
        // array is ignored.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED
                && requestCode == 8) {
            openGallery();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        screenTracker.checkUpdate();
    }

    private void fillYears() {
        years = new int[100];
        yearLabels = new String[100];
        // Starts 100 years before the year DateFormatter.getCurrentPersianYear returns; that
        // string is parsed as an int, so a non-numeric value throws NumberFormatException.
        int year = Integer.parseInt(DateFormatter.getCurrentPersianYear()) - 100;
        for (int i = 0; i < 100; i++) {
            yearLabels[i] = String.valueOf(year);
            years[i] = year;
            year++;
        }
    }

    /**
     * Checks run in this order: country, duration, commitment, birthday, the seven text fields,
     * national code, mobile, email, then the passport image. The first failure shows a toast and
     * returns false. checkModel is published to wizardData only when every check passes. Phone,
     * names and address are checked only for being non-empty.
     */
    private boolean validateInput() {
        // Becomes true only after every check, since each failing branch returns early.
        boolean isDataValid = false;
        if (mainActivity.wizardData.insuranceCountryList != null) {
            // Each selected spinner model is stored twice: its id or value for the request, and
            // the whole model as a preload that restoreCheckModel later matches by equality.
            CountryModel countryModel = (CountryModel) countrySpinner.getSelectedItem();
            checkModel.setCountry_id(countryModel.getId());
            checkModel.setCountryPreload(countryModel);
        } else {
            DialogHelper.showToast(getString(R.string.error_empty_fields), mainActivity);
            return false;
        }
        if (mainActivity.wizardData.insuranceTripDurationList != null) {
            DurationModel durationModel = (DurationModel) tripDurationSpinner.getSelectedItem();
            checkModel.setDuration_id(durationModel.getId());
            checkModel.setDurationPreload(durationModel);
        } else {
            DialogHelper.showToast(getString(R.string.error_empty_fields), mainActivity);
            return false;
        }
        if (mainActivity.wizardData.insuranceCommitmentList != null) {
            CommitmentModel commitmentModel = (CommitmentModel) commitmentSpinner.getSelectedItem();
            checkModel.setCommitment_value(String.valueOf(commitmentModel.getValue()));
            checkModel.setCommitment_currency_code(commitmentModel.getCurrency_code());
            checkModel.setCommitmentPreload(commitmentModel);
        } else {
            DialogHelper.showToast(getString(R.string.error_empty_fields), mainActivity);
            return false;
        }

        if (!birthDayTextView.getText().equals(""))
            checkModel.setBirthday(birthDayTextView.getText().toString());
        else {
            DialogHelper.showToast(getString(R.string.error_empty_fields), mainActivity);
            return false;
        }

        // Names, address and phone are copied into checkModel before the format checks, so a later
        // failure still leaves them set on checkModel, though not published to wizardData.
        if (!InputValidator.isEmpty(lastNameEdit.getText().toString()) &&
                !InputValidator.isEmpty(firstNameEdit.getText().toString()) &&
                !InputValidator.isEmpty(nationalCodeEdit.getText().toString()) &&
                !InputValidator.isEmpty(phoneEdit.getText().toString()) &&
                !InputValidator.isEmpty(cellPhoneEdit.getText().toString()) &&
                !InputValidator.isEmpty(emailEdit.getText().toString()) &&
                !InputValidator.isEmpty(addressEdit.getText().toString())
                ) {
            checkModel.setFirst_name(firstNameEdit.getText().toString());
            checkModel.setLast_name(lastNameEdit.getText().toString());
            checkModel.setAddress(addressEdit.getText().toString());
            checkModel.setPhone(phoneEdit.getText().toString());
            if (InputValidator.isValidNationalCode(nationalCodeEdit.getText().toString())) {
                checkModel.setNational_code(nationalCodeEdit.getText().toString());
            } else {
                DialogHelper.showToast(getString(R.string.invalid_national_code), mainActivity);
                return false;
            }
            if (InputValidator.isValidMobile(cellPhoneEdit.getText().toString())) {
                checkModel.setCellphone(cellPhoneEdit.getText().toString());
            } else {
                DialogHelper.showToast(getString(R.string.error_valid_mobile), mainActivity);
                return false;
            }
            if (InputValidator.isValidEmail(emailEdit.getText().toString())) {
                checkModel.setEmail(emailEdit.getText().toString());
            } else {
                DialogHelper.showToast(getString(R.string.invalid_email), mainActivity);
                return false;
            }
        } else {
            DialogHelper.showToast(getString(R.string.error_empty_fields), mainActivity);
            return false;
        }

        // base64Image comes from onActivityResult or from restoreCheckModel, so a restored form
        // passes without picking the image again.
        if (!InputValidator.isEmpty(base64Image)) {
            checkModel.setBase64_encoded_image(base64Image);
            isDataValid = true;
        } else {
            DialogHelper.showToast(getString(R.string.error_empty_fields), mainActivity);
            return false;
        }
        if (isDataValid) mainActivity.wizardData.insuranceCheckModel = checkModel;
        return isDataValid;
    }

    private String formatDay(int day) {
        // Zero-pads single digits: 7 becomes "07", 12 stays "12"; formatMonth below works the same
        // way.
        return day < 10 ? "0" + day : String.valueOf(day);
    }

    private void fillDays() {
        // Labels 1 to 31 match the day picker's range, so label index i shows value i + 1.
        int day = 1;
        dayLabels = new String[31];
        for (int i = 0; i < 31; i++) {
            dayLabels[i] = String.valueOf(day);
            day++;
        }

    }

    private String formatMonth(int month) {
        return month < 10 ? "0" + month : String.valueOf(month);
    }

    private void fillMonths() {
        int month = 1;
        monthLabels = new String[12];
        for (int i = 0; i < 12; i++) {
            monthLabels[i] = String.valueOf(month);
            month++;
        }
    }

    private void showErrorDialog(InsuranceErrorModel model, Context context) {
        // Joins the four field messages the server can return, skipping null ones, one per line;
        // trim drops the final newline. With only birthday and duration set, the text is the
        // birthday message, a newline, then the duration message; with none set, the dialog shows
        // an empty message.
        String errorText = "";
        if (model.getBirthday() != null) errorText = errorText + model.getBirthday() + "\n";
        if (model.getCommitment_value() != null)
            errorText = errorText + model.getCommitment_value() + "\n";
        if (model.getCountry_id() != null) errorText = errorText + model.getCountry_id() + "\n";
        if (model.getDuration_id() != null) errorText = errorText + model.getDuration_id() + "\n";
        errorText = errorText.trim();
        // The confirm button only dismisses the dialog.
        DialogHelper.showCustomDialog(context, getString(R.string.error), errorText, null, true, false,
                null, getString(R.string.confirm), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        DialogHelper.dismissCurrentDialog();
                    }
                }, null, null, null, null);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the gallery pick started by openGallery with code 100 is handled; a cancelled pick
        // or null data leaves the previous image in place.
        if (requestCode == 100) {
            MainActivity mActivity = mainActivity;
            if (resultCode == Activity.RESULT_OK && data != null) {
                Uri imageUri = data.getData();
                try {
                    Bitmap bm = MediaStore.Images.Media.getBitmap(mActivity.getContentResolver(), imageUri);
                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    // The image is re-encoded as JPEG at quality 70, Base64-encoded without line
                    // breaks, then prefixed as a data URI and stored in both base64Image and
                    // checkModel.
                    bm.compress(Bitmap.CompressFormat.JPEG, 70, stream);
                    base64Image = Base64.encodeToString(stream.toByteArray(), Base64.NO_WRAP);
                    base64Image = "data:image/jpeg;base64," + base64Image;
                    checkModel.setBase64_encoded_image(base64Image);
                    // The passport view then shows a fixed status text.
                    passportImageView.setText("با موفقیت بارگذاری شد");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private void restoreCheckModel() {
        InsuranceCheckModel insuranceCheckModel = mainActivity.wizardData.insuranceCheckModel;
        // Each spinner is restored only when its list still contains an equal preload model;
        // otherwise it keeps its default first selection.
        if (mainActivity.wizardData.insuranceCountryList.getCountries().contains(insuranceCheckModel.getCountryPreload())) {
            countrySpinner.setSelection(mainActivity.wizardData.insuranceCountryList.getCountries().indexOf(insuranceCheckModel.getCountryPreload()));
        }
        if (mainActivity.wizardData.insuranceCommitmentList.getCommitments().contains(insuranceCheckModel.getCommitmentPreload())) {
            commitmentSpinner.setSelection(mainActivity.wizardData.insuranceCommitmentList.getCommitments().indexOf(insuranceCheckModel.getCommitmentPreload()));
        }
        if (mainActivity.wizardData.insuranceTripDurationList.getDurations().contains(insuranceCheckModel.getDurationPreload())) {
            tripDurationSpinner.setSelection(mainActivity.wizardData.insuranceTripDurationList.getDurations().indexOf(insuranceCheckModel.getDurationPreload()));
        }
        birthDayTextView.setText(insuranceCheckModel.getBirthday());
        lastNameEdit.setText(insuranceCheckModel.getLast_name());
        firstNameEdit.setText(insuranceCheckModel.getFirst_name());
        nationalCodeEdit.setText(insuranceCheckModel.getNational_code());
        phoneEdit.setText(insuranceCheckModel.getPhone());
        cellPhoneEdit.setText(insuranceCheckModel.getCellphone());
        emailEdit.setText(insuranceCheckModel.getEmail());
        addressEdit.setText(insuranceCheckModel.getAddress());
        // Restoring the image string lets validateInput pass its image check without a new pick.
        base64Image = insuranceCheckModel.getBase64_encoded_image();
    }

    @Override
    public void onRetry() {
        // Hides an open birthday picker instead of running the default retry; overlayContainer
        // stays null until the picker has been opened once.
        if (overlayContainer != null && overlayContainer.getVisibility() == View.VISIBLE) {
            hideBirthDayPicker();
        } else {
            super.onRetry();
        }
    }

    // Swaps the picker's private selection divider drawable through reflection
    private void applyDividerStyle(NumberPicker numberPicker) {
        // Searches NumberPicker's own declared fields for mSelectionDivider; if no field has that
        // name, the picker keeps its default divider. The loop stops after the first match.
        Field[] pickerFields = NumberPicker.class.getDeclaredFields();
        for (Field pf : pickerFields) {
            if (pf.getName().equals("mSelectionDivider")) {
                pf.setAccessible(true);
                try {
                    // Each reflection or resource failure is logged and leaves the divider
                    // unchanged.
                    pf.set(numberPicker, getResources().getDrawable(R.drawable.number_picker_divider));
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
