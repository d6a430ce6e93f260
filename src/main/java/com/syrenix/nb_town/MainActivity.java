/*
 * Works on the preference file that GcmIntentService writes. The "tag" int extra on the launching
 * or the newer intent picks which kind's stored keys are removed, and the CheckBox writes
 * WordQuest opt-in as "1" or "0" on every toggle.
 */
package com.syrenix.nb_town;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.CompoundButton;

/**
 * The launcher screen, which the notifications open: the opened kind's stored texts and counts
 * start over, and a CheckBox turns WordQuest pushes on and off.
 */
public class MainActivity extends Activity {

    private SharedPreferences settings;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        settings = getSharedPreferences(GcmIntentService.PREFS_NAME, MODE_PRIVATE);

        CheckBox wqPush = findViewById(R.id.wq_push_active);
        // Only a stored "1" ticks the box; a missing key reads as "" and leaves WordQuest pushes
        // off.
        wqPush.setChecked(settings.getString("wq_push_active", "").equals("1"));
        wqPush.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean isChecked) {
                settings.edit().putString("wq_push_active", isChecked ? "1" : "0").commit();
            }
        });

        clearPushes(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // With setIntent, later getIntent calls return the notification's intent rather than the
        // one that first created the activity.
        setIntent(intent);
        clearPushes(intent);
    }

    // The opened kind starts over: its stored text and count are removed.
    private void clearPushes(Intent intent) {
        SharedPreferences.Editor editor = settings.edit();
        // A missing tag gives 0, and kinds such as 5 or 7 keep no state, so they match no case and
        // the commit writes nothing.
        switch (intent.getIntExtra("tag", 0)) {
            case 1:
                editor.remove("push_text").remove("push_number_gb");
                break;
            case 2:
                editor.remove("push_text_chat").remove("push_number_chat");
                break;
            case 3:
                editor.remove("push_wq_text");
                break;
            case 6:
                editor.remove("push_text_friends");
                break;
        }
        editor.commit();
    }
}
