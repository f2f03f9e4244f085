/*
 * Base fragment that caches the host activity, cast to MainActivity, in a static field during
 * onCreate, plus a per-instance flag for blocking repeated actions.
 */
package ir.fennolin.psp.mana.fragment;

import android.app.Fragment;
import android.os.Bundle;

import ir.fennolin.psp.mana.activity.MainActivity;

public class ActivityAwareFragment extends Fragment {
    /**
     * Static, so all fragments share it and the most recent onCreate sets it.
     */
    protected static MainActivity mainActivity;
    protected boolean actionInProgress = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mainActivity = (MainActivity) getActivity();
    }
}
