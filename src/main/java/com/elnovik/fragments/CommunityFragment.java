/*
 * Shows a tabbed community feed with one page per mailbox, loading the mailbox list in the
 * background and treating it as stale after ten minutes. When the view is created it restores the
 * list and fetch time from saved state, then either runs GetUserGeneratedContentTask or builds the
 * pager at once; the task's success callback stores the list and builds the pager. A tab strip is
 * inflated into the host activity's app bar and removed in onDestroyView. Its visibility, like
 * that of the activity's floating action button, follows the visibility hint and the mailbox
 * count. The button leads to sign-in or compose, and onActivityResult turns their results into a
 * local broadcast or a draft snackbar.
 */
package com.elnovik.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.elnovik.ComposeSoapboxEntryActivity;
import com.elnovik.LoginActivity;
import com.elnovik.MainActivity;
import com.elnovik.R;
import com.elnovik.social.CommentsManager;
import com.elnovik.social.SoapboxManager;
import com.elnovik.social.UserProfileManager;
import com.elnovik.tasks.GetUserGeneratedContentTask;
import com.elnovik.tasks.TaskListener;
import com.elnovik.utilities.CommonUtilities;
import com.elnovik.utilities.Constants;
import com.elnovik.utilities.DateTimeUtil;
import com.elnovik.utilities.SharedPreference;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class CommunityFragment extends Fragment {
    private MainActivity mainActivity;
    private ViewPager viewPager;
    private SoapboxManager soapboxManager;
    private TabLayout tabLayout;
    private CommunityPagerAdapter pagerAdapter;
    private List<String> mailboxes;
    private GetUserGeneratedContentTask getUserGeneratedContentTask;
    /**
     * Time in milliseconds of the last successful fetch, set in onSuccess or restored from saved
     * state; hasDataExpired measures from it.
     */
    private long fetchTime;
    private ProgressBar progressBar;
    /**
     * Last value passed to setUserVisibleHint; showFAB and handleTabLayoutVisibility read it, so
     * they keep the button and tabs hidden while the fragment is not visible.
     */
    private boolean isVisible;
    private FloatingActionButton fab;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast means the host must be a MainActivity; any other host throws ClassCastException
        // here.
        mainActivity = (MainActivity) getActivity();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle
            savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_community_main, container, false);

        soapboxManager = SoapboxManager.getInstance(getContext());
        viewPager = (ViewPager) view.findViewById(R.id.view_pager);
        // Keeps one page on each side of the current one alive.
        viewPager.setOffscreenPageLimit(1);
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);
            }
        });

        // The tab strip lives in the activity's app bar at child index 1, not in this fragment's
        // layout. That is why onDestroyView must detach it; otherwise every view recreation would
        // leave another strip behind.
        AppBarLayout appBarLayout = (AppBarLayout) getActivity().findViewById(R.id.appbar);
        tabLayout = (TabLayout) LayoutInflater.from(getContext()).inflate(R
                        .layout.tab_layout, appBarLayout,
                false);
        tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);
        tabLayout.setBackgroundColor(ContextCompat.getColor(getContext(), R.color
                .primary));
        tabLayout.setTabTextColors(ContextCompat.getColor(getActivity(), R.color
                .white_alpha), ContextCompat.getColor(getActivity(), R.color.white));
        tabLayout.setSelectedTabIndicatorColor(Color.parseColor("#FFFFFF"));
        appBarLayout.addView(tabLayout, 1);


        progressBar = (ProgressBar) view.findViewById(R.id.progress_bar);
        // The button belongs to the activity and stays hidden until the pager is built and the
        // fragment is visible.
        fab = (FloatingActionButton) getActivity().findViewById(R.id.fab);
        fab.setVisibility(View.GONE);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Compose opens directly only when allowed. Otherwise sign-in starts with action 1
                // for an anonymous account not linked to social, and with action 2 in every other
                // case. Both requests are made for a result, and onActivityResult opens compose
                // after RESULT_OK.
                if (!SoapboxManager.isAllowedToCompose()) {
                    boolean accountLinkedError = CommentsManager
                            .isLoggedInAnonymously() && !CommentsManager.isAnonymousLinkedToSocial();
                    if (accountLinkedError) {
                        startSignInActivity(1, true);
                    } else {
                        startSignInActivity(2, true);
                    }
                } else {
                    startComposeActivity();
                }
            }
        });

        if (savedInstanceState != null) {
            // May give null if no list was saved; the adapter copes with that by showing a single
            // empty page.
            mailboxes = savedInstanceState.getStringArrayList("mailbox");
            fetchTime = savedInstanceState.getLong("fetchTime", 0L);
        }

        if (hasDataExpired()) {
            fetchDataAsync();
        } else {
            initPager();
        }


        // Re-applies the stored hint now that the views exist, so the button and tabs match the
        // current visibility.
        setUserVisibleHint(isVisible);

        return view;
    }

    private void fetchDataAsync() {
        // Starts nothing while a task is still running, so repeated calls from onHiddenChanged
        // cannot run parallel fetches.
        if (getUserGeneratedContentTask == null ||
                getUserGeneratedContentTask.getStatus() != AsyncTask.Status.RUNNING) {
            progressBar.setVisibility(View.VISIBLE);
            getUserGeneratedContentTask = new GetUserGeneratedContentTask(new TaskListener<GetUserGeneratedContentTask.Response>() {
                @Override
                public void onSuccess(GetUserGeneratedContentTask.Response result) {
                    fetchTime = System.currentTimeMillis();
                    progressBar.setVisibility(View.GONE);
                    mailboxes = result.mailboxes;
                    // fetchTime and mailboxes are stored even when the fragment is detached, so a
                    // later onCreateView can use them without fetching again. Only the pager setup
                    // is skipped.
                    if (!isAdded()) {
                        return;
                    }
                    initPager();
                }

                @Override
                public void onError() {
                    // fetchTime is left unchanged on error, so the data still counts as expired
                    // and the next unhide retries.
                    progressBar.setVisibility(View.GONE);
                    showSnackbar(R.string.connection_error);
                }
            }, getContext());
            getUserGeneratedContentTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

    }

    private void showSnackbar(int stringRes) {
        Snackbar.make(viewPager, stringRes, Snackbar.LENGTH_LONG).show();
    }

    /**
     * Builds a new adapter on every call. In right-to-left layouts it selects the last position,
     * which getItem maps back to the first mailbox.
     */
    public void initPager() {
        handleTabLayoutVisibility();
        if (viewPager == null) {
            return;
        }
        pagerAdapter = new CommunityPagerAdapter(getChildFragmentManager(), mailboxes);
        showFAB();

        tabLayout.setupWithViewPager(viewPager);
        viewPager.setAdapter(pagerAdapter);

        if (CommonUtilities.isRTL()) {
            viewPager.setCurrentItem(viewPager.getAdapter().getCount() - 1);
            TabLayout.Tab tab = tabLayout.getTabAt(viewPager.getAdapter().getCount() - 1);
            if (tab != null) {
                tab.select();
            }
        }
    }

    public void handleTabLayoutVisibility() {
        if (tabLayout == null) {
            return;
        }

        if (isVisible) {
            // Tabs show only with two or more mailboxes; with one, none, or a null list the strip
            // is hidden.
            if (mailboxes != null && mailboxes.size() > 1) {
                tabLayout.setVisibility(TabLayout.VISIBLE);
            } else {
                tabLayout.setVisibility(TabLayout.GONE);
            }
        } else {
            tabLayout.setVisibility(TabLayout.GONE);
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);

        if (!hidden) {
            handleTabLayoutVisibility();
            // Reattaches the tabs to the pager when shown and detaches them when hidden, so a
            // hidden fragment's tabs stop tracking its pager.
            tabLayout.setupWithViewPager(viewPager);
            if (hasDataExpired()) {
                refresh();
            }
        } else {
            tabLayout.setupWithViewPager(null);
            tabLayout.setVisibility(TabLayout.GONE);
            // Hiding this screen is what marks engagements as seen.
            UserProfileManager.getInstance(getContext()).markEngagementsAsSeen();
        }
    }

    private void refresh() {
        fetchDataAsync();
    }

    private boolean hasDataExpired() {
        long difference = DateTimeUtil.millisSince(fetchTime);
        // Expired means more than 600,000 ms have passed; a gap of exactly ten minutes still
        // counts as fresh.
        return difference > TimeUnit.MINUTES.toMillis(10L);
    }


    public void hideFAB() {
        if (fab != null) {
            fab.hide();
        }
    }

    public void showFAB() {
        if (fab != null && isVisible) {
            fab.show();
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        isVisible = isVisibleToUser;
        // Passes the hint to the current page only when it becomes visible; a false hint is never
        // forwarded to the page.
        if (isVisible && viewPager != null && isAdded()) {
            Fragment fragment = getCurrentVisibleFragment();
            if (fragment instanceof CommunityListFragment) {
                fragment.setUserVisibleHint(isVisible);
            }
        }

        if (fab != null) {
            // The button shows only once an adapter exists, that is, after initPager has run at
            // least once.
            if (isVisible && pagerAdapter != null) {
                fab.show();
            } else {
                fab.hide();
            }
        }

        handleTabLayoutVisibility();
        if (isVisible && mainActivity != null) {
            mainActivity.hidePerspectives();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (viewPager != null) {
            viewPager.clearOnPageChangeListeners();
        }
        // Removes the strip from the app bar so a recreated view does not add a second one.
        if (tabLayout != null && tabLayout.getParent() instanceof ViewGroup) {
            ((ViewGroup) tabLayout.getParent()).removeView(tabLayout);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // These keys must match the ones read back in onCreateView.
        outState.putStringArrayList("mailbox", (ArrayList<String>) mailboxes);
        outState.putLong("fetchTime", fetchTime);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == Constants.LOGIN_ACTIVITY_REQ_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                startComposeActivity();
            }
        } else if (requestCode == Constants.COMPOSE_SOAPBOX_REQ_CODE){
            // A finished entry's result extras are copied into a local broadcast with action
            // event_new_community_entry. A cancelled compose that reported a saved draft instead
            // gets a snackbar whose action overwrites the stored draft with an empty string.
            if (resultCode == Activity.RESULT_OK && data != null) {
                Intent intent = new Intent(data);
                intent.setAction("event_new_community_entry");
                LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
            } else if (data != null && data.getBooleanExtra("savedDraft", false)) {
                Snackbar.make(viewPager, R.string.last_draft_saved, Snackbar.LENGTH_LONG)
                        .setActionTextColor(Color.WHITE)
                        .setAction(R.string.delete, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                SharedPreference.writeString("sp_draft", "");
                            }
                        }).show();
            }
        }
    }

    /**
     * Sends the mailbox of the current page, mapped for right-to-left order, or an empty string
     * when the pager has no adapter yet.
     */
    public void startComposeActivity() {
        Intent i = new Intent(getActivity(), ComposeSoapboxEntryActivity.class);
        String mailBox = "";
        if (pagerAdapter != null && viewPager != null) {
            mailBox = pagerAdapter.getMailBoxByPosition(viewPager.getCurrentItem());
        }
        i.putExtra("mailbox", mailBox);
        startActivityForResult(i, Constants.COMPOSE_SOAPBOX_REQ_CODE);
    }

    public void startSignInActivity(int action, boolean startActivityFoResult) {
        Intent i = new Intent(getActivity(), LoginActivity.class);
        i.putExtra("login_activity_action_type", action);
        // With false, the result never comes back to onActivityResult, so compose will not start
        // automatically.
        if (startActivityFoResult) {
            startActivityForResult(i, Constants.LOGIN_ACTIVITY_REQ_CODE);
        } else {
            startActivity(i);
        }
    }

    @Nullable
    public CommunityListFragment getCurrentVisibleFragment() {
        return (viewPager != null && pagerAdapter != null) ?
                (CommunityListFragment) pagerAdapter.getFragment(viewPager.getCurrentItem()) : null;
    }

    private class CommunityPagerAdapter extends FragmentStatePagerAdapter {
        private List<String> adapterMailboxes;
        /**
         * Weak references keyed by pager position. instantiateItem fills them and destroyItem
         * clears them, so getFragment can reach live pages without keeping them alive.
         */
        private SparseArray<WeakReference<Fragment>> fragments;

        public CommunityPagerAdapter(FragmentManager fm, List<String> mailboxes) {
            super(fm);
            adapterMailboxes = mailboxes;
            // A null list becomes an empty one. An empty list then gets a single "" entry, so the
            // pager always has at least one page. The entry is added to the same list object that
            // was passed in, which can be the fragment's mailboxes.
            if (adapterMailboxes == null) {
                adapterMailboxes = new ArrayList<>();
            }

            if (adapterMailboxes.isEmpty()) {
                adapterMailboxes.add("");
            }

            fragments = new SparseArray<>();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            fragments.put(position, new WeakReference<>(fragment));
            return fragment;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            fragments.remove(position);
            super.destroyItem(container, position, object);
        }

        @Override
        public Fragment getItem(int position) {
            // Reverses positions in right-to-left layouts; with three mailboxes, position 0 maps
            // to index 2 and position 2 to index 0.
            int i = CommonUtilities.isRTL() ? (getCount() - 1 - position) : position;

            String mailBox = adapterMailboxes.get(i);

            return CommunityListFragment.getInstance(mailBox);
        }

        @Override
        public int getCount() {
            return adapterMailboxes.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            int i = CommonUtilities.isRTL() ? (getCount() - 1 - position) : position;

            return adapterMailboxes.get(i);
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE means every page is rebuilt whenever the adapter reports a data
            // change.
            return POSITION_NONE;
        }

        @Nullable
        Fragment getFragment(int position) {
            WeakReference<Fragment> ref = fragments.get(position);
            return ref != null ? ref.get() : null;
        }


        public String getMailBoxByPosition(int position) {
            if (CommonUtilities.isRTL()) {
                position = getCount() - 1 - position;
            }

            // A position past the end gives an empty string instead of throwing.
            return (position < adapterMailboxes.size() ? adapterMailboxes.get(position) : "");
        }
    }


}
