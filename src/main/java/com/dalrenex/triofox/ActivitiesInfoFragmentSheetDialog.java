/*
 * Opens a bottom sheet with two swipeable tabs for one node: general info and recent activities. A
 * ViewPager2 holds the pages, and TabLayoutMediator labels the tabs with getPageTitle. The node
 * travels in the fragment arguments so both constructors lead to the same state.
 */
package com.dalrenex.triofox;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager2.widget.ViewPager2;

import biz.laenger.android.vpbs.ViewPagerBottomSheetDialogFragment;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

public class ActivitiesInfoFragmentSheetDialog extends ViewPagerBottomSheetDialogFragment {

    private FileNode file;
    private ActivitiesInfoPagerAdapter adapter;

    private static final String TAG = "ActivitiesInfoDialog";

    /**
     * The system recreates the sheet through this constructor; the node comes back from the
     * arguments.
     */
    public ActivitiesInfoFragmentSheetDialog() {
    }

    /**
     * Stores the node in the arguments, where onCreateView reads it back.
     */
    ActivitiesInfoFragmentSheetDialog(FileNode f) {
        Log.d(TAG, "Constructor " + f);
        file = f;
        Bundle args = new Bundle();
        args.putSerializable("file", f);
        setArguments(args);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        file = (FileNode) requireArguments().getSerializable("file");
        View view = inflater.inflate(R.layout.more_info_activity_bottom_sheet, container, false);
        ViewPager2 viewPager = view.findViewById(R.id.bottomSheetViewPager);
        // The pager uses the child fragment manager and this sheet's lifecycle, so its pages
        // belong to the sheet and go away with it.
        adapter = new ActivitiesInfoPagerAdapter(getChildFragmentManager(), getLifecycle(), file, getContext());
        viewPager.setAdapter(adapter);
        TabLayout bottomSheetTabLayout = view.findViewById(R.id.tab_layout);
        // The mediator calls getPageTitle for each tab when it builds the tabs.
        TabLayoutMediator mediator = new TabLayoutMediator(bottomSheetTabLayout, viewPager, (tab, position) -> tab.setText(getPageTitle(position)));
        mediator.attach();

        return view;
    }

    /**
     * Positions 0 and 1 match the two pages the pager adapter creates; any other position yields
     * null.
     */
    public CharSequence getPageTitle(int position) {
        switch (position) {
            case 0:
                return MainActivity.mThisActivity.getString(R.string.more_info_title);
            case 1:
                return MainActivity.mThisActivity.getString(R.string.activities);
        }
        return null;
    }
}
