/*
 * Shows the invite-friends screen with the user's affiliate id, a description and an invite button
 * that passes a share message to ScreenshotUtils.share. Creating the view starts two requests.
 * UserService.fetchAndStoreProfile's callback refreshes the affiliate id, and the
 * invitation-message callback fills shareMessage and the description. Before either answer
 * arrives, the affiliate id is set from the profile JSON cached in preferences. shareMessage is
 * the state shared between the message callback and the button handler.
 */
package ir.fennolin.psp.mana.fragment;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.google.gson.Gson;

import ir.fennolin.psp.mana.R;
import ir.fennolin.psp.mana.api.UserService;
import ir.fennolin.psp.mana.callback.ToggleCallbacks;
import ir.fennolin.psp.mana.firebase.AnalyticsTracker;
import ir.fennolin.psp.mana.model.InvitationMessageResponse;
import ir.fennolin.psp.mana.model.UserProfileInfo;
import ir.fennolin.psp.mana.networking.volley.VolleyCallback;
import ir.fennolin.psp.mana.util.ApiUtils;
import ir.fennolin.psp.mana.util.DialogHelper;
import ir.fennolin.psp.mana.util.FontUtils;
import ir.fennolin.psp.mana.util.PrefsHelper;
import ir.fennolin.psp.mana.util.ScreenshotUtils;

public class InvitationFragment extends BottomFragment {

    TextView descriptionView;
    TextView affiliateIdView;
    TextView yourCodeView;
    Button inviteButton;
    RelativeLayout inviteLayout;
    /**
     * Text handed to the share sheet. It stays null until an invitation-message request succeeds,
     * and only that success callback writes it.
     */
    String shareMessage;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Logged once per fragment creation, not on each view inflation.
        new AnalyticsTracker(mainActivity).logActivityView("Invitation Page", "5");

    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup root = (ViewGroup) inflater.inflate(R.layout.invite_friends_fragment, container, false);
        loadUserProfile();
        affiliateIdView = (TextView) root.findViewById(R.id.affiliate_id);
        inviteButton = (Button) root.findViewById(R.id.invite_btn);
        inviteLayout = (RelativeLayout) root.findViewById(R.id.invite_friend);
        yourCodeView = (TextView) root.findViewById(R.id.your_code);
        descriptionView = (TextView) root.findViewById(R.id.invite_description);
        TextView packagesTextView = (TextView) root.findViewById(R.id.site_link);

        String userInformation = PrefsHelper.getString(mainActivity, "USRINFORMATION");
        Gson gson = new Gson();
        // Gson returns null for a null or empty string, so a missing cache entry leaves
        // userProfileInfo null, which the check below handles.
        UserProfileInfo userProfileInfo = gson.fromJson(userInformation, UserProfileInfo.class);

        if (userProfileInfo != null) {
            affiliateIdView.setText(userProfileInfo.getAffiliate_id());
        }
        affiliateIdView.setTypeface(Typeface.SANS_SERIF);
        yourCodeView.setTypeface(FontUtils.getTypeface(mainActivity));
        // The request is asynchronous, so this assigns whatever shareMessage held when the request
        // went out. On a first visit that is null unless the callback has already run; the success
        // callback sets the field later.
        shareMessage = fetchInvitationMessage();
        inviteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickShare();
            }
        });
        // Any touch event, not only a completed click, starts a browser on the fixed address. The
        // handler swallows ActivityNotFoundException when no app can open it and returns false, so
        // the event is not consumed.
        packagesTextView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                try {
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://payments.example"));
                    startActivity(browserIntent);
                } catch (android.content.ActivityNotFoundException anfe) {
                }
                return false;
            }
        });

        return root;
    }

    private void loadUserProfile() {
        VolleyCallback callback = new VolleyCallback() {


            public void onSuccess(Object userProfileInfo) {
                applyProfile((UserProfileInfo) userProfileInfo);
            }

            // Takes the affiliate id from the profile stored in preferences under
            // "USRINFORMATION", not from the object passed in, and keeps the current text when
            // that id is null.
            public void applyProfile(UserProfileInfo userProfileInfo) {
                String userInformation = PrefsHelper.getString(mainActivity, "USRINFORMATION");
                Gson gson = new Gson();
                userProfileInfo = gson.fromJson(userInformation, UserProfileInfo.class);
                if (userProfileInfo.getAffiliate_id() != null) {
                    affiliateIdView.setText(userProfileInfo.getAffiliate_id());
                }
            }

            @Override
            public void onError(VolleyError error) {
            }
        };
        UserService.fetchAndStoreProfile(mainActivity, callback);
    }

    public void onClickShare() {
        // Until a message has arrived (its request failed), a tap asks for it again instead of
        // sharing nothing.
        if (shareMessage == null) {
            fetchInvitationMessage();
            return;
        }
        shareText(shareMessage);
    }

    private void shareText(String invitedMessage) {
        ScreenshotUtils.share(invitedMessage, mainActivity);

    }


    private String fetchInvitationMessage() {
        VolleyCallback callback = new VolleyCallback() {
            @Override
            public void onSuccess(Object invitationMessageResponse) {
                applyInvitation((InvitationMessageResponse) invitationMessageResponse);
            }

            public void applyInvitation(InvitationMessageResponse invitationMessageResponse) {
                // Both dialogs close before the fields change, so the progress dialog opened by
                // fetchInvitationMessage goes away on success.
                DialogHelper.dismissCancelDialog();
                DialogHelper.dismissProgressDialog();
                shareMessage = invitationMessageResponse.getMessage();
                descriptionView.setText(invitationMessageResponse.getBody());
            }

            @Override
            public void onError(VolleyError error) {
                DialogHelper.showToast(ApiUtils.getErrorMessage(mainActivity, error), mainActivity);
                // On failure only the description falls back to the bundled string. shareMessage
                // keeps its previous value, and the invite button asks again while it is null.
                descriptionView.setText(mainActivity.getString(R.string.invitation_description));

            }
        };
        // onEnable cancels pending UserService requests and onDisable closes the dialog. Which
        // user action triggers each is decided inside DialogHelper.
        DialogHelper.showProgressDialog(mainActivity, true, getString(R.string.please_wait), new ToggleCallbacks() {
            @Override
            public void onEnable() {
                UserService.cancelRequests(mainActivity);
            }

            @Override
            public void onDisable() {
                DialogHelper.dismissProgressDialog();
            }
        });
        UserService.getInvitationMessage(mainActivity, callback);

        return shareMessage;
    }
}
