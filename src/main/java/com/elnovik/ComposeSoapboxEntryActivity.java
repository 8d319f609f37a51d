/*
 * Lets the user write a titled text post or a poll with answer options and a duration, or edit an
 * existing text post, then submits it through SoapboxManager. onCreate chooses one of three
 * starts: edit mode when an item ID extra is present, otherwise restoring the JSON draft kept
 * under "sp_draft", otherwise an empty form. The post button calls the manager, and the registered
 * listener stores the returned entry and calls finish. finish either returns that entry to the
 * caller or saves the unfinished text back into the draft. isPollMode decides which views, checks
 * and request apply, and the rows in optionsContainer are the source of the poll options.
 */
package com.elnovik;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.elnovik.data.DataManager;
import com.elnovik.fragments.PollDurationPickerDialog;
import com.elnovik.model.SoapboxEntry;
import com.elnovik.social.SoapboxManager;
import com.elnovik.tasks.GetSoapboxPostTask;
import com.elnovik.tasks.TaskListener;
import com.elnovik.utilities.CommonUtilities;
import com.elnovik.utilities.DateTimeUtil;
import com.elnovik.utilities.LogUtils;
import com.elnovik.utilities.SharedPreference;
import com.elnovik.utilities.UIUtils;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

/**
 * Implements the duration picker callback, so PollDurationPickerDialog can report a chosen length
 * back through onPollLengthSet.
 */
public class ComposeSoapboxEntryActivity extends AppCompatActivity implements PollDurationPickerDialog.OnPollLengthValueSet {
    private static final String TAG = ComposeSoapboxEntryActivity.class.getCanonicalName();
    /**
     * With this at Integer.MAX_VALUE, the row limit in addPollOption and the hide check in the
     * add-option handler only apply once the child count reaches that value.
     */
    private static final int MAX_POLL_OPTIONS = Integer.MAX_VALUE;

    private Toolbar toolbar;
    private EditText editTitle;
    private EditText editBody;
    private Button buttonPost;
    private ImageView pollIcon;
    private ViewGroup pollContainer;
    private ImageView iconAddOption;

    /**
     * Selects poll or text-post behaviour in updateUi, validation, submission and draft saving;
     * the poll icon click flips it.
     */
    private boolean isPollMode;
    private SoapboxManager mgr;
    /**
     * Poll duration in milliseconds, defaulting to three days (259,200,000 ms); kept across
     * recreation via onSaveInstanceState.
     */
    private long pollLengthValue;
    private TextView pollLength;
    private TextView pollLengthTitle;
    private ViewGroup pollLengthContainer;
    private ViewGroup optionsContainer;
    private TextWatcher textWatcher;
    /**
     * Non-null only after the manager reports a create or edit; setActivityResult uses it to
     * choose between returning a result and saving a draft.
     */
    private SoapboxEntry createdEntry;
    private GetSoapboxPostTask getSoapboxPostTask;
    /**
     * The entry loaded from DataManager in edit mode; may be null if DataManager has no such
     * entry, in which case the form starts empty.
     */
    private SoapboxEntry editedEntry;
    private boolean isEditMode;
    private boolean isDraft;
    /**
     * Read from the launching intent and passed to every DataManager and SoapboxManager call, so
     * all stored and created entries are keyed by it.
     */
    private String mailbox;

    /**
     * Registered only between onStart and onStop, so results that arrive while the activity is
     * stopped are not delivered here.
     */
    private SoapboxManager.SoapboxListener listener = new SoapboxManager.SoapboxListener() {
        @Override
        public void onSoapboxEntryCreated(SoapboxEntry entry) {
            // Setting createdEntry before finish makes setActivityResult return RESULT_OK instead
            // of writing a draft.
            createdEntry = entry;
            finish();
        }

        // Errors only show a Snackbar; the activity stays open with the input intact so the user
        // can retry.
        @Override
        public void onError(int error, Object... args) {
            // 103: post rejected for bad words
            if (error == SoapboxManager.ERROR_BAD_WORDS) {
                Snackbar.make(buttonPost, getString(R.string.error_soapbox_bad_words), Snackbar.LENGTH_LONG).show();
            } else {
                Snackbar.make(buttonPost, R.string.unknown_error, Snackbar.LENGTH_LONG).show();
            }
        }

        @Override
        public void onPostEdited(SoapboxEntry entry) {
            createdEntry = entry;
            finish();
        }
    };

