/*
 * Lets the user choose between a phone bill, which is checked against a mobile number, and a
 * utility bill, which moves on to BillIdFragment. The number can be typed, picked from contacts,
 * filled from a saved own number or pasted from the clipboard. Once the field holds 11 characters,
 * the number is submitted automatically through onClick using an ancestor view of the input.
 * onClick hides the keyboard, validates the number, stores it in wizardData and shows
 * PhoneBillFragment. Contact picking needs a runtime permission requested with code 1, and the
 * picked contact comes back with request code 5432.
 */
package ir.fennolin.psp.mana.fragment;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.annotation.NonNull;
import android.support.v7.widget.AppCompatImageView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import ir.fennolin.psp.mana.R;
import ir.fennolin.psp.mana.data.dto.BaseItem;
import ir.fennolin.psp.mana.data.dto.ItemViewFactory;
import ir.fennolin.psp.mana.firebase.AnalyticsTracker;
import ir.fennolin.psp.mana.gesture.InteractionLogger;
import ir.fennolin.psp.mana.util.DialogHelper;
import ir.fennolin.psp.mana.util.FontUtils;
import ir.fennolin.psp.mana.util.InputValidator;
import ir.fennolin.psp.mana.util.NetworkUtils;
import ir.fennolin.psp.mana.util.PermissionHelper;
import ir.fennolin.psp.mana.util.PrefsHelper;

import java.util.Map;

public class BillTypeFragment extends BottomFragment implements View.OnClickListener
{
    
    /**
     * Shared by onCreate, the click handlers and the text watcher for event logging.
     */
    private AnalyticsTracker analytics;
    
    private GestureDetector gestureDetector;
    
    private InteractionLogger operationTracker;
    
    private EditText phoneNumberInput;
    private TextView contactNameView;
    
