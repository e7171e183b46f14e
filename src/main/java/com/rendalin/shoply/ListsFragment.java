/*
 * Inflates fragment_lists and wires its ViewPager to a FragmentPagerAdapter that builds a new
 * child fragment for each page position, then binds the TabLayout to the pager so that tab taps
 * and swipes stay in step.
 */
package com.rendalin.shoply;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.rendalin.shoply.HistoryFragments.CartFragment;
import com.rendalin.shoply.HistoryFragments.HistoryFragment;
import com.rendalin.shoply.HistoryFragments.SavedFragment;

/**
 * Lists tab: history, saved products and cart as pages of a ViewPager, one tab each. The pages
 * are child fragments, and they refresh through setUserVisibleHint when they come into view.
 */
public class ListsFragment extends Fragment {

    /**
     * Sets both the page count and the tab labels, so its order must match the positions handled
     * in getItem.
     */
    final String[] TITLES = {"History", "Saved", "Cart"};

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_lists, container, false);

        ViewPager viewPager = v.findViewById(R.id.lists_pager);
        // The child fragment manager ties the pages to this fragment's lifecycle rather than to
        // the activity's.
        viewPager.setAdapter(new FragmentPagerAdapter(getChildFragmentManager(), FragmentPagerAdapter.BEHAVIOR_SET_USER_VISIBLE_HINT) {
            @NonNull
            @Override
            public Fragment getItem(int position) {
                if (position == 0)
                    return new HistoryFragment();
                else if (position == 1)
                    return new SavedFragment();
                // Every position other than 0 and 1 falls through to the cart; with three titles,
                // only position 2 arrives here.
                return new CartFragment();
            }

            @Override
            public int getCount() {
                return TITLES.length;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return TITLES[position];
            }
        });

        TabLayout tabs = v.findViewById(R.id.lists_tabs);
        // Creates one tab per page, labelled by getPageTitle.
        tabs.setupWithViewPager(viewPager);

        return v;
    }
}
