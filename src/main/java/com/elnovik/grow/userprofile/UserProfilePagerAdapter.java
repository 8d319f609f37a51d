/*
 * Supplies the three profile tabs, reputation, badges and posts, to a pager, creating a new
 * fragment for each page. In right-to-left layouts, both the titles and the page order are
 * reversed so each title stays above its own page.
 */
package com.elnovik.grow.userprofile;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.elnovik.R;
import com.elnovik.utilities.CommonUtilities;

public class UserProfilePagerAdapter extends FragmentPagerAdapter {

    /**
     * Holds one title per page; getPageTitle and getItem must use the same order.
     */
    private final CharSequence titles[] = new String[3];
    private boolean isCurrentUser;
    private String displayName;

    public UserProfilePagerAdapter(Context context, FragmentManager fm,String displayName,boolean isCurrentUser) {
        super(fm);
        titles[0] = context.getResources().getString(R.string.reputation);
        titles[1] = context.getResources().getString(R.string.badges);
        titles[2] = context.getResources().getString(R.string.posts);
        if (CommonUtilities.isRTL()) {
            CommonUtilities.reverse(titles);
        }
        this.isCurrentUser = isCurrentUser;
        this.displayName = displayName;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return titles[position];
    }

    @Override
    public Fragment getItem(int position) {
        // Left to right, position 0 is points and 2 is posts; right to left, 0 is posts and 2 is
        // points. Badges stay at 1 either way.
        if (CommonUtilities.isRTL()) {
            return position == 0 ? new UserPostsFragment() :
                    position == 1 ? new BadgesFragment().newInstance(displayName, isCurrentUser) :
                            new PointsBreakDownFragment();
        } else {
            return position == 0 ? new PointsBreakDownFragment() :
                    position == 1 ? new BadgesFragment().newInstance(displayName, isCurrentUser) :
                            new UserPostsFragment();
        }
    }

    @Override
    public int getCount() {
        // Fixed at three to match the titles array and the branches in getItem.
        return 3;
    }
}