    /**
     * Initialisation order matters: pollLengthValue is set before initViews so the duration label
     * shows it, and initViews must run before initEdit or initDraft fill the views.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_soapbox_entry);
        pollLengthValue = TimeUnit.DAYS.toMillis(3);
        if (savedInstanceState != null) {
            // A saved duration from a recreated instance overrides the three-day default.
            pollLengthValue = savedInstanceState.getLong("duration", TimeUnit.DAYS.toMillis(3));
        }
        mgr = SoapboxManager.getInstance(this);
        // hasDraft is checked once here; a draft is only restored when the activity is not in edit
        // mode.
        isDraft = hasDraft();
        Bundle extras = getIntent().getExtras();
        // getExtras is dereferenced directly, so the activity expects to be started with an extras
        // bundle.
        mailbox = extras.getString("mailbox", "");
        initViews();
        // If we have an itemID extra, it's an edit
        long itemID = getIntent().getLongExtra("itemID", -1);
        int type = getIntent().getIntExtra("bundle_sp_entry_type", -1);
        // An item ID of -1, the default when the extra is absent, means a new entry.
        if (itemID != -1) {
            initEdit(itemID, type);
        } else if (isDraft) {
            initDraft();
        }
        // Pads the option rows up to two; a poll draft has already added its own.
        for (int i = optionsContainer.getChildCount(); i < 2; i++) {
            addPollOption(false);
        }
    }


    /**
     * Restores the form from the Gson-parsed draft; any RuntimeException during parsing or filling
     * clears the stored draft so the same bad JSON is not read again next time.
     */
    private void initDraft() {
        try {
            String draftJSON = SharedPreference.readString("sp_draft", "");
            SoapboxEntry e = new Gson().fromJson(draftJSON, SoapboxEntry.class);
            if (e.isPoll()) {
                isPollMode = true;
                editTitle.setText(e.title);
                // For drafts, expirationDate holds the poll duration in milliseconds as written by
                // saveAsDraft, not a point in time, so it is formatted as a duration.
                pollLength.setText(DateTimeUtil.formatDuration(e.expirationDate));
                if (e.options != null) {
                    for (String option : e.options) {
                        addPollOption(option, false);
                    }
                }
                pollLengthValue = e.expirationDate;
                // Pads the restored rows to two; for example a draft with one option adds one
                // empty row, and three options add none.
                int optionsCount = optionsContainer.getChildCount();
                for (int i = 0; i < (2 - optionsCount); i++) {
                    addPollOption(false);
                }
            } else {
                isPollMode = false;
                editTitle.setText(e.title);
                editBody.setText(e.body);
            }
            updateUi();
            // The subtitle tells the user the form came from a saved draft; clearing via the menu
            // resets it.
            getSupportActionBar().setSubtitle(R.string.saved_draft);
            updatePostButtonEnableState();
        } catch (RuntimeException re) {
            re.printStackTrace();
            LogUtils.LOGI(TAG, "Could not parse draft from SharedPreference");
            SharedPreference.writeString("sp_draft", "");
        }
    }

    /**
     * Edit mode only applies to text posts: the poll toggle is hidden, so isPollMode stays false
     * and the post button calls editPost.
     */
    private void initEdit(long itemID, int type) {
        getSupportActionBar().setTitle(R.string.edit_post);
        // We are editing and not creating
        isEditMode = true;
        editedEntry = DataManager.getInstance().getSoapboxEntry(mailbox, itemID, type);
        if (editedEntry != null) {
            editTitle.setText(editedEntry.title);
            // A cached entry may lack its body, so the body is fetched over the network instead of
            // being shown empty.
            if (TextUtils.isEmpty(editedEntry.body)) {
                // Try to fetch post
                fetchPost(editedEntry);
            } else {
                editBody.setText(editedEntry.body);
            }
        }

        // Hide poll button
        pollIcon.setVisibility(View.GONE);
    }


