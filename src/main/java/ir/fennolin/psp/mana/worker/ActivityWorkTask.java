package ir.fennolin.psp.mana.worker;

import android.os.AsyncTask;

import com.android.volley.VolleyError;

import ir.fennolin.psp.mana.activity.MainActivity;
import ir.fennolin.psp.mana.api.UserService;
import ir.fennolin.psp.mana.model.NewToken;
import ir.fennolin.psp.mana.networking.volley.VolleyCallback;
import ir.fennolin.psp.mana.util.PrefsHelper;

/**
 * Start-up work of MainActivity: fetches the Bearer token, stores it under "newtoken", then loads
 * the start-up data and bill ids, whose requests send that token.
 */
public class ActivityWorkTask extends AsyncTask<Void, Void, Void> {

    public MainActivity activity;

    @Override
    protected Void doInBackground(Void... params) {
        // Volley delivers the result on the main thread, where the two fetches then run.
        UserService.getNewToken(activity, new VolleyCallback<NewToken>() {
            @Override
            public void onSuccess(NewToken result) {
                if (result != null) {
                    PrefsHelper.putString(activity, "newtoken", result.getToken());
                }
                activity.fetchStartupData();
                activity.fetchBillIds();
            }

            @Override
            public void onError(VolleyError error) {
                activity.fetchStartupData();
                activity.fetchBillIds();
            }
        });
        return null;
    }
}
