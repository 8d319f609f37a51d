/*
 * Lets the user search topics by free text and follow or unfollow them from the results. The
 * search view is built in onCreateOptionsMenu, and each submitted or changed query goes through
 * getSearchData, which cancels a running GetPopularTopicTask, starts a new one and shows the
 * progress bar. The task reports back through onSuccess or onError, which switch between the empty
 * view and the result list. showTopics binds the results to an adapter whose follow changes are
 * written to the topic database. searchTopicsTask is the one piece of shared state, and onClose
 * and onPause also cancel it.
 */
package com.elnovik;

import android.app.SearchManager;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ProgressBar;

import com.elnovik.database.TopicDBAdapter;
import com.elnovik.grow.AnalyticsManager;
import com.elnovik.model.Topic;
import com.elnovik.tasks.GetPopularTopicTask;
import com.elnovik.tasks.TaskListener;
import com.elnovik.utilities.CommonUtilities;
import com.elnovik.utilities.NetworkUtil;
import com.elnovik.viewadapters.PopularTopicsAdapter;

import java.util.List;

public class SearchTopicActivity extends AppCompatActivity implements TaskListener<List<Topic>> {
    SearchView searchView;
    RecyclerView recyclerView;
    View done;
    ProgressBar progressBar;
    View emptyView;
    /**
     * Holds the latest search task so the next query, onClose or onPause can cancel it.
     */
    GetPopularTopicTask searchTopicsTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_topic);

        done = findViewById(R.id.done);
        // The keyboard is hidden before leaving so it doesn't stay open over the previous screen.
        done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard();
                onBackPressed();
            }
        });
        emptyView = findViewById(R.id.empty_view);
        progressBar = (ProgressBar) findViewById(R.id.progress_bar);
        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // Until a search succeeds, the list stays hidden and the empty view shows in its place.
        recyclerView.setVisibility(View.INVISIBLE);
        emptyView.setVisibility(View.VISIBLE);

        Toolbar toolBar = (Toolbar) findViewById(R.id.toolbar);
        if (toolBar != null) {
            setSupportActionBar(toolBar);
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_back);
            getSupportActionBar().setTitle(R.string.search_freely_for_topics);
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.menu_searchview, menu);

        final MenuItem searchItem = menu.findItem(R.id.action_search);
        SearchManager searchManager = (SearchManager) SearchTopicActivity.this.getSystemService(Context.SEARCH_SERVICE);

        // Expanding the item and un-iconifying the view opens the search field at once, and
        // requestFocusFromTouch gives it focus so the user can type without tapping first.
        searchItem.expandActionView();
        searchView = (SearchView) searchItem.getActionView();

        searchView.setSearchableInfo(searchManager.getSearchableInfo(SearchTopicActivity.this.getComponentName()));
        searchView.setIconifiedByDefault(false);
        searchView.setFocusable(true);
        searchView.setIconified(false);
        searchView.requestFocusFromTouch();
        // On close the running search is cancelled and the progress bar hidden, but the empty view
        // comes back only when an adapter is already set and has no items. Returning false keeps
        // SearchView's default behavior of clearing and dismissing the field.
        searchView.setOnCloseListener(new SearchView.OnCloseListener() {

            @Override
            public boolean onClose() {
                hideKeyboard();
                if (searchTopicsTask != null && searchTopicsTask.getStatus().equals(AsyncTask.Status.RUNNING)) {
                    searchTopicsTask.cancel(true);
                    searchTopicsTask = null;
                }
                progressBar.setVisibility(View.GONE);
                if (recyclerView.getAdapter() != null && recyclerView.getAdapter().getItemCount() == 0) {
                    emptyView.setVisibility(View.VISIBLE);
                }
                return false;
            }

        });
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            @Override
            public boolean onQueryTextSubmit(String query) {
                hideKeyboard();
                // After a submit the view is iconified and the item collapsed so the results take
                // the screen; returning false still lets SearchView run its default submit action.
                if (!searchView.isIconified()) {
                    searchView.setIconified(true);
                }
                searchItem.collapseActionView();
                getSearchData(query);
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Every keystroke starts a new search, and getSearchData cancels the one before,
                // so typing quickly keeps replacing the task.
                getSearchData(newText);
                return false;
            }
        });
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The task is cancelled but not cleared; getSearchData only cancels a task whose status is
        // RUNNING, so a later query just replaces it.
        if (searchTopicsTask != null) {
            searchTopicsTask.cancel(true);
        }
    }

    private void getSearchData(final String searchText) {
        // Null or empty text does nothing, so clearing the field leaves the last results on
        // screen.
        if (!TextUtils.isEmpty(searchText)) {
            if (NetworkUtil.isNetworkAvailable(SearchTopicActivity.this)) {
                if (searchTopicsTask != null && searchTopicsTask.getStatus().equals(AsyncTask.Status.RUNNING)) {
                    searchTopicsTask.cancel(true);
                    searchTopicsTask = null;
                }
                progressBar.setVisibility(View.VISIBLE);
                searchTopicsTask = new GetPopularTopicTask(this, true, this);
                searchTopicsTask.execute(searchText);
            } else {
                // Without a network no task starts, and the current list and progress state are
                // left as they are.
                Snackbar.make(recyclerView, R.string.check_internet_connection_, Snackbar.LENGTH_LONG).show();
                AnalyticsManager.log("Network error reported");
            }
        }
    }

    @Override
    public void onSuccess(List<Topic> result) {
        // Results that arrive after the activity is destroyed are dropped so no views are touched.
        if (!CommonUtilities.isActivityDestroyed(this)) {
            progressBar.setVisibility(View.GONE);
            // An empty result hides the list but keeps its old adapter set rather than clearing
            // it.
            if (result.isEmpty()) {
                emptyView.setVisibility(View.VISIBLE);
                recyclerView.setVisibility(View.INVISIBLE);
            } else {
                emptyView.setVisibility(View.GONE);
                recyclerView.setVisibility(View.VISIBLE);
                showTopics(result);
            }
        }
    }

    @Override
    public void onError() {
        progressBar.setVisibility(View.GONE);
        emptyView.setVisibility(View.VISIBLE);
    }

    private void showTopics(final List<Topic> result) {
        // A new adapter is made for each result list. The listener stores the new state as the
        // topic type and treats state 0 as followed: state 0 gives followed true with type 0,
        // while any other value, such as 2, gives followed false with type 2. The topic is then
        // saved by its name through updateOrCreate.
        recyclerView.setAdapter(new PopularTopicsAdapter(this, result, new PopularTopicsAdapter.OnTopicStateChangeListener() {
            @Override
            public void onTopicStateChanged(Topic topic, int state) {
                topic.setTopicType(state);
                topic.setFollowed(state == 0);
                TopicDBAdapter.getInstance(SearchTopicActivity.this).updateOrCreate(topic.getTopicName(), topic.isFollowed(), topic.getTopicType());
            }
        }));
    }

    /**
     * Needs searchView, which is assigned in onCreateOptionsMenu.
     */
    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
}
