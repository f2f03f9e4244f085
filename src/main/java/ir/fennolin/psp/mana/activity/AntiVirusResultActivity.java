/*
 * Shows the receipt for an antivirus licence purchase and lets the user pin the record, share a
 * screenshot of it or dial the call centre. onCreate loads the AntiVirusResponse from one of two
 * sources, chosen by the "result_type" extra, and then fills every view from it. onClickPin sends
 * a pin or unpin request through ChargeHistoryService. Its callback writes the server's new pinned
 * state back into pinnedToTop and the icon, and that field decides which request the next tap
 * sends. Sharing needs write-storage permission and continues in onRequestPermissionsResult under
 * request code 4.
 */
package ir.fennolin.psp.mana.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.AppCompatImageView;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.gson.Gson;

import java.io.File;

import ir.fennolin.psp.mana.R;
import ir.fennolin.psp.mana.api.ChargeHistoryService;
import ir.fennolin.psp.mana.callback.ToggleCallbacks;
import ir.fennolin.psp.mana.model.AntiVirusResponse;
import ir.fennolin.psp.mana.model.HistoryTransactionResponse;
import ir.fennolin.psp.mana.model.PinToTopTrx;
import ir.fennolin.psp.mana.networking.volley.VolleyCallback;
import ir.fennolin.psp.mana.util.ApiUtils;
import ir.fennolin.psp.mana.util.DateFormatter;
import ir.fennolin.psp.mana.util.DialogHelper;
import ir.fennolin.psp.mana.util.FontUtils;
import ir.fennolin.psp.mana.util.HeaderBinder;
import ir.fennolin.psp.mana.util.InputValidator;
import ir.fennolin.psp.mana.util.LevelWaveController;
import ir.fennolin.psp.mana.util.NetworkUtils;
import ir.fennolin.psp.mana.util.NumberFormatter;
import ir.fennolin.psp.mana.util.PermissionHelper;
import ir.fennolin.psp.mana.util.RateAppHelper;
import ir.fennolin.psp.mana.util.ScreenshotUtils;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class AntiVirusResultActivity extends Activity {

	public LevelWaveController activityHelper = new LevelWaveController(this);
	private AppCompatImageView pinIcon;
	/**
	 * Mirrors the record's pinned state. It is seeded from the response in onCreate, changed only
	 * by a successful pin or unpin reply, and read by onClickPin to choose between pinning and
	 * unpinning.
	 */
	private boolean pinnedToTop = false;
	AntiVirusResponse antiVirusResponse;
    /**
     * Holds the "result_type" extra. "history" reads the response from JSON and skips the rate
     * prompt, and "result" makes the back button reopen MainActivity.
     */
    String     resultType;

	@Override
	protected void attachBaseContext(Context newBase) {
		// Wrapping the base context lets Calligraphy apply its fonts to every view this activity
		// inflates.
		super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
	}

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.anti_virus_result_activity);
		HeaderBinder.setupHeader(this);
		activityHelper.setupWaveView();

		Intent intent = getIntent();
		resultType = intent.getStringExtra("result_type");
		// History entries arrive as JSON under "TRXDETAIL" and are parsed with Gson. Any other
		// type expects the response object serialized under "anti_virus_result".
		if (resultType.equals("history")) {
			String json = intent.getStringExtra("TRXDETAIL");
			antiVirusResponse = new Gson().fromJson(json, AntiVirusResponse.class);
		} else {
			antiVirusResponse = (AntiVirusResponse) getIntent().getSerializableExtra("anti_virus_result");
		}



		TextView traceNumberTextView = (TextView) findViewById(R.id.traceNumberTextView);
		TextView cardNumberTextView = (TextView) findViewById(R.id.cardNumberTextView);
		TextView transactionStatusTextView = (TextView) findViewById(R.id.transactionStatusTextView);
		TextView errorMessageTextView = (TextView) findViewById(R.id.errorMessageTextView);
		TextView amountTextView = (TextView) findViewById(R.id.amountTextView);
		TextView dateTextView = (TextView) findViewById(R.id.dateTextView);
		TextView referenceNumberTextView = (TextView) findViewById(R.id.referenceNumberTextView);
		TextView balanceTerminalNumberTextView = (TextView) findViewById(R.id.balance_terminal_number);
		TextView amountTextViewLabel = (TextView) findViewById(R.id.amountTextViewLabel);
		TextView purchaseTransactionIdTextView = (TextView) findViewById(R.id.purchase_transaction_id);
		TextView licenceTextTextView = (TextView) findViewById(R.id.licence_text);


		LinearLayout errorMessageLayout = (LinearLayout) findViewById(R.id.errorMessageLayout);
		LinearLayout referenceNumberLayout = (LinearLayout) findViewById(R.id.referenceNumberLayout);
		LinearLayout traceNumberLayout = (LinearLayout) findViewById(R.id.traceNumberLayout);
		LinearLayout insurance_voucher_code_layout = (LinearLayout) findViewById(R.id.insurance_voucher_code_layout);
		LinearLayout licenceLayout = (LinearLayout) findViewById(R.id.licence_layout);
		LinearLayout bitDefenderLayout = (LinearLayout) findViewById(R.id.bit_defender_layout);


		TextView antiVirusVoucherCodeTextView = (TextView) findViewById(R.id.antiVirusVoucherCodeTextView);

		amountTextViewLabel.setTypeface(FontUtils.getTypeface(this));




		balanceTerminalNumberTextView.setText(antiVirusResponse.getTerminalCode());
		cardNumberTextView.setText(!InputValidator.isEmpty(antiVirusResponse.getPan()) ? antiVirusResponse.getPan() : "");
		dateTextView.setText(!InputValidator.isEmpty(antiVirusResponse.getTransDate()) ? DateFormatter.toPersianDateTime(antiVirusResponse.getTransDate()) : "");


		// A reference number of "0" counts as missing, the same as an empty one. In that case the
		// text is set to "0" and the layout keeps whatever visibility the XML gives it. The trace
		// number below follows the same rule.
		if (!InputValidator.isEmpty(antiVirusResponse.getReferenceNumber()) &&
				!"0".equals(antiVirusResponse.getReferenceNumber())) {
			referenceNumberTextView.setText(antiVirusResponse.getReferenceNumber());
			referenceNumberLayout.setVisibility(View.VISIBLE);
		} else {
			referenceNumberTextView.setText("0");
		}

		// Result code "0" means success and shows the fixed detail message. Any other code shows
		// the server's metadata text. A reversal below can replace either one.
		if (antiVirusResponse.getResultCode() != null && antiVirusResponse.getResultCode().equals("0")) {
			errorMessageTextView.setText(getResources().getString(R.string.trx_detail_msg));
		} else {
			errorMessageTextView.setText(!InputValidator.isEmpty(antiVirusResponse.getMetadata()) ? antiVirusResponse.getMetadata() : "");

		}

		if (!InputValidator.isEmpty(antiVirusResponse.getStan()) &&
				!"0".equals(antiVirusResponse.getStan())) {
			traceNumberTextView.setText(antiVirusResponse.getStan());
			traceNumberLayout.setVisibility(View.VISIBLE);
		} else {
			traceNumberTextView.setText("0");
		}


		transactionStatusTextView.setTypeface(FontUtils.getTypeface(this));

		// The order of the checks matters. A reversed transaction shows as failed even when its
		// result code is "0", and its reverse message replaces the text set above. An empty code
		// shows "unknown" with no background change. The Bitdefender layout stays visible only in
		// the success branch.
		if (antiVirusResponse.isReversed()) {
			transactionStatusTextView.setText(getResources().getText(R.string.trnx_failed));
			transactionStatusTextView.setTextColor(getResources().getColor(R.color.colorWhite));
			transactionStatusTextView.setBackgroundResource(R.drawable.red_button_selector);
			bitDefenderLayout.setVisibility(View.GONE);


			errorMessageTextView.setText(!InputValidator.isEmpty(String.valueOf(antiVirusResponse.getReverse_message())) ? antiVirusResponse.getReverse_message() : "");
		} else if (InputValidator.isEmpty(antiVirusResponse.getResultCode())) {
			transactionStatusTextView.setText(getResources().getText(R.string.unknown));
			transactionStatusTextView.setTextColor(getResources().getColor(R.color.colorWhite));

			bitDefenderLayout.setVisibility(View.GONE);


		} else if (antiVirusResponse.getResultCode().equals("0")) {
			transactionStatusTextView.setText(getResources().getText(R.string.trnx_success));
			transactionStatusTextView.setTextColor(getResources().getColor(R.color.colorWhite));
			transactionStatusTextView.setBackgroundResource(R.drawable.green_button_selector);
		} else {

			transactionStatusTextView.setText(getResources().getText(R.string.trnx_failed));
			transactionStatusTextView.setTextColor(getResources().getColor(R.color.colorWhite));
			transactionStatusTextView.setBackgroundResource(R.drawable.red_button_selector);
			bitDefenderLayout.setVisibility(View.GONE);


		}

        purchaseTransactionIdTextView.setText(!InputValidator.isEmpty(String.valueOf(antiVirusResponse.getPurchaseTransactionId())) ? antiVirusResponse.getPurchaseTransactionId() : "");


		// The amount gets thousands separators and the rial unit appended after a space.
		amountTextView.setText(!InputValidator.isEmpty(String.valueOf(antiVirusResponse.getAmount())) ?
				NumberFormatter.addThousandsSeparators(antiVirusResponse.getAmount()) +
						" " + getString(R.string.rial) : "");

		amountTextView.setTypeface(FontUtils.getTypeface(this));


		pinIcon = (AppCompatImageView) findViewById(R.id.trx_pin_icon);
		LinearLayout pinLayout = (LinearLayout) findViewById(R.id.pin_layout);


		// Only pinnable records get a clickable pin button. The others get a disabled background
		// and ignore taps, so onClickPin is never reached for them.
		if (antiVirusResponse.isPinnable()) {
			pinIcon.setVisibility(View.VISIBLE);
			pinLayout.setBackgroundResource(R.drawable.grey_border_button_selector);
			pinLayout.setClickable(true);

			// The icon shows the action a tap will take: a pinned record shows the pin-off icon
			// and an unpinned one shows pin-on.
			pinnedToTop = antiVirusResponse.isPinned_to_top();
			if (pinnedToTop) {
				pinIcon.setImageResource(R.drawable.ic_pin_off);
			} else {
				pinIcon.setImageResource(R.drawable.ic_pin_on);
			}
		} else {
			pinLayout.setBackgroundResource(R.drawable.disable_favorite_trx_background);
			pinLayout.setClickable(false);
		}


		if (antiVirusResponse.getVoucher() != null) {
			antiVirusVoucherCodeTextView.setText(antiVirusResponse.getVoucher());
			insurance_voucher_code_layout.setVisibility(View.VISIBLE);

		}


		if (antiVirusResponse.getLicense() != null) {
			licenceLayout.setVisibility(View.VISIBLE);
			licenceTextTextView.setText(!InputValidator.isEmpty(String.valueOf(antiVirusResponse.getLicense())) ? antiVirusResponse.getLicense() : "");
		}


		// The rate-app prompt is considered only after a fresh, successful purchase, never when a
		// history entry is reopened.
		if (!resultType.equals("history")) {
			if ("0".equals(antiVirusResponse.getResultCode()))
				RateAppHelper.showRateAppIfNeeded(this);

		}


	}

	public void onClickShare(View view) {

		if (PermissionHelper.hasPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
			shareScreenshot();
		} else {
			// Request code 4 must match the check in onRequestPermissionsResult. Otherwise the
			// share never continues after the user grants permission.
			PermissionHelper.requestPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE,
					4, getString(R.string.write_permission_message), null);
		}

	}

	private void shareScreenshot() {
		// Only the trx_body view is captured, so the header and buttons are left out of the shared
		// image.
		Bitmap screenShot = ScreenshotUtils.captureView(findViewById(R.id.trx_body));

		File imagePath = ScreenshotUtils.saveBitmap(screenShot, "shareImage.png");

		ScreenshotUtils.shareFile(imagePath, this);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		// Only one permission is requested, so checking only the first grant result is enough. A
		// denial, or a request with an empty result array, shares nothing.
		if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED &&
				requestCode == 4) {
			shareScreenshot();
		}
	}

	public void callCenter(View view) {
		try {
			// ACTION_DIAL only opens the dialer with the number filled in, so it needs no call
			// permission. Failures such as a device with no dialer are swallowed.
			Uri number = Uri.parse("tel:" + "02100000000");
			Intent callIntent = new Intent(Intent.ACTION_DIAL, number);
			startActivity(callIntent);
		} catch (Exception ignored) {

		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// super.onBackPressed finishes this screen first. After a fresh purchase the user is then
		// sent back to MainActivity, not to the form behind this screen.
		if (resultType.equals("result")) {
			openMainActivity();
		}
	}

	private void openMainActivity() {
		Intent intent = new Intent(this, MainActivity.class);
		// CLEAR_TOP removes any activities stacked above an existing MainActivity. The
		// "resetWizard" action travels with the intent for MainActivity to act on.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.setAction("resetWizard");
		startActivity(intent);
	}

	public void onClickPin(View view) {

		VolleyCallback volleyCallback = new VolleyCallback() {
			@Override
			public void onSuccess(Object response) {
				handlePinSuccess((HistoryTransactionResponse) response);
			}

			@Override
			public void onError(VolleyError error) {
				try {

					// The error body is decoded with the charset from the response headers. Square
					// brackets are stripped so that a one-element JSON array parses as a single
					// PinToTopTrx. A missing network response or unparsable JSON falls to the
					// catch, which shows ApiUtils' generic message.
					String responseBody = new String(error.networkResponse.data, HttpHeaderParser.parseCharset(error.networkResponse.headers));
					responseBody = responseBody.replace("[", "").replace("]", "");

					Gson gson = new Gson();

					PinToTopTrx pinToTopTrx = gson.fromJson(responseBody, PinToTopTrx.class);
					showPinError(pinToTopTrx, AntiVirusResultActivity.this);
				} catch (Exception e) {
					DialogHelper.showToast(ApiUtils.getErrorMessage(AntiVirusResultActivity.this, error), AntiVirusResultActivity.this);

					e.getMessage();
				}

			}

			// The state comes from the server's reply, not from flipping the local flag. This
			// keeps pinnedToTop correct even if the request had no effect. Both dialogs are
			// dismissed first so the toast is not hidden behind them.
			public void handlePinSuccess(HistoryTransactionResponse historyTransactionResponse) {


				DialogHelper.dismissCancelDialog();
				DialogHelper.dismissProgressDialog();

				DialogHelper.showToast(AntiVirusResultActivity.this.getString(historyTransactionResponse.isPinned_to_top() ? R.string.successful_pin : R.string.successful_un_pin), AntiVirusResultActivity.this);


				if (historyTransactionResponse.isPinned_to_top()) {
					pinnedToTop = true;
					pinIcon.setImageResource(R.drawable.ic_pin_off);
				} else {
					pinnedToTop = false;
					pinIcon.setImageResource(R.drawable.ic_pin_on);
				}

			}
		};


		PinToTopTrx pinToTop = new PinToTopTrx();
		// The server identifies the record by its _id, sent in the mongo_id field of the request
		// body.
		pinToTop.setMongo_id(antiVirusResponse.get_id());

		if (NetworkUtils.isConnected(this)) {


			if (!pinnedToTop) {
				ChargeHistoryService.pinToTop(this, pinToTop, volleyCallback);
			} else {

				ChargeHistoryService.unpinFromTop(this, pinToTop, volleyCallback);
			}

			// The progress dialog opens after the request is queued. Its enable callback cancels
			// this activity's pending ChargeHistoryService requests, and its disable callback only
			// closes the dialog.
			DialogHelper.showProgressDialog(this, Boolean.valueOf(true), getString(R.string.please_wait),
					new ToggleCallbacks() {
						@Override
						public void onEnable() {
							ChargeHistoryService.cancelRequests(AntiVirusResultActivity.this);
						}

						@Override
						public void onDisable() {
							DialogHelper.dismissProgressDialog();
						}
					});

		} else {
			// When there is no connection, no request is sent and the pin state stays unchanged.
			DialogHelper.showToast(getString(R.string.error_internet_access),
					getApplicationContext());
		}

	}


	/**
	 * Shows the text from the mongo_id field of the parsed error body, trimmed, or an empty
	 * message when that field is null. The dialog's single confirm button just closes it.
	 */
	private void showPinError(PinToTopTrx pinToTopTrx, Context context) {

		String errorMessage = (pinToTopTrx.getMongo_id() != null ? pinToTopTrx.getMongo_id() : "").trim();


		DialogHelper.showCustomDialog(
				context,
				context.getString(R.string.error),
				errorMessage,
				null,
				true,
				false,
				null,
				context.getString(R.string.confirm),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						DialogHelper.dismissCurrentDialog();
					}
				},
				null,
				null,
				null,
				null);


	}

}
