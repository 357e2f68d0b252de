package com.jalritec.util;

import android.text.Html;
import android.text.TextUtils;
import android.text.util.Linkify;
import android.widget.TextView;

import org.apache.commons.lang3.StringEscapeUtils;

import java.util.regex.Pattern;

/**
 * Chat text may carry links as HTML-escaped anchor tags ("&lt;a href=...&gt;"). These helpers
 * detect them, render them and strip them.
 */
public class LinkUtils {

    private static final Pattern ANCHOR = Pattern.compile("<a\\s[^>]*href\\s*=", Pattern.CASE_INSENSITIVE);

    /** True when the (possibly escaped) text holds an anchor tag. */
    public static boolean containsLink(String text) {
        if (TextUtils.isEmpty(text)) {
            return false;
        }
        return ANCHOR.matcher(StringEscapeUtils.unescapeHtml4(text)).find();
    }

    /** HTML for Html.fromHtml: escaped tags are restored and line breaks kept. Null gives "". */
    public static String toHtml(String text) {
        if (text == null) {
            return "";
        }
        return StringEscapeUtils.unescapeHtml4(text).replace("\r\n", "<br/>").replace("\n", "<br/>");
    }

    /** The text without tags, as a reader sees it (for the clipboard). */
    public static String toPlainText(String text) {
        if (text == null) {
            return "";
        }
        return Html.fromHtml(toHtml(text)).toString().trim();
    }

    /** Makes web addresses, e-mail addresses and phone numbers in the view clickable. */
    public static void addLinks(TextView textView) {
        Linkify.addLinks(textView, Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES | Linkify.PHONE_NUMBERS);
    }
}
