/*
 * Stand-in for an obfuscated class of the kobjects htmlview library as this app uses it (not
 * served): the short names the app calls for checking and opening links, handing on to
 * HtmlViewHelper.
 */
package org.kobjects.htmlview;

import android.content.Context;

public class b_2 {

    /** Whether the app opens this link itself. */
    public static boolean a(String link, Context context) {
        return HtmlViewHelper.checkLink(link, context, false);
    }

    /** Whether the app opens this link itself or, with external set, some installed app does. */
    public static boolean a(String link, Context context, boolean external) {
        return HtmlViewHelper.checkLink(link, context, external);
    }

    /** Opens the link if the app opens it itself; returns whether it was opened. */
    public static boolean b(String link, Context context) {
        return HtmlViewHelper.openLink(link, context, false);
    }

    /** Opens a link the app opens itself; returns whether it was opened. */
    public static boolean c(String link, Context context) {
        return HtmlViewHelper.openLink(link, context, false);
    }
}
