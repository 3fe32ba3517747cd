/*
 * Supplies the home screen pager with a new fragment for each position it asks for. The page count
 * and the tab titles both come from the title array passed in. Positions 0, 1, 3 and 4 map to
 * fixed fragments, and any other position, including 2, gets a CreateIntrozeFragment.
 */
package com.talnovik.introze.home;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.talnovik.introze.CreateIntrozeFragment;
import com.talnovik.introze.FeedFragment;
import com.talnovik.introze.FragmentActivity;
import com.talnovik.introze.ProfileFragment;
import com.talnovik.introze.match.MatchFragment;

public class HomePagerAdapter extends FragmentStatePagerAdapter {

    private String[] title;

    public HomePagerAdapter(FragmentManager fm, String[] mTitle) {
        super(fm);
        this.title = mTitle;
    }

    @Override
    public Fragment getItem(int position) {
        switch (position) {
            case 0:
                return new FragmentActivity();
            case 1:
                return new MatchFragment();
            case 3:
                return new FeedFragment();
            case 4:
                return new ProfileFragment();
        }
        return new CreateIntrozeFragment();
    }

    @Override
    public int getCount() {
        // The array length sets the number of pages, so the array needs an entry for every
        // position the pager should show.
        return title.length;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return title[position];
    }
}
