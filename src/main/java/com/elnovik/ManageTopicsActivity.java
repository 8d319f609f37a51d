/*
 * Lets the user manage topics in a tabbed pager and tells the caller whether anything changed. On
 * create it records the type 0 and 1 topics from TopicDBAdapter as a baseline, which is kept
 * across recreation through the saved state. The pager gets a Popular tab when cached popular
 * topics are present and fresh, or when a background fetch of them succeeds; a failed fetch leaves
 * only the two list tabs. When the activity finishes or navigates up, the current type 0 and 1
 * topics are compared with the baseline, and a difference returns RESULT_OK with an
 * "event_topics_changed" extra.
 */
package com.elnovik;

import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.ContentLoadingProgressBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import com.elnovik.database.TopicDBAdapter;
import com.elnovik.fragments.PopularTopicsListFragment;
import com.elnovik.fragments.TopicsListFragment;
import com.elnovik.model.Topic;
import com.elnovik.tasks.GetPopularTopicTask;
import com.elnovik.tasks.TaskListener;
import com.elnovik.utilities.CacheUtil;
import com.elnovik.utilities.SharedPreference;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ManageTopicsActivity extends AppCompatActivity {

    TabLayout tabLayout;
    ViewPager viewPager;
    ContentLoadingProgressBar progressBar;
    View doneView;
    GetPopularTopicTask getPopularTopicTask;
    // Favorite and blocked topics on entry, compared on exit to report changes.
    private ArrayList<Topic> topicsSnapshot;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_manage_topics);

        // A restored snapshot keeps the baseline from the first entry; re-reading the database
        // after recreation would absorb edits already made and hide them from the final
        // comparison.
        if (savedInstanceState != null) {
            topicsSnapshot = savedInstanceState.getParcelableArrayList("topics");
        } else {
            TopicDBAdapter topicDBAdapter = TopicDBAdapter.getInstance(this);
            topicsSnapshot = new ArrayList<>(topicDBAdapter.getTopicsByTypeIn(Arrays.asList(0, 1)));
        }

        doneView = findViewById(R.id.done);
        doneView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        viewPager = (ViewPager) findViewById(R.id.view_pager);
        tabLayout = (TabLayout) findViewById(R.id.tab_layout);
        progressBar = (ContentLoadingProgressBar) findViewById(R.id.progress_bar);
        // Starts hidden and is shown only while popular topics are being fetched.
        progressBar.hide();

        tabLayout.setTabTextColors(ContextCompat.getColor(this, R.color.white_alpha), ContextCompat.getColor(this, R.color.white));
        tabLayout.setSelectedTabIndicatorColor(Color.parseColor("#FFFFFF"));
        ViewCompat.setElevation(tabLayout, getResources().getDimension(R.dimen.default_elevation));

        Toolbar toolBar = (Toolbar) findViewById(R.id.toolbar);
        if (toolBar != null) {
            setSupportActionBar(toolBar);
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_back);
            getSupportActionBar().setTitle(R.string.topics_management);
        }
        // With a fresh cache the three-tab pager is built at once; otherwise the topics are
        // fetched first, and on failure the two-tab pager is built without Popular.
        if (hasPopularTopics()) {
            viewPager.setAdapter(new ManageActivityPagerAdapter(getSupportFragmentManager(), true));
            tabLayout.setupWithViewPager(viewPager);
        } else {
            progressBar.show();
            getPopularTopicTask = new GetPopularTopicTask(getApplicationContext(), false, new TaskListener<List<Topic>>() {
                @Override
                public void onSuccess(List<Topic> result) {
                    progressBar.hide();
                    viewPager.setAdapter(new ManageActivityPagerAdapter(getSupportFragmentManager(), true));
                    tabLayout.setupWithViewPager(viewPager);

                }

                @Override
                public void onError() {
                    progressBar.hide();
                    viewPager.setAdapter(new ManageActivityPagerAdapter(getSupportFragmentManager(), false));
                    tabLayout.setupWithViewPager(viewPager);
                }
            });
            // Runs on the shared thread pool, so it does not queue behind other AsyncTasks on the
            // default serial executor.
            getPopularTopicTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    private boolean hasPopularTopics() {
        // Both conditions are needed: an empty cache string or an expired
        // "popular_topic_cache_time" sends onCreate down the fetch path.
        boolean expired = CacheUtil.isCacheExpired("popular_topic_cache_time");
        String cache = SharedPreference.readString("popular_topics_result", "");
        return !TextUtils.isEmpty(cache) && !expired;
    }


    @Override
    protected void onStop() {
        super.onStop();

        if (getPopularTopicTask != null) {
            // Cancels the fetch whenever the activity stops; cancel(true) also interrupts the
            // worker thread if it is running.
            getPopularTopicTask.cancel(true);
        }
    }



    @Override
    public void finish() {
        // The result must be set before super.finish() to reach the caller; the back key and the
        // done button both end here through onBackPressed.
        setActivityResult();
        super.finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.menu_search, menu);
        return true;
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Up navigation sets the result too, so a change is also reported when the user leaves
        // this way.
        setActivityResult();
        return super.onSupportNavigateUp();
    }

    public void setActivityResult() {
        List<Topic> topicList = TopicDBAdapter.getInstance(this).getTopicsByTypeIn(Arrays.asList(0, 1));
        // With no difference setResult is not called, so the caller gets the default result. The
        // extra is added to this activity's own launch intent, which is then returned as the
        // result data.
        if (!TopicDBAdapter.sameTopicLists(topicList, topicsSnapshot)) {
            getIntent().putExtra("event_topics_changed", true);
            setResult(RESULT_OK, getIntent());
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean returnValue;
        if (item.getItemId() == R.id.action_search) {
            Intent intent = new Intent(ManageTopicsActivity.this, SearchTopicActivity.class);
            startActivity(intent);
            returnValue = true;
        } else {
            returnValue = super.onOptionsItemSelected(item);
        }
        return returnValue;
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        // FTUE focus on popular tab if user doesn't have follows.
        List<Topic> topicsList = TopicDBAdapter.getInstance(this).getTopicsByTypeIn(Arrays.asList(0));
        // Trace: with Popular present (3 pages) the Favorite tab is index 1; without it (2 pages)
        // Favorite is index 0. With no type 0 topics the current page is left unchanged.
        if (!topicsList.isEmpty()) {
            PagerAdapter pagerAdapter = viewPager.getAdapter();
            if (pagerAdapter != null) {
                if (pagerAdapter.getCount() == 3) {
                    viewPager.setCurrentItem(1);
                } else {
                    viewPager.setCurrentItem(0);
                }
            }
        }
    }

    /**
     * Builds two or three pages; titles and getItem share the same index layout, so their order
     * must change together.
     */
    private class ManageActivityPagerAdapter extends FragmentPagerAdapter {

        private final String[] titles;
        private final boolean showPopularTopics;

        public ManageActivityPagerAdapter(FragmentManager fm, boolean showPopularTopics) {
            super(fm);
            this.showPopularTopics = showPopularTopics;
            if (showPopularTopics) {
                titles = new String[3];
                titles[0] = getString(R.string.popular);
                titles[1] = getString(R.string.favorite);
                titles[2] = getString(R.string.blocked);

            } else {
                titles = new String[2];
                titles[0] = getString(R.string.favorite);
                titles[1] = getString(R.string.blocked);
            }

        }

        @Override
        public Fragment getItem(int position) {
            // With Popular: 0 is Popular, 1 is the type 0 list and 2 is the type 1 list. Without
            // it: 0 is type 0 and 1 is type 1. A new fragment is created whenever the pager asks
            // for one.
            return showPopularTopics ?

                    position == 0 ? new PopularTopicsListFragment() :
                            position == 1 ? TopicsListFragment.newInstance(0) : TopicsListFragment.newInstance(1) :
                    position == 0 ? TopicsListFragment.newInstance(0) : TopicsListFragment.newInstance(1);
        }

        @Override
        public int getCount() {
            return showPopularTopics ? 3 : 2;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Assumes position is below getCount, which matches the length of titles in both
            // modes.
            return titles[position];
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Persists the baseline so that a recreated activity restores it in onCreate instead of
        // re-reading the database.
        outState.putParcelableArrayList("topics", topicsSnapshot);
    }
}
