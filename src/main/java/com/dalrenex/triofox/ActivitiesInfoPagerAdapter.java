/*
 * Supplies the two pages of the info sheet for one node: a more-info page at position 0 and an
 * activities page at position 1, each built with the same node.
 */
package com.dalrenex.triofox;

import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Lifecycle;
import androidx.viewpager2.adapter.FragmentStateAdapter;

class ActivitiesInfoPagerAdapter extends FragmentStateAdapter {

    private FileNode file;
    Context context;

    public ActivitiesInfoPagerAdapter(FragmentManager fragmentManager, Lifecycle lifecycle, FileNode f, Context c) {
        super(fragmentManager, lifecycle);
        this.file = f;
        this.context = c;
    }

    @Override
    public Fragment createFragment(int position) {
        // getItemCount fixes the count at 2, so only positions 0 and 1 reach this switch.
        switch (position) {
            case 0:
                return new MoreInfoFragmentDialog(file);
            case 1:
                return new ActivitiesFragmentDialog(file);
        }
        return null;
    }

    @Override
    public int getItemCount() {
        return 2;
    }
}
