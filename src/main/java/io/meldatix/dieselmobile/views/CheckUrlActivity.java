/*
 * Decides where a link goes. A link to a topic (showtopic=<id>) or a forum (showforum=<id>) on the
 * forum's own site, whose host is the one of BuildConfig.shareTopicBase, opens TopicActivity or
 * ForumActivity; any other link is handed to the browser. checkUrl does this for a caller; started
 * with a VIEW intent, the activity does the same for the intent's link and finishes.
 */
package io.meldatix.dieselmobile.views;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import io.meldatix.dieselmobile.BuildConfig;

public class CheckUrlActivity extends Activity {

    public static void checkUrl(Activity activity, Uri uri) {
        // A link without a scheme, such as "forum.example/index.php?showtopic=1", is read as http.
        if (uri.getScheme() == null) {
            uri = Uri.parse("http://" + uri.toString());
        }
        Intent intent = getAppIntent(activity, uri);
        if (intent == null) {
            intent = new Intent(Intent.ACTION_VIEW, uri);
        }
        activity.startActivity(intent);
    }

    /**
     * Returns the screen of this app that shows the link, or null when the link is not a topic or
     * forum of the forum's site.
     */
    static Intent getAppIntent(Context context, Uri uri) {
        String siteHost = Uri.parse(BuildConfig.shareTopicBase).getHost();
        String host = uri.getHost();
        if (host == null || !uri.isHierarchical()
                || !(host.equalsIgnoreCase(siteHost) || host.toLowerCase().endsWith("." + siteHost))) {
            return null;
        }
        int topicId = parseId(uri.getQueryParameter("showtopic"));
        if (topicId > 0) {
            return TopicActivity.newTopicInstance(context, 0, topicId, "", 0);
        }
        int forumId = parseId(uri.getQueryParameter("showforum"));
        if (forumId > 0) {
            return ForumActivity.newInstance(context, forumId, "");
        }
        return null;
    }

    static int parseId(String value) {
        try {
            return value != null ? Integer.parseInt(value.trim()) : 0;
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getIntent() != null && getIntent().getData() != null) {
            checkUrl(this, getIntent().getData());
        }
        finish();
    }
}
