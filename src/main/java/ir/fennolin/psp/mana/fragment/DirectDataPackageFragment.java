/*
 * Lets the user buy a data package for their own number or for another mobile number. The chosen
 * number, contact name and operator go into the activity's wizardData, and SimCategoryFragment
 * opens. The own-number row (id 71) reacts through a gesture detector; the other rows use onClick.
 * The phone field can be filled in four ways: by typing, from a favorites dropdown loaded from the
 * server, from the contact picker, or from the clipboard after a confirm dialog. When the text
 * reaches 11 characters, phoneWatcher calls onClick on the field's container. READ_CONTACTS
 * permission controls both the favorites load and the picker.
 */
package ir.fennolin.psp.mana.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.annotation.NonNull;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.VolleyError;

import ir.fennolin.psp.mana.R;
import ir.fennolin.psp.mana.adapter.ContactsAutoCompleteAdapter;
import ir.fennolin.psp.mana.api.ChargeApi;
import ir.fennolin.psp.mana.data.dto.BaseItem;
import ir.fennolin.psp.mana.data.dto.ItemViewFactory;
import ir.fennolin.psp.mana.firebase.AnalyticsTracker;
import ir.fennolin.psp.mana.gesture.InteractionLogger;
import ir.fennolin.psp.mana.model.Contacts;
import ir.fennolin.psp.mana.model.FavoriteContacts;
import ir.fennolin.psp.mana.networking.volley.VolleyCallback;
import ir.fennolin.psp.mana.util.DialogHelper;
import ir.fennolin.psp.mana.util.FontUtils;
import ir.fennolin.psp.mana.util.InputValidator;
import ir.fennolin.psp.mana.util.PermissionHelper;
import ir.fennolin.psp.mana.util.PrefsHelper;

import java.util.ArrayList;
import java.util.Map;

public class DirectDataPackageFragment extends BottomFragment implements View.OnClickListener {
    /**
     * Filled by loadFavoriteContacts and shown through contactAdapter, which stays null until the
     * favorites response arrives.
     */
    ArrayList<Contacts> contacts = new ArrayList<>();
    ContactsAutoCompleteAdapter contactAdapter;
    private AutoCompleteTextView phoneEditText;
    private View phoneContainer;
    private TextView contactNameView;
    private GestureDetector gestureDetector;
    private InteractionLogger tracker;
    private AnalyticsTracker analytics;
    /**
     * Same pattern as the data-package list: the logger gets the row, and only a detected gesture
     * calls onClick.
     */
    private View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            tracker.setView(view);

            boolean response = gestureDetector.onTouchEvent(event);

