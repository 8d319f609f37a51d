package com.elnovik.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.elnovik.MainActivity;
import com.elnovik.ManageTopicsActivity;
import com.elnovik.R;
import com.elnovik.database.TopicDBAdapter;
import com.elnovik.model.Topic;
import com.elnovik.utilities.Constants;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The My Topics tab: one feed page for all favourite topics together, then one page per favourite
 * topic (SummaryViewFragment pages). With no favourite the single page shows the my-topics empty
 * state. The menu opens Manage Topics; when the favourites change (event_topics_changed) the pages
 * are rebuilt, at the latest when the tab is shown again.
 */
public class MyTopicsFragment extends Fragment {

    private MainActivity activity;
    private ViewPager viewPager;
    private TabLayout tabLayout;
    private TopicsPagerAdapter pagerAdapter;
    private List<String> topicNames = new ArrayList<>();
    private boolean needsRebuild;

    private BroadcastReceiver topicsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!isAdded() || pagerAdapter == null) {
                return;
            }
            // Pages take their tab from the activity when created, so they are only rebuilt while
            // this tab is the selected one.
            if (isHidden()) {
                needsRebuild = true;
            } else {
                rebuildPages();
            }
        }
    };

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        activity = (MainActivity) context;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        LocalBroadcastManager.getInstance(getActivity())
                .registerReceiver(topicsReceiver, new IntentFilter("event_topics_changed"));
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_my_topics, container, false);
        viewPager = (ViewPager) view.findViewById(R.id.my_topics_pager);
        tabLayout = (TabLayout) view.findViewById(R.id.my_topics_tabs);
        topicNames = loadTopicNames();
        pagerAdapter = new TopicsPagerAdapter(getChildFragmentManager());
        viewPager.setAdapter(pagerAdapter);
        tabLayout.setupWithViewPager(viewPager);
        updateTabsVisibility();
        return view;
    }

    /**
     * The first name is the all-topics page, then the favourites (types 0 and 3) in database order.
     */
    private List<String> loadTopicNames() {
        List<String> names = new ArrayList<>();
        names.add(getString(R.string.all_topics));
        List<Topic> favourites = TopicDBAdapter.getInstance(getActivity()).getTopicsByTypeIn(Arrays.asList(Constants.FAVOURITE, Constants.FAVOURITE_AND_READ_LATER));
        if (favourites != null) {
            for (Topic topic : favourites) {
                names.add(topic.getTopicName());
            }
        }
        return names;
    }

    private void rebuildPages() {
        needsRebuild = false;
        List<String> names = loadTopicNames();
        if (!names.equals(topicNames)) {
            topicNames = names;
            pagerAdapter.notifyDataSetChanged();
            viewPager.setCurrentItem(0, false);
            updateTabsVisibility();
        }
    }

    private void updateTabsVisibility() {
        tabLayout.setVisibility(topicNames.size() > 1 ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden && needsRebuild && pagerAdapter != null) {
            rebuildPages();
        }
        // The shown page follows the tab's visibility, so it shows the perspectives and its ads.
        if (pagerAdapter != null && viewPager != null) {
            Fragment current = pagerAdapter.getCurrentPage();
            if (current != null) {
                current.setUserVisibleHint(!hidden);
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_my_topics, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_manage_topics) {
            // Started from the activity, which handles the result (request 5): it broadcasts
            // event_topics_changed and registers the topics for notifications again.
            getActivity().startActivityForResult(new Intent(getActivity(), ManageTopicsActivity.class),
                    Constants.MANAGE_TOPICS_REQ_CODE);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDestroy() {
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(topicsReceiver);
        super.onDestroy();
    }

    private class TopicsPagerAdapter extends FragmentStatePagerAdapter {

        private Fragment currentPage;

        TopicsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return SummaryViewFragment.getInstance(activity.getSelectedPerspective(), topicNames.get(position));
        }

        @Override
        public int getCount() {
            return topicNames.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return topicNames.get(position);
        }

        @Override
        public int getItemPosition(Object object) {
            // Every page is made again after a rebuild.
            return PagerAdapter.POSITION_NONE;
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            super.setPrimaryItem(container, position, object);
            currentPage = (Fragment) object;
        }

        Fragment getCurrentPage() {
            return currentPage;
        }
    }
}
