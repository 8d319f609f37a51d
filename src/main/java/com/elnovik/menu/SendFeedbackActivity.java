/*
 * Collects a feedback message and hands it to a mail app. onCreate binds the send button to
 * sendFeedback, which rejects a blank message and builds an ACTION_SENDTO intent whose body ends
 * with the app version and device details, then starts it for result. When the mail app returns
 * under Constants.SEND_FEEDBACK_INTENT, onActivityResult thanks the user and closes the screen.
 */
package com.elnovik.menu;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.elnovik.ActionBarFragmentActivity;
import com.elnovik.R;
import com.elnovik.extras.ElnoVikApplication;
import com.elnovik.grow.AnalyticsManager;
import com.elnovik.utilities.Constants;

/**
 * Feedback screen: the user writes a message, which is handed to a mail app addressed to
 * Constants.MAIL_TO with the app and device versions appended.
 */
public class SendFeedbackActivity extends ActionBarFragmentActivity {

    private EditText feedbackText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_send_feedback);
        setUpActionBarFeedback();

        feedbackText = (EditText) findViewById(R.id.feedback_text);
        findViewById(R.id.feedback_send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendFeedback();
            }
        });
    }

    private void sendFeedback() {
        // Trimming first means a message of only spaces or line breaks counts as empty and is
        // refused.
        String message = feedbackText.getText().toString().trim();
        if (TextUtils.isEmpty(message)) {
            feedbackText.setError(getString(R.string.feedback_empty));
            return;
        }

        // Stays empty if the package lookup fails, so the body then shows the app name with no
        // version after it.
        String versionName = "";
        try {
            versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // ACTION_SENDTO with the MAIL_TO uri limits the choice to apps that handle that uri, not
        // every share target.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(Constants.MAIL_TO));
        intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.feedback_subject, ElnoVikApplication.getAppName()));
        // The body is the message, a blank line, then "name version", "Android release (sdk)" and
        // "manufacturer model", each on its own line.
        intent.putExtra(Intent.EXTRA_TEXT, message + "\n\n" + ElnoVikApplication.getAppName() + " " + versionName
                + "\nAndroid " + Build.VERSION.RELEASE + " (" + Build.VERSION.SDK_INT + ")\n" + Build.MANUFACTURER + " " + Build.MODEL);
        try {
            // Started for result so onActivityResult runs when the user leaves the mail app; the
            // analytics event is logged only if the start did not throw.
            startActivityForResult(intent, Constants.SEND_FEEDBACK_INTENT);
            AnalyticsManager.log("Feedback sent");
        } catch (ActivityNotFoundException e) {
            // No app handles the intent, so the screen stays open with the message kept.
            Toast.makeText(this, R.string.feedback_no_mail_app, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == Constants.SEND_FEEDBACK_INTENT) {
            // Mail apps give no reliable result code; the message went to the mail app.
            Toast.makeText(this, R.string.feedback_thanks, Toast.LENGTH_LONG).show();
            finish();
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }
}
