package com.ixbetra;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

/**
 * Opened by a tapped push notification: opens the message's link, or else starts the screen whose
 * intent action is action_intent, with the extra put_extra_name = put_extra_value; then finishes.
 */
public class Rabet extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent received = getIntent();
        String open_link = received.getStringExtra("open_link");
        String action_intent = received.getStringExtra("action_intent");
        // A non-empty link wins over action_intent. With neither, the activity only finishes.
        if (!TextUtils.isEmpty(open_link)) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(open_link)));
        } else if (!TextUtils.isEmpty(action_intent)) {
            // setPackage keeps the action within this app's own screens.
            Intent intent = new Intent(action_intent).setPackage(getPackageName());
            String name = received.getStringExtra("put_extra_name");
            if (!TextUtils.isEmpty(name)) {
                intent.putExtra(name, received.getStringExtra("put_extra_value"));
            }
            startActivity(intent);
        }
        // Reached on every path, so this activity never stays open.
        finish();
    }
}
