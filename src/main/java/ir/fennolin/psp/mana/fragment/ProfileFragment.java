/*
 * Shows the user's profile and lets the user edit and save it. setupViews binds the views and
 * starts a profile fetch. When the fetch succeeds, loadProfile reads the profile JSON kept in
 * preferences under USRINFORMATION, fills the fields, and requests the country and operator lists;
 * their callbacks fill the state, city and operator spinners. Saving runs collectProfileInfo,
 * which validates the fields and writes operator flags to preferences, and then saveProfile, which
 * posts the update and shows a cancellable progress dialog. The city-id map and the operator title
 * lists are filled by the list callbacks and read back by collectProfileInfo.
 */
package ir.fennolin.psp.mana.fragment;

import android.content.Context;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.AppCompatRadioButton;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseIntArray;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.Spinner;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustEvent;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.gson.Gson;

import ir.fennolin.psp.mana.R;
import ir.fennolin.psp.mana.api.UserService;
import ir.fennolin.psp.mana.application.ApiEndpoints;
import ir.fennolin.psp.mana.callback.ToggleCallbacks;
import ir.fennolin.psp.mana.data.dto.CityDto;
import ir.fennolin.psp.mana.data.dto.CountryDto;
import ir.fennolin.psp.mana.data.dto.CountryListDto;
import ir.fennolin.psp.mana.firebase.AnalyticsTracker;
import ir.fennolin.psp.mana.gesture.InteractionLogger;
import ir.fennolin.psp.mana.model.Operator;
import ir.fennolin.psp.mana.model.OperatorsModel;
import ir.fennolin.psp.mana.model.UserProfileErrorInfo;
import ir.fennolin.psp.mana.model.UserProfileInfo;
import ir.fennolin.psp.mana.networking.volley.VolleyCallback;
import ir.fennolin.psp.mana.util.ApiUtils;
import ir.fennolin.psp.mana.util.DateFormatter;
import ir.fennolin.psp.mana.util.DialogHelper;
import ir.fennolin.psp.mana.util.FontUtils;
import ir.fennolin.psp.mana.util.InputValidator;
import ir.fennolin.psp.mana.util.NetworkUtils;
import ir.fennolin.psp.mana.util.PrefsHelper;
import ir.fennolin.psp.mana.util.UserStateStore;

import java.util.ArrayList;
import java.util.List;

public class ProfileFragment extends BottomFragment {

    private EditText nameEditText, familyEditText, emailEditText, addressEditText;
    private Spinner genderSpinner, operatorSpinner, birthYearSpinner, birthMonthSpinner, birthDaySpinner, stateSpinner, citySpinner;
    /**
     * Map spinner positions to server ids. Position 0 is the "--" placeholder and position i holds
     * the id of list item i-1.
     */
    SparseIntArray countryIds = new SparseIntArray(), cityIds = new SparseIntArray();
    /**
     * First holds the saved city's server id. It is then overwritten with that city's position in
     * the city spinner when the city list of its country is built.
     */
    int selectedCityId = 0;
    /**
     * The 1-based state spinner position of the country that contains the saved city, or 0 when
     * there is none.
     */
    int selectedCountryId = 0;
    Button saveButton;
    private Button logOutButton;
    /**
     * The profile parsed in loadProfile, replaced by the submitted data after a confirmed save.
     * saveProfile compares each new submission against it.
     */
    private UserProfileInfo profileInfo;
    /**
     * Cleared when an update is sent and set only when the follow-up profile fetch succeeds. The
     * progress dialog's onDisable dismisses the dialog only while this is true.
     */
    private boolean dataSaved;
    private AppCompatRadioButton maleRadio, femaleRadio;

    /**
     * Counts taps on the change-server button and is never reset, so exactly one tap, the
     * thirteenth, toggles the environment.
     */
    int serverToggleCount = 0;
    /**
     * Backs the year spinner: index 0 is "--", then 100 year strings from newest to oldest, as
     * built by fillYears.
     */
    List<String> years = new ArrayList<>();

    private InteractionLogger tracker;
    private GestureDetector gestureDetector;

