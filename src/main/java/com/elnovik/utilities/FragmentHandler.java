/*
 * Runs fragment transactions on the support FragmentManager of the activity given to the
 * constructor. Content screens are swapped into one container with replace and no back stack
 * entry. Bottom-navigation tabs stay added and are switched by hide and show under their tab
 * names. The locale picker is the only screen this class puts on the back stack. Commits and pops
 * are asynchronous, so the manager's state changes only after each transaction runs.
 */
package com.elnovik.utilities;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;

import com.elnovik.R;
import com.elnovik.fragments.CommunityFragment;
import com.elnovik.fragments.MyTopicsFragment;
import com.elnovik.fragments.NotificationsFragment;
import com.elnovik.fragments.PickLocaleFragment;
import com.elnovik.fragments.SavedItemsFragment;
import com.elnovik.fragments.SummaryViewFragment;

import java.util.List;

public class FragmentHandler {
	private int containerId;
	private FragmentManager mFragmentManager;
	private FragmentActivity mContext;
	
	/**
	 * A context that is not a FragmentActivity fails here with ClassCastException; the manager is
	 * fetched once and reused for every later transaction.
	 */
	public FragmentHandler(Context context,	int contanerId) {
		mContext = (FragmentActivity) context;
		this.containerId = contanerId;
		mFragmentManager = mContext.getSupportFragmentManager();
	}

	/**
	 * Replaces the content of the container with the given fragment, tagged
	 * with the fragment's class name.
	 * 
	 * @param mFragment
	 */
	public void addFragment(Fragment mFragment) {
		// Replace removes whatever fragments the container holds first, and with no
		// addToBackStack, popFragment cannot bring the old content back.
		FragmentTransaction fragmentTransaction = mFragmentManager
				.beginTransaction();
    	fragmentTransaction
				.replace(containerId, mFragment, mFragment.getClass().getName())
				.commit();
	}

	/**
	 * Removes and destroys the last fragment added to backstack.
	 */
	public void popFragment() {
		final FragmentManager mFragmentManager=this.mFragmentManager;
		int iStackEntriesCount = mFragmentManager.getBackStackEntryCount();

		// Popping reverses the last back stack transaction, whatever name (or none) it was given.
		if (iStackEntriesCount > 0) {
			mFragmentManager.popBackStack();
		}
	}
	
	/**
	 * removes and destroys all fragments from backstack.
	 */
	public void popAllFragments() {
		// A null name with INCLUSIVE pops every entry in one (asynchronous) operation.
		mFragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
	}
	
	/**
	 * Pops all backstack fragments upto the fragment specified
	 * 
	 * @param strFragmentName
	 */
	public void popFragmentsUpto(String strFragmentName) {
		// Walks back stack entries from the top with a local counter, because the removals below
		// are committed asynchronously and no entry is popped here. Stops at the first entry whose
		// name matches case-insensitively, or when the counter reaches zero.
		boolean isTopCleared = false;
		int iStackEntriesCount = mFragmentManager.getBackStackEntryCount();
        while (!isTopCleared) {
            if (iStackEntriesCount <= 0) {
                isTopCleared = true;
                continue;
            } else {
            	FragmentManager.BackStackEntry lastFagment = mFragmentManager.getBackStackEntryAt(iStackEntriesCount - 1);
                System.out.println("Frgment to be at top == " + strFragmentName + "  last fragment == " + lastFagment.getName());
                if (strFragmentName.equalsIgnoreCase(lastFagment.getName())) {
                    break;
                } else {
                    // The entry's name is used as a fragment tag, and the fragment found is
                    // removed in its own transaction while the entry itself stays on the stack.
                    Fragment mFragmentToPop = mFragmentManager.findFragmentByTag(lastFagment.getName());
                    if (mFragmentToPop != null) {
                        mFragmentManager.beginTransaction().remove(mFragmentToPop).commit();
                    }
                    iStackEntriesCount--;
                    isTopCleared = false;
                }
            }
        }
	}

	/**
	 * Show the fragment the BottomNavBar and hide any other open fragments
	 */
	public void showBottomNavFragment(String tag) {
		// One transaction hides every other visible fragment and shows or adds this tab's, so the
		// other tabs stay added rather than being destroyed.
		List<Fragment> fragments = mFragmentManager.getFragments();
		final FragmentTransaction ft = mFragmentManager.beginTransaction();
		ft.setCustomAnimations(R.anim.fade_in_short, 0);
		if (fragments != null) {
			for (final Fragment f : fragments) {
				if (f != null && !f.getTag().equals(tag) && f.isVisible()) {
					ft.hide(f);
					f.setUserVisibleHint(false);
					Log.v("FRAGMENTS", "Hiding fragment " + f);
				}
			}
		}

		final Fragment visibleFragment = mFragmentManager.findFragmentByTag(tag);
		if (visibleFragment != null) {
			ft.show(visibleFragment);
			visibleFragment.setUserVisibleHint(true);
			Log.i("FRAGMENTS", "Showing fragment " + visibleFragment);
		} else {
			// On the first visit to a tab its fragment is built and added to R.id.container under
			// the tab's tag, so later calls find it by tag and only show it.
			Fragment fragment = createFragmentByTag(tag);
			Log.i("FRAGMENTS", "Adding fragment " + fragment);
			fragment.setUserVisibleHint(true);
			ft.add(R.id.container, fragment, tag);
		}
		// Allowing state loss keeps the commit from throwing after the activity has saved its
		// state.
		ft.commitAllowingStateLoss();
	}

	@NonNull
	private Fragment createFragmentByTag(String tag) {
		Fragment fragment;

		if(tag.equals(mContext.getString(R.string.my_topics))) {
			fragment = new MyTopicsFragment();
		} else if (tag.equals(mContext.getString(R.string.read_later))) {
			fragment = new SavedItemsFragment();
		} else if (tag.equals(mContext.getString(R.string.notifications))) {
			fragment = new NotificationsFragment();
		} else if (tag.equals(mContext.getString(R.string.community))) {
			fragment = new CommunityFragment();
		} else {
			fragment = SummaryViewFragment.getInstance(Constants.PERSPECTIVE_MAJOR, "");
		}
		return fragment;
	}

	public void showPickLocaleFragment() {
		PickLocaleFragment pickLocaleFragment = new PickLocaleFragment();
		FragmentTransaction transaction = mFragmentManager.beginTransaction();
		// Added over window_container with a back stack entry, so popFragment or a back press
		// removes it; the tag "locale_frag" lets it be looked up.
		transaction.add(R.id.window_container, pickLocaleFragment, "locale_frag").addToBackStack(null);
		transaction.commit();
	}
}
