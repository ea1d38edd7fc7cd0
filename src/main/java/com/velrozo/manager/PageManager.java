package com.velrozo.manager;

import android.content.Context;
import android.content.Intent;

import com.velrozo.ui.activities.WebPageActivity;

public class PageManager {

    // opens url in the app's web page, titled title; flags are added to the intent as they are
    public static void openWebPage(Context context, String title, String url, int flags) {
        Intent intent = new Intent(context, WebPageActivity.class);
        intent.putExtra(WebPageActivity.EXTRA_TITLE, title);
        intent.putExtra(WebPageActivity.EXTRA_URL, url);
        intent.addFlags(flags);
        // A non-activity context needs FLAG_ACTIVITY_NEW_TASK in flags; pass 0 from an activity.
        context.startActivity(intent);
    }
}