    /**
     * Ancestor of the phone input whose id onClick switches on when the watcher submits
     * automatically.
     */
    private View phoneFormView;
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        analytics = new AnalyticsTracker(mainActivity);
        analytics.logActivityView("Bill Type Page", "27");
        operationTracker = new InteractionLogger("Bill Type Operation");
        gestureDetector = new GestureDetector(mainActivity, operationTracker);
        
    }
    
    @Override
    public void onPause()
    {
        super.onPause();
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        final ViewGroup layout = (ViewGroup) inflater.inflate(R.layout.base_fragment, container, false);
        Map<Integer, BaseItem> items = mainActivity.buildPhoneBillItems();
        int itemCount = items.size();
        int i = 1;
        for (Map.Entry<Integer, BaseItem> entry : items.entrySet()) {
            ViewGroup itemView = (ViewGroup) ItemViewFactory.makeView(entry.getValue(), layout, inflater);
            if (itemView != null) {
                itemView.setId(entry.getKey());
                // Card 11 goes through the gesture detector and every other card takes plain
                // clicks; both paths end in onClick.
                if (entry.getKey() == 11) {
                    itemView.setOnTouchListener(touchListener);
                }
                else {
                    itemView.setOnClickListener(this);
                }
                
                // Every entry but the last gets the negative margin; i advances for each map entry
                // even when no view is made.
                if (i < itemCount) {
                    applyNegativeMargin(itemView);
                }
                layout.addView(itemView);
            }
            i++;
        }
        
        bindViews(layout);
        
        return layout;
    }
    
    private void bindViews(ViewGroup layout)
    {
        phoneNumberInput = (EditText) layout.findViewById(R.id.number_for_check);
        contactNameView = (TextView) layout.findViewById(R.id.contactNameTextView);
        // Three levels up from the input; the watcher's automatic submit reaches the phone-bill
        // branch only if this ancestor carries id 15.
        phoneFormView = (View) phoneNumberInput.getParent().getParent().getParent();
        AppCompatImageView contactPickerButton = (AppCompatImageView) layout.findViewById(R.id.contactPicker);
        AppCompatImageView myPhoneNumber = (AppCompatImageView) layout.findViewById(R.id.my_number);
        AppCompatImageView myPhoneNumberImage = (AppCompatImageView) layout.findViewById(R.id.my_number_desc);
        // SRC_IN replaces the image's colours with white while keeping its shape.
        myPhoneNumberImage.setColorFilter(getResources().getColor(R.color.colorWhite), PorterDuff.Mode.SRC_IN);
        
        myPhoneNumber.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                // Fills in the number saved under "umn" and clears any contact name; the watcher
                // then submits at once if that number has 11 characters.
                phoneNumberInput.setText(PrefsHelper.getString(mainActivity, "umn"));
                contactNameView.setText("");
            }
        });
        
        // The saved number is restored before the watcher is attached, so bringing it back does
        // not resubmit it.
        if (!TextUtils.isEmpty(mainActivity.wizardData.billForPhoneNumber))
            phoneNumberInput.setText(mainActivity.wizardData.billForPhoneNumber);
        
        contactPickerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                analytics.logUserSelect("DirectChargeForOthers", "contactPickerButton");
                // Without the contacts permission the request goes out with code 1, and
                // onRequestPermissionsResult opens the picker once it is granted.
                if (PermissionHelper.hasPermission(mainActivity, Manifest.permission.READ_CONTACTS)) {
                    openContactPicker();
                }
                else {
                    PermissionHelper.requestPermissionFromFragment(BillTypeFragment.this, Manifest.permission.READ_CONTACTS, 1, getString(R.string.contact_permission_message), null);
                }
            }
        });
        
        phoneNumberInput.addTextChangedListener(phoneNumberWatcher);
        
        // Detect copied mobile number from clipboard
        if (PrefsHelper.getString(mainActivity, "PHONENUMCLIP") == null || !PrefsHelper.getString(mainActivity, "PHONENUMCLIP").equals(FontUtils.getClipboardText(mainActivity))) {
            // The clipboard text is remembered the first time it is seen, so the same content
            // prompts at most once. The prompt appears only when the text is a valid mobile
            // number, and confirming sets the field, which the watcher submits when the number has
            // 11 characters.
            PrefsHelper.putString(mainActivity, "PHONENUMCLIP", FontUtils.getClipboardText(mainActivity));
            if (InputValidator.isValidMobile(FontUtils.getClipboardText(mainActivity)))
                DialogHelper.showCustomDialog(mainActivity, "", getString(R.string.paste_mobile_number, FontUtils.getClipboardText(mainActivity)), null, false, false, null, getString(R.string.confirm), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        phoneNumberInput.setText(FontUtils.getClipboardText(mainActivity));
                    }
                }, getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        DialogHelper.dismissCurrentDialog();
                    }
                }, null, null);
        }
    }
    
    private View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(final View view, MotionEvent motionEvent)
        {
            // The touched view is handed to the logger before the detector sees the event;
            // returning false still lets the view handle the event.
            operationTracker.setView(view);
            if (gestureDetector.onTouchEvent(motionEvent)) {
                onClick(view);
            }
            
            return false;
        }
    };
    
    private TextWatcher phoneNumberWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2)
        {
        
        }
        
        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2)
        {
        
        }
        
        @Override
        public void afterTextChanged(Editable editable)
        {
            // Exactly 11 characters submits as if the form was tapped; any other length clears the
            // contact name, so editing a picked number drops the name shown.
            if (editable.toString().length() == 11) {
                analytics.logUserSelect("PhoneBillCheckForOthers", "EditTextChange");
                onClick(phoneFormView);
            }
            else {
                contactNameView.setText("");
            }
        }
    };
    
    private void openContactPicker()
    {
        Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
        // Restricting the type to phone entries makes the returned URI point at a phone row, and
        // loadContactPhone looks up the row id in its last segment.
        intent.setType(ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE);
        startActivityForResult(intent, 5432);
    }
    
    @Override
    public void onClick(View view)
    {
        // The number is read before the switch, whatever the id.
        int id = view.getId();
        String number = phoneNumberInput.getText().toString();
        // The keyboard is hidden for every id, including ones the switch ignores.
        FontUtils.hideKeyboard(view, mainActivity);
        
        switch (id) {
            case 15:
                analytics.logUserSelect("bill type", "phone bill");
                // Checks run in order: connectivity, empty, format, then isValidMobileInput. Each
                // failure except the last shows its own toast here.
                if (NetworkUtils.isConnected(mainActivity)) {
                    if (!InputValidator.isEmpty(number)) {
                        if (InputValidator.isValidMobile(number)) {
                            if (InputValidator.isValidMobileInput(mainActivity, number)) {
                                // Only a number that passed all four checks is stored for
                                // PhoneBillFragment.
                                mainActivity.wizardData.billForPhoneNumber = phoneNumberInput.getText().toString();
                                fillItemViews(view, id);
                                mainActivity.showTopFragment(new PhoneBillFragment());
                            }
                        }
                        else {
                            DialogHelper.showToast(getString(R.string.error_valid_mobile), mainActivity);
                        }
                    }
                    else {
                        DialogHelper.showToast(getString(R.string.error_empty_mobile_number), mainActivity);
                    }
                }
                else {
                    DialogHelper.showToast(getString(R.string.error_internet_access), mainActivity);
                }
                break;
            case 16:
                // The utility path needs no phone number and does not check the field.
                analytics.logUserSelect("bill type", "utility");
                fillItemViews(view, id);
                mainActivity.showTopFragment(new BillIdFragment());
                break;
            default:
                break;
        }
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful pick with request code 5432 is handled; a cancelled pick leaves the
        // fields as they were.
        if (resultCode == Activity.RESULT_OK && requestCode == 5432) {
            loadContactPhone(data.getData().getLastPathSegment());
        }
    }
    
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first grant result is checked, matching the single contacts permission
        // requested with code 1.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED && requestCode == 1) {
            openContactPicker();
        }
    }
    
    private void loadContactPhone(String lastPathSegment)
    {
        // Selects the one phone row whose id came from the picker URI.
        String query = ContactsContract.CommonDataKinds.Phone._ID + " = ?";
        Cursor phoneNumbers = mainActivity.getContentResolver()
                                          .query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, query, new String[]{lastPathSegment}, null);
        // The row is read only if the cursor exists, has a first row and HAS_PHONE_NUMBER is
        // positive; otherwise both fields are cleared.
        if (phoneNumbers != null && phoneNumbers.moveToFirst() && phoneNumbers.getInt(phoneNumbers.getColumnIndex(ContactsContract.CommonDataKinds.Phone.HAS_PHONE_NUMBER)) > 0) {
            String contactName = phoneNumbers.getString(phoneNumbers.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
            String phoneNumber = phoneNumbers.getString(phoneNumbers.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
            // The number is normalised before validation, so a contact number stored in another
            // format can still pass.
            phoneNumber = InputValidator.normalizePhone(phoneNumber);
            if (InputValidator.isValidMobile(phoneNumber)) {
                // The name is set before the number because setting the number fires the watcher:
                // at 11 characters it submits and keeps the name, and at any other length it
                // clears the name.
                contactNameView.setText(contactName);
                phoneNumberInput.setText(phoneNumber);
            }
            else {
                DialogHelper.showToast(getString(R.string.invalid_mobile_number), mainActivity);
            }
            // Both branches close the cursor whenever one was returned.
            phoneNumbers.close();
        }
        else {
            if (phoneNumbers != null) {
                phoneNumbers.close();
            }
            phoneNumberInput.setText("");
            contactNameView.setText("");
        }
    }
}
