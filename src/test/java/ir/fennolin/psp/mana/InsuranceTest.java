/*
 * Drives MainActivity's insurance form under Robolectric. openForm reaches the form and fills its
 * fields, and pickPassport feeds it an image through a permission result and a gallery result;
 * openForm must run first, because the passport label is on the form it opens. The tests then
 * press the check button and read toasts, dialogs and views. One test follows a passing check to
 * the offers list, back to the form, and on to a card payment that ends in
 * InsuranceResultActivity. Another walks through field values the form must refuse, and a third
 * calls InputValidator directly.
 */
package ir.fennolin.psp.mana;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.List;

import ir.fennolin.psp.mana.activity.InsuranceResultActivity;
import ir.fennolin.psp.mana.activity.MainActivity;
import ir.fennolin.psp.mana.util.InputValidator;

public class InsuranceTest extends AppTestCase {
    /**
     * Field ids in the same order as the values array in openForm. The two are paired by index, so
     * a field added here needs its value at the same position there.
     */
    private static final int[] FIELDS = {R.id.insurance_first_name, R.id.insurance_last_name, R.id.insurance_national_code,
            R.id.insurance_phone, R.id.insurance_cell_phone, R.id.insurance_email, R.id.insurance_address};

    /** Opens the form and fills it with valid values, the passport aside. */
    private static MainActivity openForm() throws Exception {
        MainActivity main = startMain();
        // The form fetches the lists itself once the start-up's are dropped.
        waitFor(() -> main.wizardData.insuranceCountryList != null && main.wizardData.insuranceTripDurationList != null
                && main.wizardData.insuranceCommitmentList != null);
        // The three lists are cleared only after all of them have arrived, so the spinner adapter
        // and the texts checked below come from the form's own loading.
        main.wizardData.insuranceCountryList = null;
        main.wizardData.insuranceTripDurationList = null;
        main.wizardData.insuranceCommitmentList = null;
        tapItem(main, 113);
        // The commitment spinner gets its adapter only once its list is in, so this wait puts the
        // text check after loading.
        waitFor(() -> ((Spinner) main.findViewById(R.id.commitmentSp)).getAdapter() != null);
        assertTrue(texts(main).containsAll(List.of("ترکیه", "7 روز", "10000")));
        // The second test changes single fields away from these values and restores them.
        // 0012345679 passes InputValidator's national code check, as the last test's comment
        // notes.
        String[] values = {"علی", "رضایی", "0012345679", "02188888888", "09121234567", "ali@example.com", "تهران"};
        for (int i = 0; i < FIELDS.length; i++) ((EditText) main.findViewById(FIELDS[i])).setText(values[i]);
        // The birth date is set by clicking through the form's own picker, not by typing text into
        // the label.
        main.findViewById(R.id.birth_day_text_view).performClick();
        main.findViewById(R.id.select_date_btn).performClick();
        return main;
    }

