/*
 * Static help page that inflates fragment_points_and_level without binding any data. attachToRoot
 * is false because the fragment manager adds the view to the container itself.
 */
package com.talnovik.introze.accounttab.mypoints.pointhelp.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.talnovik.introze.R;

public class PointsAndLevelFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_points_and_level, container, false);


        return view;
    }
}
