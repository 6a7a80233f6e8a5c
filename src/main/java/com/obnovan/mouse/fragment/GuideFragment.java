/*
 * Inflates the layout whose id the factory stored in the arguments; arguments survive fragment
 * recreation, so the page keeps its layout after a rotation or process restore.
 */
package com.obnovan.mouse.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * One page of the guide: shows the layout given when it was made.
 */
public class GuideFragment extends Fragment {

    public static GuideFragment newInstance(int layoutId) {
        GuideFragment fragment = new GuideFragment();
        Bundle args = new Bundle();
        args.putInt("layoutId", layoutId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself; getArguments is null if the fragment was not made through newInstance.
        return inflater.inflate(getArguments().getInt("layoutId"), container, false);
    }
}