    /** Taps the passport label, grants the storage permission and picks an image in the gallery, as the system would. */
    private static void pickPassport(MainActivity main) throws Exception {
        main.findViewById(R.id.insurance_passport_image).performClick();
        // The label's click starts a permission request as an activity, and that Intent is kept so
        // the result can be returned against it.
        Intent ask = shadowOf(main).getNextStartedActivity();
        // grantPermissions makes later permission checks report the permission as held, while the
        // result Intent below tells the activity's request callback that it was granted.
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        shadowOf(main).receiveResult(ask, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE})
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{PackageManager.PERMISSION_GRANTED}));
        // The gallery pick is started only after the grant is delivered, so it is the next started
        // activity and must be ACTION_PICK.
        Intent gallery = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, gallery.getAction());
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A real 8×8 PNG is registered behind the content Uri, so the form's read of the picked
        // image gets bytes that decode.
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        Uri image = Uri.parse("content://media/external/images/media/1");
        shadowOf(main.getContentResolver()).registerInputStream(image, new ByteArrayInputStream(png.toByteArray()));
        shadowOf(main).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(image));
    }

    @Test
    public void buysTheFirstOfferWithAPassportFromTheGallery() throws Exception {
        MainActivity main = openForm();
        pickPassport(main);
        main.findViewById(R.id.insurance_check).performClick();
        waitFor(() -> main.findViewById(R.id.insurancesListView) != null);
        // The check stores the passport in insuranceCheckModel as a JPEG data URI, even though the
        // picked bytes are PNG.
        assertTrue(main.wizardData.insuranceCheckModel.getBase64_encoded_image().startsWith("data:image/jpeg;base64,"));
        ListView offers = main.findViewById(R.id.insurancesListView);
        // populateItems lays out the list's child rows, so texts can find the offers and
        // getChildAt can return a row.
        shadowOf(offers).populateItems();
        assertTrue(texts(main).containsAll(List.of("بیمه آسیا", "420,000 ریال", "بیمه سامان")));
        // Back on the form, it is refilled with the picked passport and passes its check again.
        main.onBackPressed();
        waitFor(() -> main.findViewById(R.id.insurance_check) != null);
        main.findViewById(R.id.insurance_check).performClick();
        waitFor(() -> main.findViewById(R.id.insurancesListView) != null);
        offers = main.findViewById(R.id.insurancesListView);
        shadowOf(offers).populateItems();
        offers.performItemClick(offers.getChildAt(0), 0, 0);
        InsuranceResultActivity result = pay(main, addCard(main, "6037991199500012", false));
        // The card number shows masked: the first six and last four digits are kept and the rest
        // are stars.
        assertTrue(texts(result).containsAll(List.of("تراکنش موفق", "بیمه آسیا - 7 روز", "420,000 ریال", "603799******0012")));
        // The reference number differs from run to run, so only its shape, ten digits, is checked.
        assertTrue(((TextView) result.findViewById(R.id.webime_reference_number)).getText().toString().matches("\\d{10}"));
    }

    @Test
    public void theFormChecksItsFieldsAndThePassportAndShowsTheServersErrors() throws Exception {
        MainActivity main = openForm();
        // Each case sets one field, presses check, compares the latest toast and then restores the
        // field, so each case fails only on its own field. The last case restores the valid email,
        // which leaves only the missing passport to be reported.
        Object[][] cases = {{R.id.insurance_address, " ", "لطفا همه فیلدها را پر کنید"},
                {R.id.insurance_national_code, "0012345678", "کد ملی معتبر نیست"},
                {R.id.insurance_cell_phone, "09412345678", "یک شماره موبایل معتبر وارد کنید"},
                {R.id.insurance_email, "ali.example.com", "ایمیل معتبر نیست"},
                {R.id.insurance_email, "ali@example.com", "لطفا همه فیلدها را پر کنید"}}; // no passport yet
        for (Object[] field : cases) {
            EditText edit = main.findViewById((int) field[0]);
            String valid = edit.getText().toString();
            edit.setText((String) field[1]);
            main.findViewById(R.id.insurance_check).performClick();
            assertEquals(field[2], ShadowToast.getTextOfLatestToast());
            edit.setText(valid);
        }
        // None of the refused checks left a model behind, so insuranceCheckModel is built only
        // after the fields pass.
        assertNull(main.wizardData.insuranceCheckModel);
        pickPassport(main);
        // A commitment the server no longer offers: its field error shows in a dialog, after the progress dialog.
        main.wizardData.insuranceCommitmentList.getCommitments().get(0).setValue(20000);
        main.findViewById(R.id.insurance_check).performClick();
        // The field error arrives with the server's reply, so the test waits for an AlertDialog
        // rather than reading it at once.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        assertEquals("سقف تعهد را انتخاب کنید", ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void nationalCodesFollowTheCheckDigitRule() {
        // The form's values (0012345679, 0012345678) take the rule's branch for remainders above 1.
        for (String valid : new String[]{"9074833780", "3040119801"})
            assertTrue(valid, InputValidator.isValidNationalCode(valid));
        // Under the mod 11 rule with weights 10 down to 2, 1111111111 sums to 54, leaves a
        // remainder of 10 and gets check digit 11 − 10 = 1, so its rejection does not come from
        // the check digit. 001234567 has only nine digits.
        for (String invalid : new String[]{"3040119800", "1111111111", "001234567"})
            assertFalse(invalid, InputValidator.isValidNationalCode(invalid));
    }
}
