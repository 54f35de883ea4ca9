/*
 * Inflates the other-apps layout and adds no behavior of its own.
 */
package com.alrirel.onepiecewaitingroom.general.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.alrirel.onepiecewaitingroom.R;

public class OtherAppsFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup container, Bundle savedInstanceState) {
        return layoutInflater.inflate(R.layout.other_apps_fragment, container, false);
    }
}
