/*
 * Shows the title of the screen a deep link chose and tells the application whether the chat
 * screen is visible. When it is launched from a push, onCreate parses the push's JSON and passes
 * its "url" to Utility.deepLink, which calls back into showScreen. chatShowing keeps the last
 * showScreen choice, so onResume can restore the application's flag after onPause has cleared it.
 */
package com.quarotor.branded.activity;

import android.os.Bundle;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Lifecycle;

import com.quarotor.branded.BrandedApplication;
import com.quarotor.branded.R;
import com.quarotor.branded.helper.Utility;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class Description:  The main screen: the screen a deep link opened, above the listen-now bar
 */
public class MainActivity extends FragmentActivity {

    private TextView screenTitleTextView;
    /**
     * Whether the last showScreen call opened the chat screen, kept across pause and resume.
     */
    private boolean chatShowing;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        screenTitleTextView = findViewById(R.id.screenTitleTextView);

        // opened from a push notification: go to the push's url
        String pushData = getIntent().getStringExtra("com.parse.Data");
        // A launch from the launcher icon has no such extra and skips the deep link.
        if (pushData != null) {
            try {
                // optString gives "" when the key is missing, and deepLink ignores links it does
                // not know; the empty title lets deepLink choose the screen's own title.
                Utility.deepLink(new JSONObject(pushData).optString("url"), "", this, null);
            }
            catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        BrandedApplication.getContext().setOnChatScreen(chatShowing);
    }

    @Override
    protected void onPause() {
        super.onPause();
        BrandedApplication.getContext().setOnChatScreen(false);
    }

    public void showScreen(String title, boolean chat) {
        screenTitleTextView.setText(title);
        chatShowing = chat;
        // During onCreate the activity is not yet resumed, so the flag stays false here and
        // onResume sets it from chatShowing.
        BrandedApplication.getContext().setOnChatScreen(chat && getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED));
    }
}