            if (response) {
                onClick(view);
            }
            return response;
        }
    };

    private TextWatcher phoneWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        // Exactly 11 characters count as a complete number and trigger onClick on phoneContainer
        // without a button press. Any other length clears the contact name, so editing a picked
        // number drops its name.
        @Override
        public void afterTextChanged(Editable s) {

            if (s.toString().length() == 11) {
                analytics.logUserSelect("DirectDataForOthers", "EditTextChange");
                onClick(phoneContainer);
            } else {
                contactNameView.setText("");
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        analytics = new AnalyticsTracker(mainActivity);
        analytics.logActivityView("Data Package Page", "11");
        tracker = new InteractionLogger("Direct Data package Phone");
        gestureDetector = new GestureDetector(mainActivity, tracker);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        final ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.base_fragment, container, false);
        Map<Integer, BaseItem> listItems = mainActivity.buildEvoucherPhoneItems();
        int size = listItems.size();
        int counter = 1;
        View linearLayout;

        for (Map.Entry<Integer, BaseItem> entry : listItems.entrySet()) {

            linearLayout = ItemViewFactory.makeView(entry.getValue(), rootView, inflater);
            if (linearLayout != null) {
                linearLayout.setId(entry.getKey());
                // Only the row with key 71 goes through the gesture detector; every other row uses
                // this fragment's onClick.
                if (entry.getKey() == 71) {
                    linearLayout.setOnTouchListener(touchListener);
                } else {
                    linearLayout.setOnClickListener(this);
                }
                // Every row but the last gets the negative margin; counter advances even for
                // entries that produce no view.
                if (counter < size) {

                    applyNegativeMargin(linearLayout);
                }
                rootView.addView(linearLayout);
            }
            counter++;
        }

        setupViews(rootView);

        return rootView;
    }

    /**
     * Checks contact permission first. If it is granted, favorites load now; otherwise the request
     * uses code 1, and onRequestPermissionsResult loads them later.
     */
    private void setupViews(final ViewGroup rootView) {

        if (PermissionHelper.hasPermission(mainActivity, android.Manifest.permission.READ_CONTACTS)) {
            // load stored user favoriteNumbers from service
            loadFavoriteContacts();
        } else {
            PermissionHelper.requestPermissionFromFragment(this, android.Manifest.permission.READ_CONTACTS, 1, getString(R.string.contact_permission_message), null);
        }
        phoneEditText = (AutoCompleteTextView) rootView.findViewById(R.id.phoneNumberEditText);
        contactNameView = (TextView) rootView.findViewById(R.id.contactNameTextView);
        // Walks three parents up from the edit text to reach the row that auto-advance clicks, so
        // this depends on the layout's nesting depth.
        phoneContainer = (View) phoneEditText.getParent().getParent().getParent();

        ImageView picker = (ImageView) rootView.findViewById(R.id.contactPicker);
        picker.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                analytics.logUserSelect("DirectDataForOthers", "contactPickerButton");
                if (PermissionHelper.hasPermission(mainActivity, android.Manifest.permission.READ_CONTACTS)) {
                    openContactPicker();
                } else {
                    PermissionHelper.requestPermissionFromFragment(DirectDataPackageFragment.this, android.Manifest.permission.READ_CONTACTS, 1, getString(R.string.contact_permission_message), null);
                }
            }
        });

        // A stored number is restored only if it differs from the "umn" preference, which the
        // own-number branch writes. This keeps an earlier own-number choice out of the "other
        // number" field.
        if (!TextUtils.isEmpty(mainActivity.wizardData.chargePhoneNumber) && !mainActivity.wizardData.chargePhoneNumber.equals(PrefsHelper.getString(mainActivity, "umn"))) {
            // The text is set before phoneWatcher is added, so a restored 11-character number does
            // not advance by itself.
            phoneEditText.setText(mainActivity.wizardData.chargePhoneNumber);
            contactNameView.setText(mainActivity.wizardData.chargeContactName);
        }

        phoneEditText.addTextChangedListener(phoneWatcher);

        // Runs on both gaining and losing focus. With threshold 1, the favorites dropdown opens
        // after one typed character.
        phoneEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (contacts != null) {
                    phoneEditText.setThreshold(1);
                    phoneEditText.setAdapter(contactAdapter);
                    phoneEditText.showDropDown();


                }
            }
        });

        // offer to paste the number only when it differs from the one offered last time
        if (PrefsHelper.getString(mainActivity, "PHONENUMCLIP") == null || !PrefsHelper.getString(mainActivity, "PHONENUMCLIP").equals(FontUtils.getClipboardText(mainActivity))) {
            // The clipboard value is stored before validation, so each clipboard value leads to at
            // most one prompt.
            PrefsHelper.putString(mainActivity, "PHONENUMCLIP", FontUtils.getClipboardText(mainActivity));
            if (InputValidator.isValidMobile(FontUtils.getClipboardText(mainActivity))) {
                DialogHelper.showCustomDialog(mainActivity, "", getString(R.string.paste_mobile_number, FontUtils.getClipboardText(mainActivity)), null, false, false, null, getString(R.string.confirm), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // phoneWatcher is already attached, so pasting an 11-character number
                        // advances at once.
                        phoneEditText.setText(FontUtils.getClipboardText(mainActivity));
                    }
                }, getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        DialogHelper.dismissCurrentDialog();
                    }
                }, null, null);
            }
        }

        phoneEditText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (contacts != null) {
                    phoneEditText.setThreshold(1);
                    phoneEditText.setAdapter(contactAdapter);
                    phoneEditText.showDropDown();
                }
            }
        });
    }


    /**
     * Picks from phone entries; onActivityResult matches the 5432 request code and uses the
     * returned URI's last segment as the phone row id.
     */
    private void openContactPicker() {
        Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
        intent.setType(ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE);
        startActivityForResult(intent, 5432);
    }

    public void onClick(View view) {
        if (!actionInProgress) {
            int viewId = view.getId();

            // The flag is set up front so a second click is ignored while this one is handled. The
            // invalid-input path clears it again to allow a retry.
            actionInProgress = true;
            String phoneNumber;
            switch (viewId) {
                case 70:
                    phoneNumber = phoneEditText.getText().toString();
                    // The operator is computed before validation, and a code of zero or less
                    // counts as invalid input.
                    int operator = InputValidator.getOperatorCode(phoneNumber, mainActivity);

                    if (phoneNumber.length() != 11 || !InputValidator.isValidMobile(phoneNumber) || operator <= 0) {
                        // An empty field gets its own message; any other invalid input gets the
                        // general mobile-number error.
                        if (phoneNumber.length() == 0) {
                            DialogHelper.showToast(getString(R.string.error_empty_mobile_number), mainActivity);
                        } else {
                            DialogHelper.showToast(getString(R.string.error_mobile_number), mainActivity);
                        }
                        actionInProgress = false;
                    } else {
                        mainActivity.wizardData.chargePhoneNumber = phoneNumber;
                        mainActivity.wizardData.chargeContactName = contactNameView.getText().toString();
                        mainActivity.wizardData.chargeOperator = operator;
                        FontUtils.hideKeyboard(view, mainActivity.getApplicationContext());

                        fillItemViews(view, viewId);
                        mainActivity.showTopFragment(new SimCategoryFragment());
                        analytics.logUserSelect("Internet", "Others");
                    }
                    break;
                case 71:
                    analytics.logUserSelect("Internet", "Self");
                    // Uses the number stored under "umn". The operator comes from the stored
                    // TARA_OP value when the ISTARA flag is true, and is derived from the number
                    // otherwise.
                    mainActivity.wizardData.chargePhoneNumber = PrefsHelper.getString(mainActivity, "umn");

                    if (PrefsHelper.getBooleanOrDefault(mainActivity, "ISTARA", false)) {
                        mainActivity.wizardData.chargeOperator = PrefsHelper.getInt(mainActivity, "TARA_OP");
                    } else {
                        mainActivity.wizardData.chargeOperator = InputValidator.getOperatorCode(mainActivity.wizardData.chargePhoneNumber, mainActivity);
                    }
                    FontUtils.hideKeyboard(view, mainActivity.getApplicationContext());

                    fillItemViews(view, viewId);
                    mainActivity.showTopFragment(new SimCategoryFragment());
                    break;

            }
        }
    }


    /**
     * Looks up one phone row by its _ID and uses it only if the contact has a phone number. The
     * cursor is closed on both branches.
     */
    private void loadContactById(String contactId) {
        Cursor cursor = mainActivity.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, ContactsContract.CommonDataKinds.Phone._ID + " = ?", new String[]{contactId}, null);

        if (cursor != null && cursor.moveToFirst() && cursor.getInt(cursor.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER)) > 0) {

            String name = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
            String phoneNumber = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
            phoneNumber = InputValidator.normalizePhone(phoneNumber);
            if (InputValidator.isValidMobile(phoneNumber)) {
                // The name is set before the number because setting the number runs phoneWatcher.
                // At 11 characters the name is kept and onClick runs; otherwise the watcher clears
                // the name again.
                contactNameView.setText(name);
                phoneEditText.setText(phoneNumber);
            } else {
                DialogHelper.showToast(getString(R.string.invalid_mobile_number), mainActivity);

            }
            cursor.close();
        } else {
            if (cursor != null) {
                cursor.close();
            }
            // When no row matches, or the contact has no phone number, both fields are cleared.
            phoneEditText.setText("");
            contactNameView.setText("");
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The request code tells the picker's result apart from other activity results.
        if (resultCode == Activity.RESULT_OK && requestCode == 5432) {
            Uri contactUri = data.getData();
            String phoneId = contactUri.getLastPathSegment();

            loadContactById(phoneId);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Make sure it's our original READ_CONTACTS request
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED && requestCode == 1) {
            // load stored user favoriteNumbers from service
            loadFavoriteContacts();

        }
    }

    /**
     * Finds a display name through the phone-lookup filter URI for the encoded number. It returns
     * the fixed default string when the cursor is null or has no row.
     */
    public String lookupContactName(String phone, Context context) {

        Uri phoneLookupUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                Uri.encode(phone));

        String[] projection = {ContactsContract.PhoneLookup.DISPLAY_NAME};

        String name = "ناشناس";
        Cursor cursor = context.getContentResolver().query(phoneLookupUri, projection, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                name = cursor.getString(0);
            }

            cursor.close();
        }

        return name;
    }

    /**
     * Requests the favorite numbers and turns them into Contacts entries for the autocomplete
     * dropdown.
     */
    private void loadFavoriteContacts() {
        VolleyCallback volleyCallback = new VolleyCallback() {

            @Override
            public void onSuccess(Object data) {
                handleFavoriteContacts((FavoriteContacts) data);
            }


            public void handleFavoriteContacts(FavoriteContacts response) {
                mainActivity.wizardData.favoriteContactList = new ArrayList<>();
                // At most the first four favorites are used; for example, six returned numbers
                // give four entries and two give two.
                int maxContacts = response.getFavorite_contacts().size() < 4 ? response.getFavorite_contacts().size() : 4;
                for (int i = 0; i < maxContacts; i++) {
                    Contacts contact = new Contacts();
                    contact.setNumber(response.getFavorite_contacts().get(i));
                    // Each name comes from the local contacts, so a number missing from the
                    // address book gets the default name.
                    contact.setName(lookupContactName(response.getFavorite_contacts().get(i), mainActivity));
                    contacts.add(contact);
                }
                // wizardData then points to this fragment's own list, which new entries are
                // appended to.
                mainActivity.wizardData.favoriteContactList = contacts;
                if (contacts != null)
                    contactAdapter = new ContactsAutoCompleteAdapter(mainActivity, R.layout.contact_drop_down_item, mainActivity.wizardData.favoriteContactList);
            }

            @Override
            public void onError(VolleyError error) {

            }
        };

        ChargeApi.fetchFavoriteContacts(mainActivity, volleyCallback);
    }


}
