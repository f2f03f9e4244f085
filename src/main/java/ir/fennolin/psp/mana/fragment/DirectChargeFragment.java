/*
 * Collects the phone number for a mobile top-up. It is either the user's own number, stored under
 * the "umn" preference, or another number. It then fills wizardData.chargePhoneNumber,
 * chargeOperator and, for another number, chargeContactName before opening ChargeFragment. Another
 * number can be typed, chosen from a drop-down of up to four favourite contacts fetched through
 * ChargeApi, picked in the Contacts app, or pasted from the clipboard after a prompt. Item 11
 * reacts through touchListener and gestureDetector, while other items use onClick.
 * phoneTextWatcher also calls onClick on the row once the field reaches eleven characters.
 */
package ir.fennolin.psp.mana.fragment;

import android.Manifest;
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

public class DirectChargeFragment extends BottomFragment implements View.OnClickListener {
    /**
     * Ancestor of the phone field that phoneTextWatcher passes to onClick. Only its id decides
     * which case of onClick runs.
     */
    private View rowView;
    private AutoCompleteTextView phoneNumberView;
    private TextView contactNameView;
    /**
     * Favourites for the drop-down, filled by loadFavoriteContacts. It is never cleared in this
     * class, so each successful load appends up to four entries.
     */
    ArrayList<Contacts> contactList = new ArrayList<>();
    /**
     * Built only after favourites arrive, so it is null until then.
     */
    ContactsAutoCompleteAdapter contactListAdapter;
    private GestureDetector gestureDetector;
    private AnalyticsTracker analytics;
    private InteractionLogger screenTracker;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        analytics = new AnalyticsTracker(mainActivity);
        analytics.logActivityView("TopUp Page", "11");
        screenTracker = new InteractionLogger("Direct Charge Phone");
        gestureDetector = new GestureDetector(mainActivity, screenTracker);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.base_fragment, container, false);
        Map<Integer, BaseItem> items = mainActivity.buildDirectChargeItems();

        int i = 1;
        int size = items.size();
        for (Map.Entry<Integer, BaseItem> item : items.entrySet()) {
            View view = ItemViewFactory.makeView(item.getValue(), rootView, inflater);
            if (view != null) {
                view.setId(item.getKey());

                // Key 11 reacts to gestures recognised by gestureDetector. Every other item,
                // including the row that holds the phone field, uses plain clicks.
                if (item.getKey() == 11) {
                    view.setOnTouchListener(touchListener);
                } else {
                    view.setOnClickListener(this);
                }

                if (i < size) {
                    applyNegativeMargin(view);
                }

                rootView.addView(view);
            }
            i++;
        }

        // Runs after all items are added, because it looks up the phone field, name label and
        // picker inside them.
        setupViews(rootView);
        return rootView;
    }

    private void setupViews(ViewGroup rootView) {
        // If contacts access is already granted, favourites load at once. Otherwise the answer
        // arrives in onRequestPermissionsResult with request code 1.
        if (PermissionHelper.hasPermission(mainActivity, Manifest.permission.READ_CONTACTS)) {
            loadFavoriteContacts();
        } else {
            PermissionHelper.requestPermissionFromFragment(this, Manifest.permission.READ_CONTACTS, 1, getString(R.string.contact_permission_message), null);
        }

        phoneNumberView = rootView.findViewById(R.id.phoneNumberEditText);
        contactNameView = rootView.findViewById(R.id.contactNameTextView);
        // Climbs three levels up from the edit text, so it depends on how the item layout nests
        // the field.
        rowView = (View) phoneNumberView.getParent().getParent().getParent();

        ImageView contactPicker = rootView.findViewById(R.id.contactPicker);
        contactPicker.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                analytics.logUserSelect("DirectChargeForOthers", "contactPickerButton");
                // Tapping the picker without permission asks for it again instead of opening the
                // picker.
                if (PermissionHelper.hasPermission(mainActivity, Manifest.permission.READ_CONTACTS)) {
                    openContactPicker();
                } else {
                    PermissionHelper.requestPermissionFromFragment(DirectChargeFragment.this, Manifest.permission.READ_CONTACTS, 1, getString(R.string.contact_permission_message), null);
                }
            }
        });

        // Restores an earlier number and name unless the number equals the "umn" value that case
        // 11 stores. After a self top-up, the field therefore starts empty.
        if (!TextUtils.isEmpty(mainActivity.wizardData.chargePhoneNumber) && !mainActivity.wizardData.chargePhoneNumber.equals(PrefsHelper.getString(mainActivity, "umn"))) {
            phoneNumberView.setText(mainActivity.wizardData.chargePhoneNumber);
            contactNameView.setText(mainActivity.wizardData.chargeContactName);
        }

        // Added after the restore above, so restoring an eleven-character number does not fire the
        // watcher and submit by itself.
        phoneNumberView.addTextChangedListener(phoneTextWatcher);

        // Focusing the field sets a one-character threshold and shows the favourites drop-down.
        // contactListAdapter is still null until loadFavoriteContacts has finished.
        phoneNumberView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (contactList != null) {
                    phoneNumberView.setThreshold(1);
                    phoneNumberView.setAdapter(contactListAdapter);
                    phoneNumberView.showDropDown();
                }
            }
        });
        // Same as on focus, so tapping a field that already has focus reopens the list.
        phoneNumberView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (contactList != null) {
                    phoneNumberView.setThreshold(1);
                    phoneNumberView.setAdapter(contactListAdapter);
                    phoneNumberView.showDropDown();
                }
            }
        });

        // The clipboard text is remembered under "PHONENUMCLIP". The paste prompt appears only for
        // a clipboard value not seen on an earlier visit, and only when that value is a valid
        // mobile number.
        if (PrefsHelper.getString(mainActivity, "PHONENUMCLIP") == null || !PrefsHelper.getString(mainActivity, "PHONENUMCLIP").equals(FontUtils.getClipboardText(mainActivity))) {
            PrefsHelper.putString(mainActivity, "PHONENUMCLIP", FontUtils.getClipboardText(mainActivity));
            if (InputValidator.isValidMobile(FontUtils.getClipboardText(mainActivity))) {
                DialogHelper.showCustomDialog(mainActivity, "", getString(R.string.paste_mobile_number, FontUtils.getClipboardText(mainActivity)), null, false, false, null,
                        getString(R.string.confirm),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int i) {
                                // Pasting an eleven-character number makes phoneTextWatcher submit
                                // it right away.
                                phoneNumberView.setText(FontUtils.getClipboardText(mainActivity));

                            }
                        },
                        getString(R.string.cancel), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int i) {
                                DialogHelper.dismissCurrentDialog();
                            }
                        },
                        null,
                        null);
            }
        }
    }

    private void openContactPicker() {
        // Limiting the pick to phone entries makes the returned URI end with a phone row id, which
        // onContactPicked looks up by Phone._ID. Request code 5432 is matched in onActivityResult.
        Intent contactPickerIntent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
        contactPickerIntent.setType(ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE);
        startActivityForResult(contactPickerIntent, 5432);
    }

    @Override
    public void onClick(View v) {
        // Guards against handling a click twice. The flag stays set after a successful navigation
        // and is cleared again when the number check fails.
        if (actionInProgress) return;
        actionInProgress = true;
        switch (v.getId()) {
            case 11:
                analytics.logUserSelect("Direct Charge", "Self");
                fillItemViews(v, v.getId());
                // Reads the self number from the "umn" preference and derives its operator from
                // it.
                mainActivity.wizardData.chargePhoneNumber = PrefsHelper.getString(mainActivity, "umn");
                mainActivity.wizardData.chargeOperator = InputValidator.getOperatorCode(mainActivity.wizardData.chargePhoneNumber, mainActivity);
                FontUtils.hideKeyboard(v, mainActivity.getApplicationContext());
                mainActivity.showTopFragment(new ChargeFragment());
                break;
            case 10:
                phoneNumberView.dismissDropDown();
                String phoneNumber = phoneNumberView.getText().toString();
                int operatorCode = InputValidator.getOperatorCode(phoneNumber, mainActivity);
                // Submits only an 11-character valid mobile number with a positive operator code.
                // For example, a 10-digit entry shows the mobile-number error, and an empty field
                // shows the empty-number error.
                if (phoneNumber.length() == 11 && InputValidator.isValidMobile(phoneNumber) && operatorCode > 0) {
                    mainActivity.wizardData.chargePhoneNumber = phoneNumber;
                    // phoneTextWatcher empties the name label whenever the field's length is not
                    // eleven. A name set together with a number therefore survives only while the
                    // number stays at eleven characters.
                    mainActivity.wizardData.chargeContactName = contactNameView.getText().toString();
                    mainActivity.wizardData.chargeOperator = operatorCode;
                    FontUtils.hideKeyboard(v, mainActivity.getApplicationContext());
                    fillItemViews(v, v.getId());
                    mainActivity.showTopFragment(new ChargeFragment());
                    analytics.logUserSelect("Direct Charge", "Others");
                } else {
                    if (phoneNumber.length() == 0) {
                        DialogHelper.showToast(getString(R.string.error_empty_mobile_number), mainActivity);
                    } else {
                        DialogHelper.showToast(getString(R.string.error_mobile_number), mainActivity);
                    }
                    // Reset so the user can correct the number and try again.
                    actionInProgress = false;
                }
                break;
        }
    }

    /**
     * Method that's called when a user picks a contact from the Contacts app
     *
     * @param contactId - ID passed by the Contacts app after user selects a contact
     */
    private void onContactPicked(String contactId) {
        // contactId is the phone row id taken from the picker's URI. Since _ID is the row key, at
        // most one row matches.
        Cursor cursor = mainActivity.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                null,
                ContactsContract.CommonDataKinds.Phone._ID + " = ?",
                new String[]{contactId},
                null);
        if (cursor != null && cursor.moveToFirst()) {
            int hasPhone = cursor.getInt(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.HAS_PHONE_NUMBER));
            // Check if this contact has phone numbers
            if (hasPhone > 0) {
                // The number is normalized before it is validated. An invalid number leaves both
                // fields untouched and only shows a toast.
                String name = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
                String mobileNumber = InputValidator.normalizePhone(cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)));
                if (InputValidator.isValidMobile(mobileNumber)) {
                    // The name is set before the number because an eleven-character number fires
                    // phoneTextWatcher, which submits through onClick and reads the name label.
                    // Setting the number first would submit with the previous name.
                    contactNameView.setText(name);
                    phoneNumberView.setText(mobileNumber);
                } else {
                    DialogHelper.showToast(getString(R.string.invalid_mobile_number), mainActivity);
                }
            } else {
                // A contact without a phone number clears both fields, and so does a missing row.
                phoneNumberView.setText("");
                contactNameView.setText("");
            }
        } else {
            phoneNumberView.setText("");
            contactNameView.setText("");
        }
        // The cursor is closed on every path once it was obtained.
        if (cursor != null) {
            cursor.close();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick is ignored, and the fields keep their text.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        if (requestCode == 5432) {
            onContactPicked(data.getData().getLastPathSegment());
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Favourites load only when request code 1, used by both READ_CONTACTS requests here, is
        // granted. A denial leaves the drop-down without an adapter.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED && requestCode == 1) {
            loadFavoriteContacts();
        }
    }

    private void loadFavoriteContacts() {
        VolleyCallback favoriteContacts = new VolleyCallback() {
            @Override
            public void onSuccess(Object result) {
                handleFavoriteContacts((FavoriteContacts) result);
            }

            // On failure, the list and adapter stay as they were.
            @Override
            public void onError(VolleyError error) {

            }

            public void handleFavoriteContacts(FavoriteContacts favoriteContacts) {
                // At most the first four favourites are used. Six favourites give 4 entries, two
                // give 2, and none give 0.
                int count = favoriteContacts.getFavorite_contacts().size() < 4 ? favoriteContacts.getFavorite_contacts().size() : 4;
                for (int i = 0; i < count; i++) {
                    Contacts contact = new Contacts();
                    contact.setNumber(favoriteContacts.getFavorite_contacts().get(i));
                    // Each number is resolved to a device contact name, with one contacts query
                    // per entry. This runs only after READ_CONTACTS was found granted.
                    contact.setName(getContactName(favoriteContacts.getFavorite_contacts().get(i), mainActivity));
                    contactList.add(contact);
                }

                // wizardData holds the same list object as contactList, so later additions appear
                // in both.
                mainActivity.wizardData.favoriteContactList = contactList;
                if (contactList != null) {
                    // Recreated on every successful load. The focus and click listeners hand the
                    // newest adapter to the field.
                    contactListAdapter = new ContactsAutoCompleteAdapter(mainActivity, R.layout.contact_drop_down_item, mainActivity.wizardData.favoriteContactList);
                }

            }
        };

        ChargeApi.fetchFavoriteContacts(mainActivity, favoriteContacts);

    }

    /**
     * Looks up the number through PhoneLookup and returns the display name of the first match. If
     * there is no match or the query returns null, it returns the fixed default string below.
     */
    public String getContactName(String number, Context context) {

        Uri uri = Uri.withAppendedPath(
                ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                Uri.encode(number));

        String[] projection = new String[]{ContactsContract.PhoneLookup.DISPLAY_NAME};

        String contactName = "ناشناس";

        Cursor cursor = context.getContentResolver().query(uri,
                projection, null, null, null);

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                contactName = cursor.getString(0);
            }
            cursor.close();

        }

        return contactName;
    }

    private TextWatcher phoneTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Eleven characters, the length that case 10 requires, submit automatically through
            // onClick(rowView). Any other length clears the contact name, so a name is not kept
            // for an edited number.
            if (s.toString().length() == 11) {
                analytics.logUserSelect("DirectChargeForOthers", "EditTextChange");
                onClick(rowView);
            } else {
                contactNameView.setText("");
            }
        }
    };

    /**
     * Used only for item 11. The tracker gets the view first, and the detector's result is
     * returned, so the event is consumed only when the detector reports it handled.
     */
    private View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            screenTracker.setView(view);
            boolean b = gestureDetector.onTouchEvent(event);
            if (b) {
                onClick(view);
            }
            return b;
        }
    };
}
