/*
 * Runs the main wizard screen of the app. Each page replaces a top and a bottom fragment container
 * together. The activity keeps a back stack of breadcrumb items keyed by integer ids, plus a
 * shared WizardData that fragments fill step by step. Its build methods clear and refill one
 * shared itemMap, so a returned map is only valid until the next build call. onResume gates the
 * screen in order: intro slides, then a stored-version check, then startup work for registered
 * users, then a server-side check on rooted or debuggable devices. Result screens are chosen by
 * wizardData.currentOperation, and charge results come back through onActivityResult with request
 * code 1.
 */
package ir.fennolin.psp.mana.activity;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.android.volley.VolleyError;
import com.google.gson.Gson;

import ir.fennolin.psp.mana.R;
import ir.fennolin.psp.mana.api.AntiVirusApi;
import ir.fennolin.psp.mana.api.BillApi;
import ir.fennolin.psp.mana.api.ChargeApi;
import ir.fennolin.psp.mana.api.ChargeHistoryService;
import ir.fennolin.psp.mana.api.CharityApi;
import ir.fennolin.psp.mana.api.InsuranceService;
import ir.fennolin.psp.mana.api.LevelService;
import ir.fennolin.psp.mana.api.MoneyTransferService;
import ir.fennolin.psp.mana.api.UpdateChecker;
import ir.fennolin.psp.mana.api.UserService;
import ir.fennolin.psp.mana.callback.RetryCallback;
import ir.fennolin.psp.mana.callback.ToggleCallbacks;
import ir.fennolin.psp.mana.fragment.BillMenuFragment;
import ir.fennolin.psp.mana.fragment.CampaignFragment;
import ir.fennolin.psp.mana.fragment.DashboardFragment;
import ir.fennolin.psp.mana.fragment.LevelListFragment;
import ir.fennolin.psp.mana.fragment.MainMenuFragment;
import ir.fennolin.psp.mana.fragment.PaymentFragment2;
import ir.fennolin.psp.mana.fragment.UserRewardFragment;
import ir.fennolin.psp.mana.data.WizardData;
import ir.fennolin.psp.mana.data.dto.AntiVirusListItem;
import ir.fennolin.psp.mana.data.dto.BaseItem;
import ir.fennolin.psp.mana.data.dto.BottomFragmentTextItem;
import ir.fennolin.psp.mana.data.dto.ChargeAmountTextItem;
import ir.fennolin.psp.mana.data.dto.CharityAmountTextItem;
import ir.fennolin.psp.mana.data.dto.DataPackage;
import ir.fennolin.psp.mana.data.dto.DataPackageItem;
import ir.fennolin.psp.mana.data.dto.ImageItem;
import ir.fennolin.psp.mana.data.dto.InsuranceListItem;
import ir.fennolin.psp.mana.data.dto.InsuranceStepOneItem;
import ir.fennolin.psp.mana.data.dto.LevelListDto;
import ir.fennolin.psp.mana.data.dto.MoneyTransferStepOne;
import ir.fennolin.psp.mana.data.dto.NewBillItem;
import ir.fennolin.psp.mana.data.dto.NewChargeAmountItem;
import ir.fennolin.psp.mana.data.dto.NewCharityAmountItem;
import ir.fennolin.psp.mana.data.dto.NewManaCode;
import ir.fennolin.psp.mana.data.dto.NewPhoneItem;
import ir.fennolin.psp.mana.data.dto.PhoneBillCheckItem;
import ir.fennolin.psp.mana.data.dto.PhoneBillDetailItem;
import ir.fennolin.psp.mana.data.dto.ScanBillItem;
import ir.fennolin.psp.mana.data.dto.ScanManaBarcode;
import ir.fennolin.psp.mana.data.dto.SelfPhoneItem;
import ir.fennolin.psp.mana.data.dto.TextIconCounterItem;
import ir.fennolin.psp.mana.data.dto.TextIconItem;
import ir.fennolin.psp.mana.data.dto.TextItem;
import ir.fennolin.psp.mana.firebase.AnalyticsTracker;
import ir.fennolin.psp.mana.firebase.MessagingInstanceIDService;
import ir.fennolin.psp.mana.firebase.MessagingServiceMana;
import ir.fennolin.psp.mana.worker.ActivityWorkTask;
import ir.fennolin.psp.mana.model.ActiveFeatureModel;
import ir.fennolin.psp.mana.model.AntiVirusModel;
import ir.fennolin.psp.mana.model.BillNumberList;
import ir.fennolin.psp.mana.model.CharityList;
import ir.fennolin.psp.mana.model.CharityModel;
import ir.fennolin.psp.mana.model.CommitmentListModel;
import ir.fennolin.psp.mana.model.HistoryTransactionResponse;
import ir.fennolin.psp.mana.model.InsuranceCountryList;
import ir.fennolin.psp.mana.model.InternetDataPackageList;
import ir.fennolin.psp.mana.model.OperatorPrefixList;
import ir.fennolin.psp.mana.model.RootDeviceDataModel;
import ir.fennolin.psp.mana.model.SupportedBanksList;
import ir.fennolin.psp.mana.model.TripDurationListModel;
import ir.fennolin.psp.mana.model.UserProfileInfo;
import ir.fennolin.psp.mana.networking.volley.VolleyCallback;
import ir.fennolin.psp.mana.util.ApiUtils;
import ir.fennolin.psp.mana.util.CharityUtil;
import ir.fennolin.psp.mana.util.DialogHelper;
import ir.fennolin.psp.mana.util.FontUtils;
import ir.fennolin.psp.mana.util.HeaderBinder;
import ir.fennolin.psp.mana.util.InputValidator;
import ir.fennolin.psp.mana.util.LevelWaveController;
import ir.fennolin.psp.mana.util.PrefsHelper;
import ir.fennolin.psp.mana.util.RootUtils;
import ir.fennolin.psp.mana.util.UserStateStore;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class MainActivity extends FragmentActivity {

    /**
     * Reused by every build method: each one clears it and refills it. LinkedHashMap keeps
     * insertion order, so the order of the put calls is the order in which items are shown. A map
     * returned earlier changes as soon as another builder runs.
     */
    private Map<Integer, BaseItem> itemMap = new LinkedHashMap<>();
    /**
     * Breadcrumbs for the current page, ordered by key from highest to lowest rather than by push
     * order. For example, after pushing 4 and then 40, iteration yields 40 first and then 4. An
     * empty map means the top menu is showing, and updateToolbar uses this to choose between the
     * profile button and the back button.
     */
    private Map<Integer, BaseItem> backStack = new TreeMap<>(Collections.reverseOrder());
    /**
     * Public state shared with the fragments for the wizard in progress. goToHomePage and the
     * "resetWizard" intent action reset it.
     */
    public WizardData wizardData = new WizardData();
    public int counter;
    AnalyticsTracker analyticsTracker;
    /**
     * Built with this activity while fields are initialised, before onCreate. onResume calls
     * setupWaveView only after the intro and login gates have passed, and refreshUserData calls
     * refreshScore.
     */
    public LevelWaveController profileRefresher = new LevelWaveController(this);
    /**
     * checkUpdate is called only on the registered-user branch of onResume.
     */
    private UpdateChecker sessionHelper = new UpdateChecker(this);
    /**
     * When set, it replaces the default back behaviour entirely. It is cleared in onDestroy.
     */
    private RetryCallback backHandler;
    /**
     * Assigned only in showRootOverlay. The accept callback that hides it can only start from the
     * overlay's own button, so the field is set by the time that callback runs.
     */
    private LinearLayout rootOverlay;

    /**
     * Feature hint images. Each one stays visible until it is tapped once, and the tap is
     * remembered in preferences (see setupIntroImages).
     */
    private ImageView introImage1;
    private ImageView introImage2;

    private ImageView introImage3;

    private ImageView introImage4;

    /**
     * Lets a fragment take over the back key. Passing null restores the activity's default back
     * behaviour.
     */
    public void setBackHandler(RetryCallback handler) {
        backHandler = handler;
    }

    @Override
    public void onBackPressed() {
        // With a handler installed, super.onBackPressed is never called, so the fragment decides
        // whether anything is popped or finished.
        if (backHandler != null) {
            backHandler.onRetry();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        // Drops the handler before the activity goes away, so the callback object is no longer
        // referenced from here.
        backHandler = null;
        super.onDestroy();
    }

    @Override
    protected void attachBaseContext(Context baseContext) {
        // Wraps the base context with Calligraphy so views inflated by this activity get the
        // library's configured fonts.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(baseContext));
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleIntentAction(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_activity);
        // The header is bound before any fragment is shown. updateToolbar binds it again later,
        // when profile data reports a badge.
        HeaderBinder.setupHeader(this);
        // The main menu goes in first so that a launch action handled on the next line, such as
        // "chargeWidget", can replace it.
        showMainMenu();
        handleIntentAction(getIntent());
        // The tracker is created after handleIntentAction. Navigation triggered by the launch
        // intent therefore sees a null tracker, which is why goToCampaignPage and the other
        // navigation methods check it before logging.
        analyticsTracker = new AnalyticsTracker(this);
        analyticsTracker.logActivityView("Main Page", "1");

        setupIntroImages();

    }

    @Override
    protected void onResume() {
        super.onResume();

        // Runs on every resume so the default locale and layout direction are reapplied each time
        // the screen returns.
        setLocaleToEnglish(MainActivity.this);
        updateToolbar();

        // Rewrites FSTAMOUNT to 10000 on every resume, overwriting any value stored elsewhere.
        PrefsHelper.putInt("FSTAMOUNT", getApplicationContext(), 10000);

        // Reads the data of the creating intent only, and only logs its authority.
        Uri myIntent = getIntent().getData();
        if (myIntent != null) {
            Log.d("test", "onCreate: " + myIntent.getAuthority());
        }

        // If the package lookup fails, currentVersionCode stays 0, and that 0 is what gets stored
        // in the else branch below.
        int currentVersionCode = 0;
        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            currentVersionCode = packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException ignored) {
        }

        // Until the intro slides are done once, they come first; this screen stays below them
        // for their "closeApp" exit.
        if (!PrefsHelper.getBoolean(this, "OBRDNGCOMPLT")) {
            // The return also skips the version check, the startup requests and the root check
            // until the intro is marked complete.
            startActivity(new Intent(this, IntroActivity.class));
            return;
        }
        // An unset APPVER (0) or a stored value below 10200 sends the user to login. Otherwise the
        // current versionCode is stored.
        if (PrefsHelper.getInt(this, "APPVER") == 0 || PrefsHelper.getInt(this, "APPVER") < 10200) {
            Intent intent = new Intent(MainActivity.this, LoginActivity.class);
            startActivity(intent);
            // finish() removes this screen, so leaving the login screen does not land back on a
            // main menu that failed the version gate.
            finish();
            return;
        } else {
            // Example: stored 10250 and an installed versionCode of 10300 means 10300 is written.
            // If the lookup above failed, 0 is written, and the next resume takes the login
            // branch.
            PrefsHelper.putInt("APPVER", getApplicationContext(), currentVersionCode);
        }
        // The wave view is set up only once both gates have passed.
        profileRefresher.setupWaveView();
        if (!UserStateStore.isRegistered(this)) {
            // Unregistered users lose the stored "newtoken" before login opens. This branch
            // neither finishes nor returns, so the root check below still runs.
            PrefsHelper.removeKey(getApplicationContext(), "newtoken");
            startActivity(new Intent(getApplicationContext(), LoginActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
        } else {
            // For registered users, the push token is registered, any pending push is shown, and
            // an update check runs. Then the worker gets this activity through its public field
            // before execute() starts it.
            MessagingInstanceIDService.registerTokenIfNeeded(this);
            MessagingServiceMana.showPendingPush(this);

            sessionHelper.checkUpdate();
            ActivityWorkTask activityWorkTask = new ActivityWorkTask();
            activityWorkTask.activity = this;
            activityWorkTask.execute();
        }

        // The FLAG_DEBUGGABLE bit is set when the app was built debuggable.
        boolean debuggable = (0 != (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE));

        if (RootUtils.isDeviceRooted() || debuggable) {
            // The check runs while ROOTDEBUG is true, which is the default. It becomes false only
            // after the user accepts the risk in acceptRootRisk and the server answers with a
            // non-null model.
            if (PrefsHelper.getBooleanOrDefault(this, "ROOTDEBUG", true)) {
                VolleyCallback callback = new VolleyCallback() {
                    @Override
                    public void onSuccess(Object result) {
                        handleRootCheck((RootDeviceDataModel) result);
                    }

                    public void handleRootCheck(RootDeviceDataModel rootDeviceDataModel) {
                        // Only a null model from the server shows the blocking overlay. A non-null
                        // result leaves the screen unchanged.
                        if (rootDeviceDataModel == null) {
                            showRootOverlay();
                        }
                    }

                    @Override
                    public void onError(VolleyError error) {
                        // On a failed request, the user sees a toast built from the Volley error,
                        // and no overlay is shown.
                        DialogHelper.showToast(ApiUtils.getErrorMessage(MainActivity.this, error), MainActivity.this);
                    }
                };
                // The request is keyed by the device id from RootUtils, with an empty string as
                // the last argument.
                UserService.getDeviceData(getApplicationContext(), callback, RootUtils.getDeviceId(getApplicationContext()), "");
            }
        }
    }

    private void showRootOverlay() {
        // Orientation is locked while the overlay is up, so a rotation does not recreate the
        // activity underneath it.
        FontUtils.lockOrientation(this);
        rootOverlay = findViewById(R.id.overlay_container);
        rootOverlay.setVisibility(View.VISIBLE);
        // The container is cleared before inflating, so repeated calls leave one copy of the
        // layout rather than stacking copies.
        rootOverlay.removeAllViews();
        LayoutInflater.from(this).inflate(R.layout.root_device_overlay, rootOverlay, true);
        View supportButton = rootOverlay.findViewById(R.id.accept_root_risk);
        supportButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                acceptRootRisk();
            }
        });
    }

    /**
     * Posts the device id to record acceptance, then shows a cancellable progress dialog. The
     * request is sent before the dialog appears.
     */
    private void acceptRootRisk() {
        VolleyCallback callback = new VolleyCallback() {
            @Override
            public void onSuccess(Object result) {
                handleRootAccepted((RootDeviceDataModel) result);
            }

            public void handleRootAccepted(RootDeviceDataModel rootDeviceDataModel) {
                // Both dialogs are closed whatever the answer is. A null model keeps the overlay
                // up so the user can tap accept again.
                DialogHelper.dismissCancelDialog();
                DialogHelper.dismissProgressDialog();
                if (rootDeviceDataModel != null) {
                    rootOverlay.setVisibility(View.GONE);
                    // Clearing ROOTDEBUG stops onResume from asking the server again on later
                    // launches.
                    PrefsHelper.putBoolean(getApplicationContext(), "ROOTDEBUG", false);
                }
            }

            @Override
            public void onError(VolleyError error) {
                // On error, the overlay stays visible and ROOTDEBUG keeps its value.
                DialogHelper.showToast(ApiUtils.getErrorMessage(MainActivity.this, error), MainActivity.this);
            }
        };
        UserService.postDeviceData(getApplicationContext(), callback, RootUtils.getDeviceId(getApplicationContext()), "");
        DialogHelper.showProgressDialog(this, true, getString(R.string.please_wait),
                new ToggleCallbacks() {
                    @Override
                    public void onEnable() {
                        // Cancelling the dialog cancels the requests tagged with this activity, so
                        // a late answer does not hide the overlay after the user gave up.
                        UserService.cancelRequests(MainActivity.this);
                    }

                    @Override
                    public void onDisable() {
                        DialogHelper.dismissProgressDialog();
                    }
                });
    }

    /**
     * Builds the breadcrumbs lottery (4) then levels (40) from an empty stack, then shows the
     * level list. showTopFragment updates the toolbar after the pushes.
     */
    public void goToLevelPage() {
        clearBackStack();
        pushItem(4, new BottomFragmentTextItem(MainActivity.this, R.drawable.item_background_lottery,
                null, getString(R.string.item_lottery)));
        pushItem(40, new BottomFragmentTextItem(MainActivity.this,
                R.drawable.item_background_levels, null, getString(R.string.item_levels)));
        showTopFragment(new LevelListFragment());
    }

    /**
     * Same pattern as goToLevelPage, with key 47 for the campaign breadcrumb.
     */
    public void goToCampaignPage() {
        if (analyticsTracker != null) analyticsTracker.logUserSelect("goToCampaignPage", "goToCampaignPage");
        clearBackStack();
        pushItem(4, new BottomFragmentTextItem(MainActivity.this, R.drawable.item_background_lottery,
                null, getString(R.string.item_lottery)));
        pushItem(47, new BottomFragmentTextItem(MainActivity.this,
                R.drawable.item_background_campaign, null, getString(R.string.item_campaign)));
        showTopFragment(new CampaignFragment());
    }

    /**
     * Leaves any wizard: it empties the breadcrumbs and resets the shared wizard data.
     */
    public void goToHomePage() {
        if (analyticsTracker != null) analyticsTracker.logUserSelect("goToHomePage", "goToHomePage");
        //clear wizard data and show main menu
        backStack.clear();
        wizardData.resetData();
        // showFragmentFromBottom does not update the toolbar, so the explicit call that follows
        // restores the profile button now that the stack is empty.
        showFragmentFromBottom(new MainMenuFragment());
        updateToolbar();
    }

    /**
     * Jumps straight to payment for a direct charge, building breadcrumbs 3, 10 and 19.
     * wizardData.chargePhoneNumber must already be set; handleIntentAction fills it from the
     * widget bundle before calling this.
     */
    private void showChargePage(String contactName, String chargeAmount) {
        //charge page directly
        clearBackStack();
        pushItem(3, new BottomFragmentTextItem(MainActivity.this, R.drawable.item_background_charge_type_direct,
                null, getString(R.string.item_charge_type_direct)));
        String phoneNumber = wizardData.chargePhoneNumber;
        String storedPhone = PrefsHelper.getString(this, "umn");
        // The label is chosen in order: if the number equals the user's stored number ("umn"), it
        // becomes the "my number" string; otherwise an empty contact name falls back to the number
        // itself. For example, no contact name and another person's number gives a label showing
        // that number.
        if (phoneNumber.equals(storedPhone)) {
            contactName = getString(R.string.item_my_number);
        }
        if (TextUtils.isEmpty(contactName)) {
            contactName = phoneNumber;
        }
        // The operator background comes from wizardData.chargeOperator, which the caller derived
        // from the number.
        pushItem(10, new BottomFragmentTextItem(MainActivity.this, getOperatorBackground(wizardData.chargeOperator),
                null, contactName));
        // The amount text is shown as the caller passed it, commas included. The numeric value
        // already in wizardData.chargeAmount is separate.
        pushItem(19, new BottomFragmentTextItem(MainActivity.this, getChargeAmountBottomBackground(),
                null, getString(R.string.item_charge_amount_any, chargeAmount)));
        showTopFragment(new PaymentFragment2());
    }

    /**
     * Detaching and attaching makes the fragment rebuild its view. The detach runs on its own
     * first: from target SDK 26 one transaction may reorder the pair away, leaving the old view.
     * commit() throws if called after the activity state has been saved.
     */
    public void reattachFragment(Fragment f) {
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        ft.detach(f);
        ft.commit();
        // Runs the queued detach immediately, so it has finished before the attach transaction is
        // even created.
        getFragmentManager().executePendingTransactions();
        getFragmentManager().beginTransaction().attach(f).commit();
    }

    private void showMainMenu() {
        // Zero animation ids make replaceFragments skip setCustomAnimations, so the first page
        // appears without a transition.
        replaceFragments(new MainMenuFragment(), 0, 0);
    }

    public void showTopFragment(Fragment fragment) {
        replaceFragments(fragment, R.animator.fragment_enter_top, R.animator.fragment_exit_bottom);
        // Callers push breadcrumbs before calling this, and the toolbar refresh here turns the
        // back button on.
        updateToolbar();
    }

    public void showFragmentFromBottom(Fragment fragment) {
        replaceFragments(fragment, R.animator.fragment_enter_bottom, R.animator.fragment_exit_top);
    }

    /**
     * refreshUserData runs first and can block this thread for up to one second waiting for the
     * token. Operations 10, 70 and 80 open the charge result with startActivityForResult(1), so
     * onActivityResult can read its extras. The other operations use startActivity, and any code
     * not listed opens nothing.
     */
    public void openResultScreen() {
        refreshUserData();
        switch (wizardData.currentOperation) {
            case 10: {
                Intent intent = new Intent(MainActivity.this, EvoucherCompleteResultActivity.class);
                intent.putExtra("payment_result", wizardData.evoucherResponse);
                intent.putExtra("chargeType", wizardData.chargeType);
                startActivityForResult(intent, 1);
                break;
            }
            case 20: {
                Intent intent = new Intent(MainActivity.this, BillCompleteResultActivity.class);
                intent.putExtra("payment_result", wizardData.billResponse);
                startActivity(intent);
                break;
            }
            case 70: {
                Intent intent = new Intent(MainActivity.this, EvoucherCompleteResultActivity.class);
                intent.putExtra("payment_result", wizardData.evoucherResponse);
                intent.putExtra("chargeType", wizardData.chargeType);
                startActivityForResult(intent, 1);
                break;
            }
            case 80: {
                Intent intent = new Intent(MainActivity.this, EvoucherCompleteResultActivity.class);
                intent.putExtra("payment_result", wizardData.evoucherResponse);
                intent.putExtra("chargeType", wizardData.chargeType);
                startActivityForResult(intent, 1);
                break;
            }
            case 90: {
                Intent intent = new Intent(MainActivity.this, MoneyTransferResultActivity.class);
                intent.putExtra("transfer_result", wizardData.cardToCardResponse);
                startActivity(intent);
                break;
            }
            case 100: {
                Intent intent = new Intent(MainActivity.this, CharityCompleteResultActivity.class);
                intent.putExtra("payment_result", wizardData.charityResponse);
                startActivity(intent);
                break;
            }
            case 110: {
                Intent intent = new Intent(MainActivity.this, AccountBalanceResultActivity.class);
                intent.putExtra("result_type", "result");
                intent.putExtra("balance_result", wizardData.balanceResponse);
                startActivity(intent);
                break;
            }
            case 120: {
                Intent intent = new Intent(MainActivity.this, InsuranceResultActivity.class);
                intent.putExtra("result_type", "result");
                intent.putExtra("insurance_result", wizardData.insuranceResponse);
                startActivity(intent);
                break;
            }
            case 130: {
                Intent intent = new Intent(MainActivity.this, AntiVirusResultActivity.class);
                intent.putExtra("anti_virus_result", wizardData.antiVirusResponse);
                intent.putExtra("result_type", "result");
                startActivity(intent);
            }

        }
    }

    /**
     * Replaces both containers in one transaction. The bottom container always receives a fresh
     * BillMenuFragment. setCustomAnimations affects only operations added after it, so only the
     * top replacement is animated, and only when both animation ids are non-zero.
     */
    private void replaceFragments(Fragment fragment, int enterAnimation, int exitAnim) {
        FragmentTransaction fragmentTransaction = getFragmentManager()
                .beginTransaction();
        fragmentTransaction.replace(R.id.bottom_fragment_container, new BillMenuFragment());
        if (enterAnimation != 0 && exitAnim != 0)
            fragmentTransaction.setCustomAnimations(enterAnimation, exitAnim);
        fragmentTransaction.replace(R.id.top_fragment_container, fragment);
        // commitAllowingStateLoss does not throw when the state has already been saved. This
        // differs from reattachFragment, which uses commit.
        fragmentTransaction.commitAllowingStateLoss();
    }

    public Map<Integer, BaseItem> getStackedItems() {
        // Returns the live map rather than a copy, so callers that change it change the
        // breadcrumbs directly.
        return backStack;
    }

    public void pushItem(int key, BaseItem item) {
        // Pushing an existing key replaces its item. The position in the stack follows the key,
        // not the order of pushes.
        backStack.put(key, item);
    }

    /**
     * Removes entries from the highest key downwards, up to and including key. Example: with {19,
     * 10, 3}, popItemsUntil(10) removes 19 and 10 and leaves 3. If key is absent, every entry is
     * removed. The toolbar is refreshed once the map becomes empty.
     */
    public void popItemsUntil(int key) {
        Iterator<Integer> iterator = backStack.keySet().iterator();
        while (iterator.hasNext()) {
            int entry = iterator.next();
            iterator.remove();
            if (backStack.size() == 0) {
                updateToolbar();
            }
            if (entry == key) break;
        }
    }

    private void clearBackStack() {
        backStack.clear();
    }

    /**
     * Operator codes 1 to 3 pick that operator's background. Any other code, including 0 when
     * detection failed, gets the generic new-form background.
     */
    public int getOperatorBackground(int operator) {
        int res;
        switch (operator) {
            case 1:
                res = R.drawable.item_background_charge_operator_irancell;
                break;
            case 2:
                res = R.drawable.item_background_charge_operator_mci;
                break;
            case 3:
                res = R.drawable.item_background_charge_operator_rightel;
                break;
            default:
                res = R.drawable.item_background_new_form;
        }
        return res;
    }

    /**
     * Same mapping as getOperatorBackground, using the internet-package backgrounds.
     */
    public int getInternetOperatorBackground(int operator) {
        int res;
        switch (operator) {
            case 1:
                res = R.drawable.item_background_internet_operator_irancell;
                break;
            case 2:
                res = R.drawable.item_background_internet_operator_mci;
                break;
            case 3:
                res = R.drawable.item_background_internet_operator_rightel;
                break;
            default:
                res = R.drawable.item_background_new_form;
        }
        return res;
    }

    /**
     * Text colour for the own-number item. Codes 1 and 2 share the same colour.
     */
    private int getOperatorColor(int operator) {
        int color;
        switch (operator) {
            case 1:
                color = R.color.darkBlueGreen;
                break;
            case 2:
                color = R.color.darkBlueGreen;
                break;
            case 3:
                color = R.color.goldYellow;
                break;
            default:
                color = R.color.colorBlack;
                break;
        }
        return color;
    }


    /**
     * Background for every amount item after the first one. It returns 0 for an unknown operator
     * code.
     */
    private int getChargeAmountBackground() {
        int drawable;
        switch (wizardData.chargeOperator) {
            case 1:
                drawable = R.drawable.item_background_charge_amount_irancell;
                break;
            case 2:
                drawable = R.drawable.item_background_charge_amount_mci;
                break;
            case 3:
                drawable = R.drawable.item_background_charge_amount_rightel;
                break;
            default:
                drawable = 0;
        }
        return drawable;
    }

    /**
     * This has a side effect. When ISTARA is stored, the charged number is the user's own and
     * chargeType is not 40, it overwrites wizardData.chargeOperator with the stored TARA_OP.
     * Builders call it before getChargeAmountBackground, so that method and the later operator
     * checks see the updated code.
     */
    public int getChargeAmountBottomBackground() {
        if (PrefsHelper.getBoolean(this, "ISTARA") && wizardData.chargePhoneNumber != null && wizardData.chargePhoneNumber.equals(PrefsHelper.getString(this, "umn"))) {
            if (wizardData.chargeType != 40)
                wizardData.chargeOperator = PrefsHelper.getInt(this, "TARA_OP");
        }
        int drawable;
        switch (wizardData.chargeOperator) {
            case 1:
                drawable = R.drawable.item_background_charge_amount_irancell_bottom;
                break;
            case 2:
                drawable = R.drawable.item_background_charge_amount_mci_bottom;
                break;
            case 3:
                drawable = R.drawable.item_background_charge_amount_rightel_bottom;
                break;
            default:
                drawable = 0;
        }
        return drawable;
    }

    /**
     * Keys are the item ids the menu fragments act on. The display order follows the puts: 3, 2,
     * 6, 7, 8, 1, 9, 4, 113, 117.
     */
    public Map<Integer, BaseItem> buildChargeTypeItems() {
        itemMap.clear();
        itemMap.put(3, new TextIconItem(this, R.drawable.item_background_charge_type_direct,
                getString(R.string.item_charge_type_direct), R.drawable.ic_direct_charge));
        itemMap.put(2, new TextIconItem(this, R.drawable.item_background_charge_type_card,
                getString(R.string.item_charge_type_card), R.drawable.ic_card_charge));
        itemMap.put(6, new TextIconItem(this, R.drawable.item_background_data_package,
                getString(R.string.item_data_package), R.drawable.ic_internet));
        itemMap.put(7, new TextIconItem(this, R.drawable.item_background_my_fast_charge,
                getString(R.string.item_my_fast_charge), R.drawable.ic_fast_charge));
        itemMap.put(8, new TextIconItem(this, R.drawable.item_background_money_transfer,
                getString(R.string.item_money_transfer), R.drawable.ic_money_transfer));
        itemMap.put(1, new TextIconItem(this, R.drawable.item_background_bill,
                getString(R.string.item_bill), R.drawable.ic_bill));
        itemMap.put(9, new TextIconItem(this, R.drawable.item_background_charity,
                getString(R.string.item_charity), R.drawable.ic_charity));
        itemMap.put(4, new TextIconItem(this, R.drawable.item_background_lottery,
                getString(R.string.item_lottery), R.drawable.ic_lottery));
        itemMap.put(113, new TextIconItem(this, R.drawable.item_background_insurance,
                getString(R.string.item_insurance), R.drawable.ic_insurance));
        itemMap.put(117, new TextIconItem(this, R.drawable.item_background_anti_virus,
                getString(R.string.item_anti_virus), R.drawable.ic_antivirus));
        return itemMap;
    }

    /**
     * The new-number entry (10) is always present. The own-number entry (11) is added only when
     * the stored number maps to an operator code above 0. With ISTARA set, the stored TARA_OP
     * replaces the detected code for its colours.
     */
    public Map<Integer, BaseItem> buildDirectChargeItems() {
        itemMap.clear();
        String phoneNumber = PrefsHelper.getString(this, "umn");
        int operator = InputValidator.getOperatorCode(phoneNumber, this);
        itemMap.put(10, new NewPhoneItem(this, R.drawable.item_background_new_form, 30));
        if (operator > 0) {
            if (PrefsHelper.getBoolean(this, "ISTARA"))
                operator = PrefsHelper.getInt(this, "TARA_OP");
            itemMap.put(11, new SelfPhoneItem(this, getOperatorBackground(operator),
                    getOperatorColor(operator), PrefsHelper.getString(this, "umn"), 30));
        }
        return itemMap;
    }

    /**
     * Same structure as buildDirectChargeItems, but with keys 70 and 71 and 70 passed to both
     * items in place of 30.
     */
    public Map<Integer, BaseItem> buildEvoucherPhoneItems() {
        itemMap.clear();
        String phoneNumber = PrefsHelper.getString(this, "umn");
        int operator = InputValidator.getOperatorCode(phoneNumber, this);
        itemMap.put(70, new NewPhoneItem(this, R.drawable.item_background_new_form,
                70));
        if (operator > 0) {
            if (PrefsHelper.getBoolean(this, "ISTARA"))
                operator = PrefsHelper.getInt(this, "TARA_OP");
            itemMap.put(71, new SelfPhoneItem(this, getOperatorBackground(operator),
                    getOperatorColor(operator), PrefsHelper.getString(this, "umn"), 70));
        }
        return itemMap;
    }

    /**
     * The order of the puts sets the logo order on screen: keys 12, 13, 14.
     */
    public Map<Integer, BaseItem> buildOperatorLogoItems() {
        itemMap.clear();
        itemMap.put(12, new ImageItem(this, R.drawable.item_background_charge_operator_mci, R.drawable.mci));
        itemMap.put(13, new ImageItem(this, R.drawable.item_background_charge_operator_irancell, R.drawable.irancell));
        itemMap.put(14, new ImageItem(this, R.drawable.item_background_charge_operator_rightel, R.drawable.rightel));
        return itemMap;
    }

    /**
     * The bottom background goes to the first item shown. Example: chargeType 30 with operator 1
     * gives 19 on the bottom background and 20 to 24 on the normal one. A chargeType other than 30
     * with operator 3 skips 20, puts 21 on the bottom background, and adds 25 at the end.
     */
    public Map<Integer, BaseItem> buildChargeAmountItems() {
        itemMap.clear();
        int backColor1 = getChargeAmountBottomBackground();
        int backColor2 = getChargeAmountBackground();
        // only the first item shown uses the bottom background
        if (wizardData.chargeType == 30) {
            itemMap.put(19, new NewChargeAmountItem(this, backColor1));
            backColor1 = backColor2;
        }

        // Operator 3 gets no 1000 item but gets the 50000 item (25) added below.
        if (wizardData.chargeOperator != 3) {
            itemMap.put(20, new ChargeAmountTextItem(this, backColor1, 20, getString(R.string.item_charge_amount_1000)));
            backColor1 = backColor2;
        }
        itemMap.put(21, new ChargeAmountTextItem(this, backColor1, 20, getString(R.string.item_charge_amount_2000)));
        itemMap.put(22, new ChargeAmountTextItem(this, backColor2, 20, getString(R.string.item_charge_amount_5000)));
        itemMap.put(23, new ChargeAmountTextItem(this, backColor2, 20, getString(R.string.item_charge_amount_10000)));
        itemMap.put(24, new ChargeAmountTextItem(this, backColor2, 20, getString(R.string.item_charge_amount_20000)));
        if (wizardData.chargeOperator == 3)
            itemMap.put(25, new ChargeAmountTextItem(this, backColor2, 20, getString(R.string.item_charge_amount_50000)));
        return itemMap;
    }

    /**
     * Operator 1 yields keys 60 and 61, and operator 3 yields 60 and 62. Any other operator gets
     * an empty map.
     */
    public Map<Integer, BaseItem> buildTypicalChargeItems() {
        itemMap.clear();
        if (wizardData.chargeOperator == 1) {
            itemMap.put(60, new TextItem(this, R.drawable.item_background_charge_typical_irancell,
                    getString(R.string.typical_charge), R.color.darkBlueGreen));
            itemMap.put(61, new TextItem(this, R.drawable.item_background_charge_amazing_irancell,
                    getString(R.string.amazing_charge), R.color.darkBlueGreen));
        } else if (wizardData.chargeOperator == 3) {
            itemMap.put(60, new TextItem(this, R.drawable.item_background_charge_typical_rightel,
                    getString(R.string.typical_charge), R.color.White));
            itemMap.put(62, new TextItem(this, R.drawable.item_background_charge_sensational_rightel,
                    getString(R.string.sensational_charge), R.color.White));
        }
        return itemMap;
    }

    /**
     * Two entries: typing a bill number (27) or scanning a bill (28).
     */
    public Map<Integer, BaseItem> buildBillItems() {
        itemMap.clear();
        itemMap.put(27, new NewBillItem(this, R.drawable.item_background_get_bill_number));
        itemMap.put(28, new ScanBillItem(this, R.drawable.item_background_bill_scan));
        return itemMap;
    }

    public Map<Integer, BaseItem> buildPhoneBillItems() {
        itemMap.clear();
        itemMap.put(15, new PhoneBillCheckItem(this, R.drawable.item_background_phone_bill));
        itemMap.put(16, new TextItem(this, R.drawable.item_background_utility_bill,
                getString(R.string.utility_bills), R.color.colorWhite));
        return itemMap;
    }

    /**
     * Keys 17 and 18 are the mid-period and end-of-period bill choices, in that order.
     */
    public Map<Integer, BaseItem> buildPhoneBillDetailItems() {
        itemMap.clear();
        itemMap.put(17, new PhoneBillDetailItem(this, R.drawable.item_background_phone_bill_middle_period,
                getString(R.string.middle_period)));
        itemMap.put(18, new PhoneBillDetailItem(this, R.drawable.item_background_phone_bill_end_period,
                getString(R.string.end_period)));
        return itemMap;
    }


    /**
     * Keys 47 and 109 share the same background drawable. Only the ids distinguish them.
     */
    public Map<Integer, BaseItem> buildServicesItems() {
        itemMap.clear();
        itemMap.put(47, new TextIconItem(this, R.drawable.item_background_winners_list,
                getString(R.string.item_campaign), R.drawable.ic_campaign));
        itemMap.put(40, new TextIconItem(this, R.drawable.item_background_levels,
                getString(R.string.item_levels), R.drawable.ic_levels));
        itemMap.put(51, new TextIconItem(this, R.drawable.item_background_invite_friends,
                getString(R.string.invite_friends), R.drawable.ic_invite_friends));
        itemMap.put(46, new TextIconItem(this, R.drawable.item_background_mana_code,
                getString(R.string.item_mana_code), R.drawable.ic_manacode));
        itemMap.put(41, new TextIconItem(this, R.drawable.item_background_user_rewards,
                getString(R.string.item_user_rewards), R.drawable.ic_user_rewards));
        itemMap.put(43, new TextIconItem(this, R.drawable.item_background_guide_reward,
                getString(R.string.item_score_guide), R.drawable.ic_guide_reward));
        itemMap.put(42, new TextIconItem(this, R.drawable.item_background_challenges,
                getString(R.string.item_challenges), R.drawable.ic_challenges));
        itemMap.put(109, new TextIconItem(this, R.drawable.item_background_winners_list,
                getString(R.string.item_winners_list), R.drawable.ic_winners_list));
        itemMap.put(44, new TextIconItem(this, R.drawable.item_background_help,
                getString(R.string.item_help), R.drawable.ic_help));
        return itemMap;
    }

    public Map<Integer, BaseItem> buildManaCodeItems() {
        itemMap.clear();
        itemMap.put(48, new NewManaCode(this, R.drawable.item_background_mana_code_number));
        itemMap.put(49, new ScanManaBarcode(this, R.drawable.item_background_mana_code_scanner));
        return itemMap;
    }

    /**
     * Parses the stored USRINFORMATION JSON on every call. With nothing stored, Gson returns null
     * and the support (116) and inbox (87) counters fall back to 0. Otherwise they show the
     * messages and announcements badge counts.
     */
    public Map<Integer, BaseItem> buildProfileItems() {
        itemMap.clear();

        itemMap.put(50, new TextIconCounterItem(this, R.drawable.item_background_profile, getString(R.string.user_profile), R.drawable.ic_profile, 0));
        itemMap.put(54, new TextIconCounterItem(this, R.drawable.item_background_card_manager, getString(R.string.card_manager), R.drawable.ic_card_managment, 0));
        String json = PrefsHelper.getString(this, "USRINFORMATION");
        Gson gson = new Gson();
        UserProfileInfo userProfile = gson.fromJson(json, UserProfileInfo.class);
        if (userProfile != null && userProfile.getCounter_badge() != null) {
            itemMap.put(116, new TextIconCounterItem(this, R.drawable.item_background_support, getString(R.string.item_support), R.drawable.ic_support, userProfile.getCounter_badge().getMessages()));
            itemMap.put(87, new TextIconCounterItem(this, R.drawable.item_background_inbox, getString(R.string.item_inbox), R.drawable.ic_inbox, userProfile.getCounter_badge().getAnnouncements()));
        } else {
            itemMap.put(116, new TextIconCounterItem(this, R.drawable.item_background_support, getString(R.string.item_support), R.drawable.ic_support, 0));
            itemMap.put(87, new TextIconCounterItem(this, R.drawable.item_background_inbox, getString(R.string.item_inbox), R.drawable.ic_inbox, 0));
        }
        itemMap.put(52, new TextIconCounterItem(this, R.drawable.item_background_transaction_history, getString(R.string.transaction_history), R.drawable.ic_transaction_history, 0));
        itemMap.put(53, new TextIconCounterItem(this, R.drawable.item_background_about_us, getString(R.string.about_us), R.drawable.ic_about, 0));
        return itemMap;
    }

    public Map<Integer, BaseItem> buildCardItems() {
        itemMap.clear();
        itemMap.put(55, new TextItem(this, R.drawable.item_background_transaction_history, getString(R.string.source_cards), R.color.White));
        itemMap.put(56, new TextItem(this, R.drawable.item_background_about_us, getString(R.string.destination_cards), R.color.White));
        return itemMap;
    }

    public Map<Integer, BaseItem> buildAccountItems() {
        itemMap.clear();
        itemMap.put(110, new TextItem(this, R.drawable.item_background_account_balance, getString(R.string.account_balance), R.color.White));
        itemMap.put(111, new TextItem(this, R.drawable.item_background_card_to_card, getString(R.string.money_transfer), R.color.White));
        return itemMap;
    }

    /**
     * Shown as daily (75), monthly (77), yearly (76). Only the first uses the bottom background.
     * The trailing empty strings leave the remaining fields blank.
     */
    public Map<Integer, BaseItem> buildDataPackageItems() {
        itemMap.clear();
        int backColor1 = getChargeAmountBottomBackground();
        int backColor2 = getChargeAmountBackground();
        itemMap.put(75, new DataPackageItem(this, backColor1, getString(R.string.daily_data),
                getString(R.string.daily_data_description), "", "", ""));
        itemMap.put(77, new DataPackageItem(this, backColor2, getString(R.string.monthly_data),
                getString(R.string.monthly_data_description), "", "", ""));
        itemMap.put(76, new DataPackageItem(this, backColor2, getString(R.string.yearly_data),
                "", "", "", ""));
        return itemMap;
    }

    /**
     * Post-paid (73) and credit (72) always appear, and key 74 only for operator 3. As in the
     * other builders, the bottom-background call may first replace chargeOperator.
     */
    public Map<Integer, BaseItem> buildDataPackageTypeItems() {
        itemMap.clear();
        int backColor1 = getChargeAmountBottomBackground();
        int backColor2 = getChargeAmountBackground();
        itemMap.put(73, new DataPackage(this, backColor1, 20,
                getString(R.string.post_paid_data), R.color.White));
        itemMap.put(72, new DataPackage(this, backColor2, 20,
                getString(R.string.credit_data), R.color.White));
        if (wizardData.chargeOperator == 3)
            itemMap.put(74, new DataPackage(this, backColor2, 20,
                    getString(R.string.rightel_data), R.color.White));
        return itemMap;
    }

    /**
     * Takes at most seven charities in list order. Keys come by position from
     * CharityUtil.getSensationalChargeCodes, which needs at least as many entries as charities
     * used. Example: nine charities give seven items, keyed codes[0] to codes[6].
     */
    public Map<Integer, BaseItem> buildCharityItems(ArrayList<CharityModel> charities) {
        itemMap.clear();
        int[] codes = CharityUtil.getSensationalChargeCodes();
        int count = charities.size() <= 7 ? charities.size() : 7;
        for (int i = 0; i < count; i++) {
            itemMap.put(codes[i], new TextItem(this, CharityUtil.getCharityBackground(i), charities.get(i).getTitle(), R.color.colorWhite));
        }
        return itemMap;
    }

    /**
     * As buildCharityItems, but keys come from CharityUtil.getIrancellPackCodes, so at most five
     * options are shown.
     */
    public Map<Integer, BaseItem> buildCharityListItems(ArrayList<CharityModel> charityList) {
        itemMap.clear();
        int[] codes = CharityUtil.getIrancellPackCodes();
        // The count is bounded by both lists. Example: three charities and five codes give three
        // items.
        int count = charityList.size() <= codes.length ? charityList.size() : codes.length;
        for (int i = 0; i < count; i++) {
            itemMap.put(codes[i], new TextItem(this, CharityUtil.getCharityBackground(i), charityList.get(i).getTitle(), R.color.colorWhite));
        }
        return itemMap;
    }

    /**
     * The free-amount entry (104) comes first, followed by the four fixed amounts, each with text
     * size 18.
     */
    public Map<Integer, BaseItem> buildCharityAmountItems() {
        itemMap.clear();
        itemMap.put(104, new NewCharityAmountItem(this, R.drawable.item_background_charity_amount_any));
        itemMap.put(105, new CharityAmountTextItem(this, R.drawable.item_background_charity_amount, 18,
                getString(R.string.charity_1000)));
        itemMap.put(106, new CharityAmountTextItem(this, R.drawable.item_background_charity_amount, 18,
                getString(R.string.charity_2000)));
        itemMap.put(107, new CharityAmountTextItem(this, R.drawable.item_background_charity_amount, 18,
                getString(R.string.charity_5000)));
        itemMap.put(108, new CharityAmountTextItem(this, R.drawable.item_background_charity_amount, 18,
                getString(R.string.charity_10000)));
        return itemMap;
    }


    /**
     * Single-entry maps like this hand the whole step to one item, here key 112.
     */
    public Map<Integer, BaseItem> buildMoneyTransferItems() {
        itemMap.clear();
        itemMap.put(112, new MoneyTransferStepOne(this, R.drawable.item_background_charity_amount_any));
        return itemMap;
    }

    public Map<Integer, BaseItem> buildInsuranceStepItems() {
        itemMap.clear();
        itemMap.put(114, new InsuranceStepOneItem(this, R.drawable.item_background_lottery));
        return itemMap;
    }

    public Map<Integer, BaseItem> buildInsuranceListItems() {
        itemMap.clear();
        itemMap.put(115, new InsuranceListItem(this, R.drawable.item_background_lottery));
        return itemMap;
    }

    public Map<Integer, BaseItem> buildAntiVirusItems() {
        itemMap.clear();
        itemMap.put(118, new AntiVirusListItem(this, R.drawable.item_background_anti_virus));
        return itemMap;
    }

    /**
     * A null action or ACTION_MAIN does nothing. Unknown action strings are ignored.
     */
    private void handleIntentAction(Intent intent) {
        String action = intent.getAction();
        if (action != null && !action.equals(Intent.ACTION_MAIN)) {
            switch (action) {
                case "resetWizard":
                    backStack.clear();
                    wizardData.resetData();
                    showMainMenu();
                    break;
                case "openLevelList":
                    // By the code, "openLevelList" opens the campaign page, not the level list.
                    goToCampaignPage();
                    break;
                case "closeApp":
                    finish();
                    break;
                case "openGuideReward":
                    // By the code, "openGuideReward" just returns to the home menu.
                    goToHomePage();
                    break;
                case "chargeWidget":
                    Bundle bundle = intent.getExtras();
                    // Without extras, nothing changes. The operator is derived from the number
                    // before showChargePage reads it.
                    if (bundle != null) {
                        wizardData.currentOperation = 10;
                        wizardData.chargeType = 30;
                        wizardData.directChargeType = 0;
                        wizardData.chargePhoneNumber = bundle.getString("mobileNumber");
                        wizardData.chargeOperator = InputValidator.getOperatorCode(wizardData.chargePhoneNumber, this);
                        String chargeAmount = bundle.getString("chargeAmount");
                        if (chargeAmount != null && !TextUtils.isEmpty(chargeAmount)) {
                            // Commas are removed and the number is multiplied by 10. Example:
                            // "5,000" stores 50000. An amount that is missing or empty leaves the
                            // wizard fields set but shows no page. A non-numeric amount makes
                            // parseInt throw NumberFormatException.
                            wizardData.chargeAmount = Integer.parseInt(chargeAmount.replaceAll(",", "")) * 10;
                            showChargePage(bundle.getString("contactName"), chargeAmount);
                        }
                    }
                    break;
            }
        }
    }

    /**
     * Same pattern as goToLevelPage, with key 41 and the reward list fragment.
     */
    public void goToUserRewardsPage() {
        clearBackStack();
        pushItem(4, new BottomFragmentTextItem(MainActivity.this, R.drawable.item_background_lottery,
                null, getString(R.string.item_lottery)));
        pushItem(41, new BottomFragmentTextItem(MainActivity.this,
                R.drawable.item_background_user_rewards, null, getString(R.string.item_user_rewards)));
        showTopFragment(new UserRewardFragment());
    }

    public void updateToolbar() {
        // An empty stack shows the profile button and hides back. The message badge is made
        // visible, and the header rebound, only when the stored profile badge count is non-zero.
        if (backStack.size() == 0) {
            findViewById(R.id.tool_bar).findViewById(R.id.profile).setVisibility(View.VISIBLE);
            String json = PrefsHelper.getString(this, "USRINFORMATION");
            Gson gson = new Gson();
            UserProfileInfo userProfile = gson.fromJson(json, UserProfileInfo.class);
            if (userProfile != null && userProfile.getCounter_badge() != null && userProfile.getCounter_badge().getProfile() != 0) {
                findViewById(R.id.tool_bar).findViewById(R.id.message_badge).setVisibility(View.VISIBLE);
                HeaderBinder.setupHeader(this);
            }
            findViewById(R.id.tool_bar).findViewById(R.id.back_btn).setVisibility(View.GONE);
        } else {
            // Inside a flow, profile and badge are hidden and the back button is shown.
            findViewById(R.id.tool_bar).findViewById(R.id.profile).setVisibility(View.GONE);
            findViewById(R.id.tool_bar).findViewById(R.id.message_badge).setVisibility(View.GONE);
            findViewById(R.id.tool_bar).findViewById(R.id.back_btn).setVisibility(View.VISIBLE);
        }
    }

    /**
     * The dashboard has a single breadcrumb, key 5, instead of the lottery pair used by the other
     * pages.
     */
    public void goToDashboardPage() {
        if (analyticsTracker != null) analyticsTracker.logUserSelect("goToDashboard", "goToDashboard");
        clearBackStack();
        pushItem(5, new BottomFragmentTextItem(MainActivity.this, R.drawable.item_background_dashboard,
                null, getString(R.string.item_dashboard)));
        showTopFragment(new DashboardFragment());

    }

    /**
     * Fires the profile request at once. It then waits for the stored token before requesting
     * levels and transaction history. Each success updates a different piece: the score, a log
     * line, wizardData.quickTransactionDetail, and the header. Errors are ignored, so the old
     * values stay.
     */
    public void refreshUserData() {

        //get userInfo
        VolleyCallback callback = new VolleyCallback() {
            @Override
            public void onSuccess(Object result) {
                handleProfile((UserProfileInfo) result);
            }

            public void handleProfile(
                    UserProfileInfo userProfileInfo) {
                // The score is refreshed from the profile answer, and once more directly after the
                // requests below are queued.
                profileRefresher.refreshScore();
            }

            @Override
            public void onError(VolleyError error) {
            }
        };
        UserService.getProfile(getApplicationContext(), callback);

        VolleyCallback levelCallback = new VolleyCallback() {
            @Override
            public void onSuccess(Object result) {
                handleLevels((LevelListDto) result);
            }

            public void handleLevels(LevelListDto levelListDto) {
                Log.d("new token", "onResume:level list called");
            }

            @Override
            public void onError(VolleyError error) {
            }
        };
        LevelService levelService = new LevelService(getApplicationContext());

        //get transactionHistory
        VolleyCallback historyCallback = new VolleyCallback() {
            @Override
            public void onSuccess(Object result) {
                handleHistory((HistoryTransactionResponse) result);
            }

            public void handleHistory(
                    HistoryTransactionResponse historyTransactionResponse) {
                // The latest history is kept for the quick-transaction screens.
                wizardData.quickTransactionDetail = historyTransactionResponse;

            }

            @Override
            public void onError(VolleyError error) {
            }
        };
        // wait up to five times 200 ms for the token to be stored
        String token = PrefsHelper.getString(this, "newtoken");
        int i = 0;
        while (token == null && i < 5) {
            SystemClock.sleep(200);
            token = PrefsHelper.getString(this, "newtoken");
            i++;
        }
        // These requests go out after the wait. The loop exits early once "newtoken" is non-null,
        // and after five tries they are sent even without it.
        levelService.fetchLevels(levelCallback);
        ChargeHistoryService.fetchTransactionHistory(getApplicationContext(), historyCallback);
        profileRefresher.refreshScore();
        // The stored profile drives badge counts in buildProfileItems and updateToolbar, and the
        // header is rebound once it has been stored.
        UserService.fetchAndStoreProfile(this, new VolleyCallback() {
            @Override
            public void onSuccess(Object result) {
                HeaderBinder.setupHeader(MainActivity.this);
            }

            @Override
            public void onError(VolleyError error) {
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 1 comes only from the charge result screens opened in openResultScreen.
        if (requestCode == 1 && resultCode == RESULT_OK) {
            if (data.getBooleanExtra("ISTARA", false)) {
                // The preference flags are stored only when the result's TRXNUM equals the user's
                // own number. Either way, the wizard's operator becomes the TARA_OP extra,
                // defaulting to the operator detected for the user's number, and directChargeType
                // becomes 4.
                if (data.getStringExtra("TRXNUM").equals(PrefsHelper.getString(this, "umn"))) {
                    PrefsHelper.putBoolean(this, "ISTARA", true);
                    PrefsHelper.putInt("TARA_OP", this, data.getIntExtra("TARA_OP", InputValidator.getOperatorCode(PrefsHelper.getString(this, "umn"), this)));
                }
                wizardData.chargeOperator = data.getIntExtra("TARA_OP", InputValidator.getOperatorCode(PrefsHelper.getString(this, "umn"), this));
                wizardData.directChargeType = 4;
            }
        }
    }

    /**
     * Everything is refetched when a day has passed since PRFS_EPOCH, when prefixes were never
     * stored, or when any cached wizard list is still null. All nine requests then fire together,
     * including those whose data is already present.
     */
    public void fetchStartupData() {
        long lastTime = PrefsHelper.getLong(this, "PRFS_EPOCH");
        long currentTime = System.currentTimeMillis();
        if (currentTime - lastTime >= TimeUnit.DAYS.toMillis(1) ||
                PrefsHelper.getString(this, "PRFS") == null ||
                wizardData.dataPackageList == null ||
                wizardData.charityList == null ||
                wizardData.supportedBanksList == null ||
                wizardData.insuranceCountryList == null ||
                wizardData.insuranceCommitmentList == null ||
                wizardData.insuranceTripDurationList == null ||
                wizardData.activeFeatureModel == null ||
                wizardData.antiVirusList == null) {
            VolleyCallback dataPackageCallback = new VolleyCallback() {
                @Override
                public void onSuccess(Object result) {
                    handleDataPackages((InternetDataPackageList) result);
                }

                public void handleDataPackages(
                        InternetDataPackageList internetDataPackageList) {
                    // Each success stores its own field. Errors are ignored and leave the field
                    // null, so the next call tries again.
                    wizardData.dataPackageList = internetDataPackageList.getList();
                }

                @Override
                public void onError(VolleyError error) {
                }
            };
            ChargeApi.fetchDataPackages(this, dataPackageCallback);

            VolleyCallback charityCallback = new VolleyCallback() {
                @Override
                public void onSuccess(Object result) {
                    handleCharities((CharityList) result);
                }

                public void handleCharities(CharityList charityList) {
                    wizardData.charityList = charityList.getCharities();
                }

                @Override
                public void onError(VolleyError error) {
                }
            };
            CharityApi.fetchCharities(this, charityCallback);

            VolleyCallback prefixCallback = new VolleyCallback() {
                @Override
                public void onSuccess(Object result) {
                    handlePrefixes((OperatorPrefixList) result);
                }

                public void handlePrefixes(
                        OperatorPrefixList operatorPrefixList) {
                    Gson gson = new Gson();
                    String json = gson.toJson(operatorPrefixList);
                    // Only the prefix success updates PRFS_EPOCH, so a failed prefix request keeps
                    // the one-day condition true on the next call.
                    PrefsHelper.putString(getApplicationContext(), "PRFS", json);
                    PrefsHelper.putLong(MainActivity.this, "PRFS_EPOCH", System.currentTimeMillis());
                }

                @Override
                public void onError(VolleyError error) {
                }
            };
            UserService.getOperatorPrefixes(this, prefixCallback);

            VolleyCallback supportedBanksCallback = new VolleyCallback() {
                @Override
                public void onSuccess(Object result) {
                    handleBanks((SupportedBanksList) result);
                }

                public void handleBanks(
                        SupportedBanksList supportedBanksList) {
                    wizardData.supportedBanksList = supportedBanksList;
                }

                @Override
                public void onError(VolleyError error) {
                }
            };
            MoneyTransferService.fetchSupportedBanks(this, supportedBanksCallback);

            VolleyCallback countryCallback = new VolleyCallback() {
                @Override
                public void onSuccess(Object result) {
                    handleCountries((InsuranceCountryList) result);
                }

                public void handleCountries(
                        InsuranceCountryList insuranceCountryList) {
                    wizardData.insuranceCountryList = insuranceCountryList;
                }

                @Override
                public void onError(VolleyError error) {
                }
            };
            InsuranceService.fetchCountryList(this, countryCallback);

            VolleyCallback insuranceCallback = new VolleyCallback() {
                @Override
                public void onSuccess(Object result) {
                    handleTripDurations((TripDurationListModel) result);
                }

                public void handleTripDurations(
                        TripDurationListModel tripDurationListModel) {
                    wizardData.insuranceTripDurationList = tripDurationListModel;
                }

                @Override
                public void onError(VolleyError error) {
                }
            };
            InsuranceService.fetchTripDurations(this, insuranceCallback);

            VolleyCallback commitmentCallback = new VolleyCallback() {

                public void handleCommitments(
                        CommitmentListModel commitmentListModel) {
                    wizardData.insuranceCommitmentList = commitmentListModel;
                }

                @Override
                public void onSuccess(Object result) {
                    handleCommitments((CommitmentListModel) result);
                }

                @Override
                public void onError(VolleyError error) {
                }
            };
            InsuranceService.fetchCommitments(this, commitmentCallback);

            VolleyCallback activeFeatureCallback = new VolleyCallback() {

                public void handleFeatures(
                        ActiveFeatureModel activeFeatureModel) {
                    wizardData.activeFeatureModel = activeFeatureModel;
                    // The success handler logs the card_balance message after storing the model.
                    Log.d("test", "onSuccess: " + activeFeatureModel.getFeatures().getCard_balance().getMessage());
                }

                @Override
                public void onSuccess(Object result) {
                    handleFeatures((ActiveFeatureModel) result);
                }

                @Override
                public void onError(VolleyError error) {
                }
            };
            UserService.getActiveFeatures(this, activeFeatureCallback);

            VolleyCallback antiVirusCallback = new VolleyCallback() {
                @Override
                public void onSuccess(Object result) {
                    handleAntiVirus((AntiVirusModel) result);
                }

                public void handleAntiVirus(AntiVirusModel antiVirusModel) {
                    // Only the info part of the answer is kept in wizardData.antiVirusList.
                    wizardData.antiVirusList = antiVirusModel.getInfo();

                }

                @Override
                public void onError(VolleyError error) {
                }
            };
            AntiVirusApi.fetchAntiVirus(this, antiVirusCallback);
        }
    }

    /**
     * Each success replaces billIdList with a new list of at most the first four ids. Example: six
     * ids keep four, and two ids keep two. Errors leave the previous list untouched.
     */
    public void fetchBillIds() {
        VolleyCallback callback = new VolleyCallback() {
            @Override
            public void onSuccess(Object result) {
                handleBillNumbers((BillNumberList) result);
            }

            public void handleBillNumbers(BillNumberList billNumberList) {
                wizardData.billIdList = new ArrayList<>();
                int count = 4;
                if (billNumberList.getBill_id().size() < 4)
                    count = billNumberList.getBill_id().size();

                for (int i = 0; i < count; i++)
                    wizardData.billIdList.add(billNumberList.getBill_id().get(i));
            }

            @Override
            public void onError(VolleyError error) {
            }
        };

        BillApi.fetchBillNumbers(getApplicationContext(), callback);
    }

    /**
     * Flags new_feature4 to new_feature7 control images 1 to 4. Each image is shown while its flag
     * is false, which is the default, and a tap hides it and stores true. Listeners are attached
     * even to images that stay hidden.
     */
    private void setupIntroImages() {
        introImage1 = findViewById(R.id.intro_description1);
        introImage2 = findViewById(R.id.intro_description2);
        introImage3 = findViewById(R.id.intro_description3);
        introImage4 = findViewById(R.id.intro_description4);

        if (!PrefsHelper.getBooleanOrDefault(this, "new_feature7", false)) {
            introImage4.setVisibility(View.VISIBLE);
            introImage4.setImageResource(R.drawable.image4);
        }

        if (!PrefsHelper.getBooleanOrDefault(this, "new_feature6", false)) {
            introImage3.setVisibility(View.VISIBLE);
            introImage3.setImageResource(R.drawable.image3);
        }


        if (!PrefsHelper.getBooleanOrDefault(this, "new_feature5", false)) {
            introImage2.setVisibility(View.VISIBLE);
            introImage2.setImageResource(R.drawable.image2);
        }



        if (!PrefsHelper.getBooleanOrDefault(this, "new_feature4", false)) {
            introImage1.setVisibility(View.VISIBLE);
            introImage1.setImageResource(R.drawable.image1);
        }

        introImage1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                introImage1.setVisibility(View.GONE);
                PrefsHelper.putBoolean(getApplicationContext(), "new_feature4", true);
            }
        });
        introImage2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                introImage2.setVisibility(View.GONE);
                PrefsHelper.putBoolean(getApplicationContext(), "new_feature5", true);
            }
        });
        introImage3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                introImage3.setVisibility(View.GONE);
                PrefsHelper.putBoolean(getApplicationContext(), "new_feature6", true);
            }
        });
        introImage4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                introImage4.setVisibility(View.GONE);
                PrefsHelper.putBoolean(getApplicationContext(), "new_feature7", true);
            }
        });


    }

    /**
     * Sets the default locale to English, so default-locale formatting uses English digits. On API
     * 17 and later, the configuration's layout direction is also set from that locale, and
     * updateConfiguration applies the changed configuration to these resources.
     */
    private void setLocaleToEnglish(Context context) {
        Locale newLocale = new Locale("en");
        Locale.setDefault(newLocale);

        Configuration config = context.getResources().getConfiguration();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            config.setLayoutDirection(newLocale);
        }

        context.getResources().updateConfiguration(config, context.getResources().getDisplayMetrics());
    }

}