    /**
     * Binds the views and wires the click handlers; textWatcher is created here before any option
     * row is added, because addPollOption attaches it to each row.
     */
    private void initViews() {
        // Set up toolbar
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_back);
            getSupportActionBar().setTitle(R.string.compose);
        }
        editTitle = findViewById(R.id.edit_title);
        editBody = findViewById(R.id.edit_body);
        buttonPost = findViewById(R.id.button_post);

        pollIcon = findViewById(R.id.icon_poll);
        pollLengthContainer = findViewById(R.id.container_poll_duration);
        pollLengthTitle = findViewById(R.id.text_poll_length_title);
        UIUtils.tintDrawables(pollLengthTitle, ContextCompat.getColor(this, R.color.comment_actions_default));
        pollLength = findViewById(R.id.text_poll_length);
        pollLength.setText(DateTimeUtil.formatDuration(pollLengthValue));
        // Opens the duration picker; the chosen value returns through onPollLengthSet.
        pollLengthContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PollDurationPickerDialog dialog = new PollDurationPickerDialog();
                dialog.show(getSupportFragmentManager(), PollDurationPickerDialog.TAG);
            }
        });

        pollContainer = findViewById(R.id.container_poll);
        optionsContainer = findViewById(R.id.options_container);
        // Toggling only changes visibility and tint; text already typed in either mode is kept.
        pollIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isPollMode) {
                    isPollMode = false;
                } else {
                    isPollMode = true;
                }
                updateUi();
            }
        });
        // Every edit to title, body or an option re-evaluates whether the post button is enabled.
        textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                updatePostButtonEnableState();
            }
        };
        iconAddOption = findViewById(R.id.icon_add_option);
        iconAddOption.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addPollOption(true);
                // The icon is hidden once the row count reaches MAX_POLL_OPTIONS.
                if (optionsContainer.getChildCount() == MAX_POLL_OPTIONS) {
                    iconAddOption.setVisibility(View.INVISIBLE);
                }
            }
        });


        editBody.addTextChangedListener(textWatcher);
        editTitle.addTextChangedListener(textWatcher);

        buttonPost.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Validation runs again on click because isInputValid also checks the poll length,
                // which the enable-state check does not.
                if (isInputValid()) {
                    Snackbar.make(buttonPost, R.string.please_wait, Snackbar.LENGTH_LONG).show();
                    // Poll mode always creates a new poll; the edited entry is only used on the
                    // text-post branch.
                    if (isPollMode) {
                        ArrayList<String> options = getOptionsStrings();
                        String title = editTitle.getText().toString();
                        mgr.createPoll(title, options, pollLengthValue, mailbox);
                    } else {
                        String title = editTitle.getText().toString();
                        String body = editBody.getText().toString();
                        if (isEditMode) {
                            mgr.editPost(editedEntry, title, body);
                        } else {
                            mgr.createPost(title, body, mailbox);
                        }
                    }
                }
            }
        });
    }

    /**
     * Enables the post button when the title is non-empty and either the body is non-empty or at
     * least two options have text.
     */
    public void updatePostButtonEnableState() {
        boolean validTitle;
        boolean validContent;
        if (isPollMode) {
            validTitle = !TextUtils.isEmpty(editTitle.getText().toString());
            // Empty rows are not counted: three rows with one left blank give two options and
            // still count as valid.
            validContent = (getOptionsStrings().size() >= 2);
        } else {
            validTitle = !TextUtils.isEmpty(editTitle.getText().toString());
            validContent = !TextUtils.isEmpty(editBody.getText().toString());
        }
        buttonPost.setEnabled(validContent && validTitle);
    }

    /**
     * Collects the text of each row's option field in row order, skipping rows without that field
     * and blank texts, so the list can be shorter than the row count.
     */
    @NonNull
    public ArrayList<String> getOptionsStrings() {
        ArrayList<String> options = new ArrayList<>();
        for (int i = 0; i < optionsContainer.getChildCount(); i++) {
            EditText option = optionsContainer.getChildAt(i).findViewById(R.id.edit_option);
            if (option != null) {
                String o = option.getText().toString();
                if (!TextUtils.isEmpty(o)) {
                    options.add(o);
                }
            }
        }
        return options;
    }

    /**
     * Poll mode hides the body and shows the poll section with a blue icon; text mode does the
     * reverse with the disabled tint.
     */
    private void updateUi() {
        if (isPollMode) {
            UIUtils.tintImageView(pollIcon, ContextCompat.getColor(this, R.color.blue));
            editBody.setVisibility(View.GONE);
            pollContainer.setVisibility(View.VISIBLE);
        } else {
            UIUtils.tintImageView(pollIcon, ContextCompat.getColor(this, R.color.widget_disabled));
            pollContainer.setVisibility(View.GONE);
            editBody.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Same title and content rules as updatePostButtonEnableState, with a poll also rejected when
     * SoapboxManager.isValidPollLength refuses pollLengthValue.
     */
    private boolean isInputValid() {
        boolean ok = true;
        if (!isPollMode) {
            if (TextUtils.isEmpty(editBody.getText().toString()) || TextUtils.isEmpty(editTitle.getText().toString())) {
                ok = false;
            }
        } else {
            if (TextUtils.isEmpty(editTitle.getText().toString())
                    || (getOptionsStrings().size() < 2
                    || !SoapboxManager.isValidPollLength(pollLengthValue))) {
                ok = false;
            }
        }
        return ok;
    }

    /**
     * Called by PollDurationPickerDialog; the value is stored and shown but only checked for
     * validity when posting.
     */
    @Override
    public void onPollLengthSet(long length) {
        pollLengthValue = length;
        pollLength.setText(DateTimeUtil.formatDuration(pollLengthValue));
    }

    /**
     * Every close through finish records a result or a draft and hides the keyboard first.
     */
    @Override
    public void finish() {
        setActivityResult();
        hideKeyboard();
        super.finish();
    }

    /**
     * On success the entry is cached in DataManager, its ID and type are added to the launching
     * intent as the result, and the draft is cleared; otherwise the current input is kept as a
     * draft.
     */
    public void setActivityResult() {
        if (createdEntry != null) {
            DataManager.getInstance().storeSoapboxEntry(mailbox, createdEntry);
            getIntent().putExtra("itemID", createdEntry.getId());
            getIntent().putExtra("bundle_sp_entry_type", createdEntry.getType());
            setResult(RESULT_OK, getIntent());
            SharedPreference.writeString("sp_draft", "");
        } else {
            saveAsDraft();
        }
    }

    /**
     * Up navigation also records a result or draft before leaving.
     */
    @Override
    public boolean onSupportNavigateUp() {
        setActivityResult();
        hideKeyboard();
        return super.onSupportNavigateUp();
    }

    /**
     * Uses the body field's window token; since every field is in the same window, this closes the
     * keyboard whichever field has focus.
     */
    private void hideKeyboard() {
        editBody.clearFocus();
        InputMethodManager imm = (InputMethodManager) getSystemService(
                Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(editBody.getWindowToken(), 0);
    }

    /**
     * Only the duration is saved here; the activity relies on the views themselves to restore
     * their text.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putLong("duration", pollLengthValue);

    }

    @Override
    public void onBackPressed() {
        hideKeyboard();
        super.onBackPressed();
    }

    /**
     * Only text posts are fetched; a running fetch is cancelled first so a single task can write
     * to the body.
     */
    private void fetchPost(final SoapboxEntry entry) {
        if (entry.isPost()) {
            if (getSoapboxPostTask != null && getSoapboxPostTask.getStatus() == AsyncTask.Status.RUNNING) {
                getSoapboxPostTask.cancel(true);
            }
            if (TextUtils.isEmpty(entry.body)) {
                // The hint shows a loading text while the body is still empty, and an error text
                // if the fetch fails.
                editBody.setHint(getString(R.string.loading));
            }
            getSoapboxPostTask = new GetSoapboxPostTask(new TaskListener<SoapboxEntry>() {
                @Override
                public void onSuccess(SoapboxEntry result) {
                    // The callback can arrive after the activity is gone, so views are only
                    // touched while it is alive.
                    if (!CommonUtilities.isActivityDestroyed(ComposeSoapboxEntryActivity.this)) {
                        DataManager.getInstance().storeSoapboxEntry(mailbox, result);
                        editBody.setText(entry.body);
                    }
                }

                @Override
                public void onError() {
                    editBody.setHint(getString(R.string.unknown_error));
                }
            }, this);
            // Runs on the thread pool executor so it does not wait behind other AsyncTasks on the
            // default serial executor.
            getSoapboxPostTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, entry);
        }
    }


    /**
     * Click handler for a row's clear icon; the icon's parent is the option row, which is removed.
     */
    public void onClearClicked(View v) {
        ViewGroup container = (ViewGroup) v.getParent();
        optionsContainer.removeView(container);
        // Renumbers the remaining hints and updates clear icons: with three rows left all clear
        // icons show; with two, for example after removing one of three, both clear icons are
        // hidden so at least two rows remain.
        for (int i = 0; i < optionsContainer.getChildCount(); i++) {
            int childCount = optionsContainer.getChildCount();
            EditText editOption = optionsContainer.getChildAt(i).findViewById(R.id.edit_option);
            editOption.setHint(getString(R.string.option, i + 1));
            ImageView clearOption = optionsContainer.getChildAt(i).findViewById(R.id.icon_clear_option);
            if (childCount > 2) {
                clearOption.setVisibility(View.VISIBLE);
            } else if (i < 2) {
                clearOption.setVisibility(View.INVISIBLE);
            } else {
                clearOption.setVisibility(View.VISIBLE);
            }
        }
        // A row was just removed, so the count is below the limit and adding is allowed again.
        iconAddOption.setVisibility(View.VISIBLE);
        // isInputValid is used here, so a poll with an invalid duration also disables the button,
        // unlike after typing.
        buttonPost.setEnabled(isInputValid());
    }

    private void addPollOption(boolean focus) {
        addPollOption(null, focus);
    }

    /**
     * Inflates a row without attaching it, then adds it, so the hint number comes from the new
     * child count: the third row is numbered 3.
     */
    private void addPollOption(String text, boolean focus) {
        if (optionsContainer.getChildCount() != MAX_POLL_OPTIONS) {
            LayoutInflater inflater = LayoutInflater.from(this);
            ViewGroup option = (ViewGroup) inflater.inflate(R.layout.create_poll_option_layout, optionsContainer, false);
            EditText editOption = option.findViewById(R.id.edit_option);
            if (!TextUtils.isEmpty(text)) {
                editOption.setText(text);
            }
            // Each row shares the activity's textWatcher so option edits refresh the post button.
            editOption.addTextChangedListener(textWatcher);
            optionsContainer.addView(option);
            int count = optionsContainer.getChildCount();
            editOption.setHint(getString(R.string.option, count));
            if (focus) {
                editOption.requestFocusFromTouch();
            }
            // The clear icon is shown once there are more than two rows; the loop below also shows
            // it on the first two, which onClearClicked hides again when the count drops to two.
            if (count > 2) {
                // Show clear button for this option
                ImageView clearOption = option.findViewById(R.id.icon_clear_option);
                clearOption.setVisibility(View.VISIBLE);
            }
            if (optionsContainer.getChildCount() > 2) {
                // Show clear buttons for all options
                for (int i = 0; i < optionsContainer.getChildCount(); i++) {
                    ViewGroup child = (ViewGroup) optionsContainer.getChildAt(i);
                    ImageView clearOption = child.findViewById(R.id.icon_clear_option);
                    clearOption.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Listener registration is paired with removal in onStop, so the manager holds no reference to
     * a stopped activity.
     */
    @Override
    protected void onStart() {
        super.onStart();
        mgr.addListener(listener);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The body fetch is cancelled on stop; a body that did not arrive stays showing its hint.
        mgr.removeListener(listener);
        if (getSoapboxPostTask != null) {
            getSoapboxPostTask.cancel(true);
        }
    }

    /**
     * Saves the current input as JSON under "sp_draft" in the shape SoapboxEntry fields take, or
     * clears the draft when both title and content are empty.
     */
    private void saveAsDraft() {
        JsonObject obj = new JsonObject();
        if (isPollMode) {
            // A poll draft is discarded only when both the title and every option are empty; a
            // title alone or one option is still kept.
            if (TextUtils.isEmpty(editTitle.getText().toString()) && getOptionsStrings().isEmpty()) {
                SharedPreference.writeString("sp_draft", "");
                return;
            }
            // It's a poll
            JsonArray optionsArray = new JsonArray();
            ArrayList<String> optionStrings = getOptionsStrings();
            for (String option : optionStrings) {
                optionsArray.add(option);
            }
            obj.addProperty("pollID", 1);
            obj.addProperty("title", editTitle.getText().toString());
            obj.add("options", optionsArray);
            // Stores the duration in the expirationDate field, which initDraft reads back as a
            // duration.
            obj.addProperty("expirationDate", pollLengthValue);
        } else {
            // Regular post
            if (TextUtils.isEmpty(editTitle.getText().toString()) && TextUtils.isEmpty(editBody.getText().toString())) {
                SharedPreference.writeString("sp_draft", "");
                return;
            }
            obj.addProperty("postID", 1);
            obj.addProperty("type", 1);
            obj.addProperty("title", editTitle.getText().toString());
            obj.addProperty("body", editBody.getText().toString());
        }
        // The caller receives RESULT_CANCELED with savedDraft set, so it can tell a saved draft
        // apart from a plain cancel.
        getIntent().putExtra("savedDraft", true);
        setResult(RESULT_CANCELED, getIntent());
        SharedPreference.writeString("sp_draft", obj.toString());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.compose_soapbox, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * The clear item wipes the stored draft and the form, leaving two empty option rows;
     * isPollMode and the poll duration are left unchanged.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        if (item.getItemId() == R.id.menu_clear) {
            // Discard draft
            SharedPreference.writeString("sp_draft", "");
            getSupportActionBar().setSubtitle("");
            editBody.setText("");
            editTitle.setText("");
            optionsContainer.removeAllViews();
            addPollOption(false);
            addPollOption(false);
            handled = true;
        } else {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    /**
     * An empty stored string means no draft, because every discard writes "" rather than removing
     * the key.
     */
    public boolean hasDraft() {
        return !TextUtils.isEmpty(SharedPreference.readString("sp_draft", ""));
    }
}
