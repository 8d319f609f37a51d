package com.elnovik;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

/**
 * Shows the badge that was won, upgraded, got dusty or was cleaned again (opened from the badge
 * snackbar's "show me"). Extras: badgeTitle (the snackbar's title), badgeType (String), badgeLevel
 * (int).
 */
public class WonBadgeActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_won_badge);

        String badgeType = getIntent().getStringExtra("badgeType");
        int badgeLevel = getIntent().getIntExtra("badgeLevel", 1);

        TextView title = (TextView) findViewById(R.id.won_badge_title);
        TextView name = (TextView) findViewById(R.id.won_badge_name);
        TextView level = (TextView) findViewById(R.id.won_badge_level);

        title.setText(getIntent().getStringExtra("badgeTitle"));
        name.setText(badgeType != null ? badgeType : "");
        level.setText(getString(R.string.won_badge_level, badgeLevel));

        findViewById(R.id.won_badge_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
