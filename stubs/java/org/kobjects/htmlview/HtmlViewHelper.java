/*
 * Stand-in for the link helper of the kobjects htmlview library as this app uses it (not served):
 * decides which links the app opens itself and opens them. Web pages (http, https, and their
 * cached-resource forms yypapa and yypapas) open in the app's own web screen; other links go to
 * whichever installed app takes them, where the caller allows outside apps.
 */
package org.kobjects.htmlview;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

public class HtmlViewHelper {
    /** The app's web screen, which shows the http(s) page given as its "url" extra. */
    private static final String WEB_SCREEN = "com.jalritec.ychmusic.activity.WebViewActivity";

    /**
     * Whether the link is one the app opens itself (a web page), or, with external set, one that
     * some installed app takes.
     */
    public static boolean checkLink(String link, Context context, boolean external) {
        Uri uri = parse(link);
        if (uri == null) {
            return false;
        }
        if (webUrl(uri) != null) {
            return true;
        }
        return external && viewIntent(uri).resolveActivity(context.getPackageManager()) != null;
    }

    /**
     * Opens the link: a web page in the app's web screen, anything else (with external set) in the
     * app that takes it. Returns whether something was opened.
     */
    public static boolean openLink(String link, Context context, boolean external) {
        Uri uri = parse(link);
        if (uri == null) {
            return false;
        }
        String webUrl = webUrl(uri);
        Intent intent;
        if (webUrl != null) {
            intent = new Intent().setClassName(context, WEB_SCREEN).putExtra("url", webUrl);
        } else if (external) {
            intent = viewIntent(uri);
            if (intent.resolveActivity(context.getPackageManager()) == null) {
                return false;
            }
        } else {
            return false;
        }
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }

    /**
     * For a web view about to follow a link: web pages (and local files, scripts and data) are
     * left to the web view (false); any other link is opened in the app that takes it and
     * counted as handled (true), since a web view cannot show it.
     */
    public static boolean handleUrl(String url, Activity activity) {
        Uri uri = parse(url);
        if (uri == null) {
            return false;
        }
        String scheme = uri.getScheme();
        if (webUrl(uri) != null || scheme == null || "file".equalsIgnoreCase(scheme)
                || "javascript".equalsIgnoreCase(scheme) || "data".equalsIgnoreCase(scheme)
                || "about".equalsIgnoreCase(scheme) || "content".equalsIgnoreCase(scheme)) {
            return false;
        }
        openLink(url, activity, true);
        return true;
    }

    private static Uri parse(String link) {
        if (TextUtils.isEmpty(link) || TextUtils.isEmpty(link.trim())) {
            return null;
        }
        return Uri.parse(link.trim());
    }

    /** The http(s) address of a web page link, or null if the link is no web page. */
    private static String webUrl(Uri uri) {
        String scheme = uri.getScheme();
        String link = uri.toString();
        if ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) {
            return link;
        }
        // yypapa:// stands for http://, yypapas:// for https://
        if ("yypapa".equalsIgnoreCase(scheme) || "yypapas".equalsIgnoreCase(scheme)) {
            return "http" + link.substring("yypapa".length());
        }
        return null;
    }

    private static Intent viewIntent(Uri uri) {
        return new Intent(Intent.ACTION_VIEW, uri);
    }
}
