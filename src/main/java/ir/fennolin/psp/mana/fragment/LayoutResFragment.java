/*
 * Fragment that inflates the single layout resource id given to newInstance, keeping it in the
 * arguments bundle so it is read again when the system re-creates the fragment.
 */
package ir.fennolin.psp.mana.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class LayoutResFragment extends Fragment {

    /**
     * Stays 0 when no arguments or no layoutResId key were supplied.
     */
    private int layoutResId;

    public static Fragment newInstance(int layoutResId) {
        LayoutResFragment fragment = new LayoutResFragment();
        Bundle arg = new Bundle();
        arg.putInt("layoutResId", layoutResId);
        fragment.setArguments(arg);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null && getArguments().containsKey("layoutResId")) {
            layoutResId = getArguments().getInt("layoutResId");
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(layoutResId, container, false);
    }
}
