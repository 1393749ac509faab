/*
 * Supplies the fragment's view by inflating fragment_preferences without attaching it to the
 * container, which is left to the fragment framework.
 */
package com.taltenor.clipmerge;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class PreferencesFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(
                R.layout.fragment_preferences, container, false);
    }
}
