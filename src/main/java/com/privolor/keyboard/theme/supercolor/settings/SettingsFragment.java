/*
 * Shows the settings layout and logs a "screen_settings" analytics event each time its view is
 * created. Tapping the my_data view opens MyDataFragment through the host activity's
 * replaceFragment, so back returns here.
 */
package com.privolor.keyboard.theme.supercolor.settings;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.privolor.keyboard.theme.supercolor.R;
import com.privolor.keyboard.theme.supercolor.my_data.MyDataFragment;
import com.privolor.keyboard.theme.utils.FirebaseHelper;

public class SettingsFragment extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_settings, container, false);
    }

    /**
     * The host must be a SettingsActivity, since the cast fails on any other activity.
     */
    private void openMyData(View view) {
        ((SettingsActivity) getActivity()).replaceFragment(new MyDataFragment(), "MyDataFragment");
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        view.findViewById(R.id.my_data).setOnClickListener(this::openMyData);
        // This runs on every view creation, not once per fragment instance.
        logFirebaseEvent("screen_settings", "show");
    }

    private void logFirebaseEvent(String eventName, String action) {
        // Any exception from building or sending the event is logged and reported instead of
        // thrown, so an analytics failure cannot break the screen.
        try {
            Bundle bundle = new Bundle();
            bundle.putString("action", action);
            FirebaseAnalytics.getInstance(getContext()).logEvent(eventName, bundle);
        } catch (Exception e) {
            Log.e("SettingsFragment", "sendFirebaseEvent", e);
            FirebaseHelper.logException(e);
        }
    }
}
