package com.privolor.keyboard.theme;

import androidx.fragment.app.Fragment;

/**
 * Otto event for a fragment that has just been attached; CurtainVideoView stops its video for any
 * fragment other than the one it was set up for.
 */
public class FragmentAttach {
    private final Fragment fragment;

    public FragmentAttach(Fragment fragment) {
        this.fragment = fragment;
    }

    public Fragment getFragment() {
        return fragment;
    }
}