    /**
     * Parallel to operatorTitles: both start with "--", then hold one entry per operator in the
     * same order, so one spinner position indexes both lists. The spinner shows this list.
     */
    private List<String> operatorTitlesFarsi = new ArrayList<>();

    /**
     * Holds the plain titles, which are what gets sent to the server and compared when
     * preselecting or saving the operator.
     */
    private List<String> operatorTitles = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState) {
        ViewGroup container1 = (ViewGroup) inflater.inflate(R.layout.profile_fragment, container, false);
        // setupViews starts a profile request, so every new view triggers a fetch.
        setupViews(container1);
        return container1;
    }


    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        tracker = new InteractionLogger("Lottery");
        gestureDetector = new GestureDetector(mainActivity, tracker);
        new AnalyticsTracker(mainActivity).logActivityView("Profile Page", "4");
    }


    /**
     * Binds the views and listeners, then starts the profile fetch. The fetch callback calls
     * loadProfile, which writes into the edit texts, radio buttons and spinners bound here.
     */
    void setupViews(View view) {

        // Fills the list that the year adapter, built further down, wraps.
        fillYears();
        ArrayAdapter<CharSequence> genderAdapter = ArrayAdapter.createFromResource(mainActivity, R.array.gender_list, R.layout.spinner_item);
        genderAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        genderSpinner = (Spinner) view.findViewById(R.id.gender_spinner);
        genderSpinner.setAdapter(genderAdapter);

        nameEditText = (EditText) view.findViewById(R.id.profile_name_editText);
        familyEditText = (EditText) view.findViewById(R.id.profile_family_editText);
        emailEditText = (EditText) view.findViewById(R.id.profile_email_editText);
        emailEditText.setTypeface(FontUtils.getTypeface(mainActivity));
        addressEditText = (EditText) view.findViewById(R.id.profile_address_editText);
        addressEditText.setTypeface(FontUtils.getTypeface(mainActivity));
        maleRadio = (AppCompatRadioButton) view.findViewById(R.id.male);
        femaleRadio = (AppCompatRadioButton) view.findViewById(R.id.female);
        logOutButton = (Button) view.findViewById(R.id.buttonLogOut);
        birthYearSpinner = (Spinner) view.findViewById(R.id.years_spinner);
        operatorSpinner = (Spinner) view.findViewById(R.id.operators_spinner);

        ScrollView scrollView = (ScrollView) view.findViewById(R.id.profile_scroll_view);
        // Hides the keyboard on any touch of the scroll area. Returning false leaves the event to
        // the ScrollView, so scrolling still works.
        scrollView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                FontUtils.hideKeyboard(v, mainActivity);
                return false;
            }
        });
        AppCompatImageView imageView = (AppCompatImageView) view.findViewById(R.id.operator_info);
        imageView.setColorFilter(getResources().getColor(R.color.operator_info_icon), PorterDuff.Mode.SRC_IN);

        // The selected month position is stored as the birth month and restored from it, so this
        // resource's order defines the month numbers.
        ArrayAdapter<CharSequence> monthAdapter = ArrayAdapter.createFromResource(mainActivity, R.array.month_list, R.layout.spinner_item);

        monthAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        birthMonthSpinner = (Spinner) view.findViewById(R.id.birth_month_spinner);
        // Month and day stay disabled until a year other than "--" is chosen; the year listener
        // below switches them.
        birthMonthSpinner.setEnabled(false);
        birthMonthSpinner.setAdapter(monthAdapter);
        ArrayAdapter dayArrayAdapter = new ArrayAdapter(mainActivity, R.layout.spinner_item, getDayList());
        dayArrayAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        birthDaySpinner = (Spinner) view.findViewById(R.id.birth_day_spinner);
        birthDaySpinner.setEnabled(false);
        birthDaySpinner.setAdapter(dayArrayAdapter);
        stateSpinner = (Spinner) view.findViewById(R.id.state_spinner);
        citySpinner = (Spinner) view.findViewById(R.id.city_spinner);

        birthYearSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 is "--". Choosing it resets month and day to their first entries and
                // disables them.
                if (birthYearSpinner.getSelectedItemPosition() != 0) {
                    birthMonthSpinner.setEnabled(true);
                    birthDaySpinner.setEnabled(true);
                } else {
                    birthMonthSpinner.setSelection(0);
                    birthDaySpinner.setSelection(0);
                    birthMonthSpinner.setEnabled(false);
                    birthDaySpinner.setEnabled(false);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        ArrayAdapter yearsArrayAdapter = new ArrayAdapter(mainActivity, R.layout.spinner_item, years);
        birthYearSpinner.setAdapter(yearsArrayAdapter);

        // loadProfile ignores the response object and reads the profile JSON from preferences
        // instead.
        UserService.fetchAndStoreProfile(mainActivity, new VolleyCallback() {
            @Override
            public void onSuccess(Object response) {
                loadProfile();
            }

            @Override
            public void onError(VolleyError error) {
                DialogHelper.showToast(getString(R.string.error_loading_profile_fields), mainActivity);
            }
        });


        saveButton = (Button) view.findViewById(R.id.buttonSaveUserInfo);
        saveButton.requestFocus();
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // collectProfileInfo shows its own toast and returns null when validation fails.
                // It runs before the connectivity check, so its operator preferences are written
                // even when offline.
                final UserProfileInfo userProfileInfo = collectProfileInfo();
                //save data on server
                if (NetworkUtils.isConnected(mainActivity)) {
                    if (userProfileInfo != null)
                        saveProfile(userProfileInfo, v);
                } else DialogHelper.showToast(getString(R.string.error_internet_access), mainActivity);
            }
        });

        Button changeServer = (Button) view.findViewById(R.id.change_server);
        changeServer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                serverToggleCount++;
                // the thirteenth tap switches between the demo and the live server
                if (serverToggleCount == 13) {
                    if (ApiEndpoints.isDemoEnvironment())
                        ApiEndpoints.setDemoEnvironment(false);
                    else
                        ApiEndpoints.setDemoEnvironment(true);
                }
            }
        });

        logOutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The shown logout action only resets the wizard state through UserStateStore.
                UserStateStore.resetWizard(mainActivity);

            }
        });

    }

    /**
     * Does nothing when no profile JSON is stored. Otherwise it keeps the parsed profile for
     * saveProfile's comparison, fills the fields and birth date, and starts the country and
     * operator requests. Both callbacks capture this profile to preselect the saved city and
     * operator.
     */
    private void loadProfile() {
        final String json = PrefsHelper.getString(mainActivity, "USRINFORMATION");
        if (!TextUtils.isEmpty(json)) {
            Gson gson = new Gson();
            final UserProfileInfo profile = gson.fromJson(json, UserProfileInfo.class);
            profileInfo = profile;
            nameEditText.setText(profile.getFirstName());
            familyEditText.setText(profile.getLastName());
            emailEditText.setText(profile.getEmail());
            addressEditText.setText(profile.getAddress());
            // A birth year of 0 means unset. Otherwise the year is looked up as a string; for
            // example, with the current year 1402, the year 1370 sits at position 33 ("--" plus 32
            // steps back).
            if (profile.getBirthYear() != 0) {
                int index = years.indexOf(String.valueOf(profile.getBirthYear()));
                birthYearSpinner.setSelection(index);
            }
            // Month and day are used directly as spinner positions, matching how
            // collectProfileInfo stores them; for example, day 5 selects the "5" entry at position
            // 5.
            birthMonthSpinner.setSelection(profile.getBirthMonth());
            birthDaySpinner.setSelection(profile.getBirthDay());
            // Both short (m/f) and long (MALE/FEMALE) codes are accepted. collectProfileInfo takes
            // gender from the radio buttons and reads the spinner only in its all-empty check.
            if (profile.getGenderStr() != null)
                switch (profile.getGenderStr()) {
                    case "m":
                        genderSpinner.setSelection(1);
                        maleRadio.setChecked(true);
                        break;
                    case "f":
                        genderSpinner.setSelection(2);
                        femaleRadio.setChecked(true);

                        break;
                    case "MALE":
                        genderSpinner.setSelection(1);
                        maleRadio.setChecked(true);
                        break;
                    case "FEMALE":
                        genderSpinner.setSelection(2);
                        femaleRadio.setChecked(true);

                        break;
                }

            // On failure nothing happens, so the state spinner keeps no adapter and the saved city
            // is not shown.
            VolleyCallback countryListCallback = new VolleyCallback() {
                @Override
                public void onSuccess(Object response1) {
                    CountryListDto countryList = (CountryListDto) response1;
                    handleCountryList(countryList);
                }

                // Builds the state spinner with "--" at position 0 and country i-1 at position i,
                // keeping that country's id in countryIds. When the profile has a city, the nested
                // search finds the country whose cities include it; for example, a city in the
                // third country gives selectedCountryId 3.
                public void handleCountryList(final CountryListDto dto) {
                    List<String> countryNames = new ArrayList<>();
                    countryNames.add(0, "--");
                    for (int i = 1; i <= dto.getCountris().size(); i++) {
                        countryIds.put(i, dto.getCountris().get(i - 1).getId());
                        countryNames.add(i, dto.getCountris().get(i - 1).getName());
                    }
                    ArrayAdapter stateAdapter = new ArrayAdapter(mainActivity, R.layout.spinner_item, countryNames);
                    stateSpinner.setAdapter(stateAdapter);
                    if (profile.getCity_id() != 0) {
                        for (int i = 0; i < dto.getCountris().size(); i++) {
                            for (int k = 0; k < dto.getCountris().get(i).getCities().size(); k++) {
                                if (dto.getCountris().get(i).getCities().get(k).getId() == profile.getCity_id()) {
                                    selectedCityId = profile.getCity_id();
                                    selectedCountryId = i + 1;
                                    break;

                                }
                            }
                        }
                        stateSpinner.setSelection(selectedCountryId);
                    }

                    stateSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                            // A real country rebuilds the city spinner with "--" at position 0 and
                            // the country's city j-1 at position j, with its server id in cityIds.
                            // The saved city is preselected only when this is the country found
                            // for it.
                            if (position != 0) {
                                citySpinner.setEnabled(true);
                                List<String> cityNames = new ArrayList<>();
                                cityNames.add(0, "--");
                                CountryDto countryDto = dto.getCountris().get(position - 1);

                                for (int j = 1; j <= countryDto.getCities().size(); j++) {
                                    if (profile.getCity_id() == countryDto.getCities().get(j - 1).getId())
                                        selectedCityId = j;
                                    cityIds.put(j, dto.getCountris().get(position - 1).getCities().get(j - 1).getId());
                                    cityNames.add(j, countryDto.getCities().get(j - 1).getName());

                                }
                                ArrayAdapter cityAdapter = new ArrayAdapter(mainActivity, R.layout.spinner_item, cityNames);
                                citySpinner.setAdapter(cityAdapter);
                                if (selectedCityId != 0 && selectedCountryId == position)
                                    citySpinner.setSelection(selectedCityId);
                            } else {
                                // Back on "--": the city is reset and disabled, and
                                // collectProfileInfo then sends no city at all.
                                citySpinner.setSelection(0);
                                citySpinner.setEnabled(false);
                            }
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> parent) {

                        }
                    });

                }

                @Override
                public void onError(VolleyError error) {

                }
            };

            // The country and operator requests are independent, and their callbacks may complete
            // in either order.
            UserService.getCountryList(mainActivity, countryListCallback);

            VolleyCallback operatorListCallback = new VolleyCallback() {
                @Override
                public void onSuccess(Object response12) {
                    OperatorsModel operatorsModel = (OperatorsModel) response12;
                    handleOperators(operatorsModel);
                }

                // Appends "--" and each operator's two titles to the parallel lists, shows the
                // Farsi titles, and preselects the saved operator by its plain title. Without a
                // saved operator, the code from the mobile number stored under "umn" picks one of
                // three fixed titles; any other code leaves position 0.
                public void handleOperators(OperatorsModel dto) {
                    if (dto != null) {
                        operatorTitlesFarsi.add("--");
                        operatorTitles.add("--");
                        for (int i = 0; i < dto.getOperator().size(); i++) {
                            operatorTitlesFarsi.add(dto.getOperator().get(i).getTitle_farsi());
                            operatorTitles.add(dto.getOperator().get(i).getTitle());

                        }

                        ArrayAdapter operatorAdapter = new ArrayAdapter(mainActivity, R.layout.spinner_item, operatorTitlesFarsi);
                        operatorSpinner.setAdapter(operatorAdapter);

                        if (profile.getOperator() != null) {
                            int index1 = operatorTitles.indexOf(profile.getOperator().getTitle());
                            operatorSpinner.setSelection(index1);

                        } else {
                            // no saved operator: preselect the one derived from the stored mobile number
                            if (InputValidator.getOperatorCode(PrefsHelper.getString(mainActivity, "umn"), mainActivity) == 1) {
                                int index1 = operatorTitles.indexOf("MTN");
                                operatorSpinner.setSelection(index1);

                            } else if (InputValidator.getOperatorCode(PrefsHelper.getString(mainActivity, "umn"), mainActivity) == 2) {
                                int index2 = operatorTitles.indexOf("MCI");
                                operatorSpinner.setSelection(index2);

                            } else if (InputValidator.getOperatorCode(PrefsHelper.getString(mainActivity, "umn"), mainActivity) == 3) {
                                int index3 = operatorTitles.indexOf("RIGHTEL");
                                operatorSpinner.setSelection(index3);

                            }
                        }
                    }
                }

                @Override
                public void onError(VolleyError error) {
                    Log.d("hello", "onSuccess: " + error.getMessage());

                }
            };

            UserService.getOperators(mainActivity, operatorListCallback);

        }


    }

    /**
     * Sends the update and then opens a cancellable progress dialog. On success it dismisses both
     * dialogs and fetches the profile again; only when that fetch succeeds does it set dataSaved,
     * keep the submitted info and call onRetry. On failure it toasts per-field server messages
     * when it can parse them.
     */
    private void saveProfile(final UserProfileInfo userProfileInfo, final View viewButton) {


        VolleyCallback callback = new VolleyCallback() {
            @Override
            public void onSuccess(Object response1) {
                UserProfileInfo info = (UserProfileInfo) response1;
                onProfileSaved(info);
            }

            public void onProfileSaved(final UserProfileInfo dto) {
                DialogHelper.dismissCancelDialog();
                DialogHelper.dismissProgressDialog();
                UserService.fetchAndStoreProfile(mainActivity, new VolleyCallback() {
                    @Override
                    public void onSuccess(Object response) {
                        dataSaved = true;
                        DialogHelper.showToast(getString(R.string.data_saved), mainActivity);
                        profileInfo = userProfileInfo;
                        FontUtils.hideKeyboard(viewButton, mainActivity);
                        onRetry();
                    }

                    @Override
                    public void onError(VolleyError error) {
                        DialogHelper.showToast(getString(R.string.error_loading_profile_fields), mainActivity);
                    }
                });
            }

            @Override
            public void onError(VolleyError error) {
                try {
                    // Takes the text from 7 characters after "error", drops the last character and
                    // removes the square brackets. For example, {"error":[{"email":"x"}]} becomes
                    // [{"email":"x"}] and then {"email":"x"}. Any exception, including a null
                    // networkResponse, falls back to ApiUtils.getErrorMessage.
                    String json = new String(error.networkResponse.data, HttpHeaderParser.parseCharset(error.networkResponse.headers));
                    String jsonResult = json.substring(json.indexOf("error") + 7, json.length() - 1);
                    jsonResult = jsonResult.replace("[", "");
                    jsonResult = jsonResult.replace("]", "");

                    UserProfileErrorInfo profileErrorInfo = new Gson().fromJson(jsonResult, UserProfileErrorInfo.class);
                    showProfileErrors(profileErrorInfo, mainActivity);

                } catch (Exception e) {
                    DialogHelper.showToast(ApiUtils.getErrorMessage(mainActivity, error), mainActivity);
                    e.printStackTrace();

                }
            }
        };

        if (userProfileInfo == null) {
            throw new NullPointerException("user profile model is null");
        }
        UserService.updateProfile(mainActivity, userProfileInfo, callback);

        // Reset once the request is queued, so that onDisable does not dismiss the dialog until
        // the follow-up fetch confirms the save.
        dataSaved = false;

        DialogHelper.showProgressDialog(mainActivity, true, getString(R.string.saving_data), new ToggleCallbacks() {
            @Override
            public void onEnable() {
                //send request cancel here
                UserService.cancelRequests(mainActivity);
            }

            @Override
            public void onDisable() {
                if (dataSaved)
                    DialogHelper.dismissProgressDialog();
            }
        });

        // Fires an analytics event only when the submission equals the profile loaded earlier. Any
        // exception, such as profileInfo never having been loaded, is swallowed and does not
        // affect the save.
        try {

            if (userProfileInfo != null) {
                if (profileInfo.equals(userProfileInfo)) {
                    Adjust.trackEvent(new AdjustEvent("ADJUST_EVENT_TOKEN"));

                }
            }
        } catch (Exception e) {
            e.getMessage();
        }
    }

    /**
     * Returns null after a toast when all text fields are empty and the gender spinner is at
     * position 0, when a non-empty email is invalid, or when a state is chosen without a city.
     * Otherwise it copies only the non-empty texts, the birth date only when a year is chosen, and
     * the gender from the radio buttons.
     */
    private UserProfileInfo collectProfileInfo() {
        UserProfileInfo userProfileInfo = null;

        if (TextUtils.isEmpty(nameEditText.getText()) && TextUtils.isEmpty(familyEditText.getText()) &&
                TextUtils.isEmpty(emailEditText.getText()) && TextUtils.isEmpty(addressEditText.getText()) &&
                genderSpinner.getSelectedItemPosition() == 0) {
            DialogHelper.showToast(getString(R.string.error_empty_fields), mainActivity);
        } else if (emailEditText.getText().length() > 0 && !InputValidator.isValidEmail(emailEditText.getText().toString())) {
            DialogHelper.showToast(getString(R.string.invalid_email), mainActivity);
        } else {

            UserProfileInfo profileInfo1 = new UserProfileInfo();

            if (!nameEditText.getText().toString().equals(""))
                profileInfo1.setFirstName(nameEditText.getText().toString());

            if (!familyEditText.getText().toString().equals(""))
                profileInfo1.setLastName(familyEditText.getText().toString());

            if (!emailEditText.getText().toString().equals(""))
                profileInfo1.setEmail(emailEditText.getText().toString());

            if (!addressEditText.getText().toString().equals(""))
                profileInfo1.setAddress(addressEditText.getText().toString());

            if (birthYearSpinner.getSelectedItemPosition() != 0) {
                // A year item is the year string itself, so it parses directly. Month and day are
                // stored as their spinner positions.
                profileInfo1.setBirthYear(Integer.parseInt(birthYearSpinner.getSelectedItem().toString()));
                profileInfo1.setBirthMonth(birthMonthSpinner.getSelectedItemPosition());
                profileInfo1.setBirthDay(birthDaySpinner.getSelectedItemPosition());
            }

            profileInfo1.setGenderStr(getGenderString());
            // State at position 0 sends no city. A chosen state needs a chosen city, whose server
            // id is looked up in cityIds by position.
            if (stateSpinner.getSelectedItemPosition() != 0) {

                if (citySpinner.getSelectedItemPosition() != 0) {
                    profileInfo1.setCity_id(cityIds.get(citySpinner.getSelectedItemPosition()));
                } else {
                    DialogHelper.showToast(getString(R.string.city_error), mainActivity);

                    return userProfileInfo;
                }
            }


            // An empty title list means the operator callback has not run, so ISTARA becomes false
            // and no operator is sent. A chosen known title stores TARA_OP 1 to 3, using the same
            // code order handleOperators reads. Other titles set ISTARA false, and position 0
            // leaves both preferences unchanged.
            if (operatorTitlesFarsi.size() != 0) {
                int oprerotrNumber = operatorSpinner.getSelectedItemPosition();
                if (oprerotrNumber != 0) {

                    profileInfo1.setOperator_title(operatorTitles.get(oprerotrNumber));
                    PrefsHelper.putBoolean(mainActivity, "ISTARA", true);
                    if (profileInfo1.getOperator_title().equals("MTN")) {
                        PrefsHelper.putInt("TARA_OP", mainActivity, 1);
                        PrefsHelper.putBoolean(mainActivity, "ISTARA", true);
                    } else if (profileInfo1.getOperator_title().equals("MCI")) {
                        PrefsHelper.putInt("TARA_OP", mainActivity, 2);
                        PrefsHelper.putBoolean(mainActivity, "ISTARA", true);

                    } else if (profileInfo1.getOperator_title().equals("RIGHTEL")) {
                        PrefsHelper.putInt("TARA_OP", mainActivity, 3);
                        PrefsHelper.putBoolean(mainActivity, "ISTARA", true);

                    } else {

                        PrefsHelper.putBoolean(mainActivity, "ISTARA", false);


                    }

                }
            } else {
                PrefsHelper.putBoolean(mainActivity, "ISTARA", false);

            }

            userProfileInfo = profileInfo1;
        }
        return userProfileInfo;
    }

    /**
     * Returns "m", "f", or an empty string when neither radio button is checked; the empty string
     * is still set on the profile.
     */
    private String getGenderString() {
        if (maleRadio.isChecked())
            return "m";
        else if (femaleRadio.isChecked())
            return "f";
        else return "";
    }

    /**
     * "--" is at position 0 and day n at position n, so a position doubles as the day number. All
     * 31 days are offered for every month.
     */
    private ArrayList<CharSequence> getDayList() {
        ArrayList<CharSequence> days = new ArrayList<>();
        days.add("--");
        for (int i = 1; i <= 31; i++)
            days.add(String.valueOf(i));

        return days;
    }

    /**
     * Shows one toast per non-null field message in a fixed order, so several field errors produce
     * several toasts.
     */
    private void showProfileErrors(UserProfileErrorInfo errorInfo, Context context) {
        if (errorInfo.getEmail() != null)
            DialogHelper.showToast(errorInfo.getEmail(), context);

        if (errorInfo.getGenderStr() != null)
            DialogHelper.showToast(errorInfo.getGenderStr(), context);

        if (errorInfo.getCity_id() != null)
            DialogHelper.showToast(errorInfo.getCity_id(), context);

        if (errorInfo.getFirstName() != null)
            DialogHelper.showToast(errorInfo.getFirstName(), context);

        if (errorInfo.getLastName() != null)
            DialogHelper.showToast(errorInfo.getLastName(), context);

        if (errorInfo.getAddress() != null)
            DialogHelper.showToast(errorInfo.getAddress(), context);

        if (errorInfo.getBirthDay() != null)
            DialogHelper.showToast(errorInfo.getBirthDay(), context);

        if (errorInfo.getBirthMonth() != null)
            DialogHelper.showToast(errorInfo.getBirthMonth(), context);

        if (errorInfo.getBirthYear() != null)
            DialogHelper.showToast(errorInfo.getBirthYear(), context);
        if (errorInfo.getNationalCode() != null)
            DialogHelper.showToast(errorInfo.getNationalCode(), context);

    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshes the host's toolbar each time this page returns to the foreground.
        mainActivity.updateToolbar();

    }

    /**
     * Appends "--" and then 100 years counting down from the current year; with 1402 the list runs
     * "--", 1402, 1401 ... 1303.
     */
    public void fillYears() {
        int currentYear = Integer.parseInt(DateFormatter.getCurrentPersianYear());
        years.add("--");
        for (int i = 0; i < 100; i++) {
            years.add(String.valueOf(currentYear));
            currentYear--;
        }

    }
}
