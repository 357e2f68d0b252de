/*
 * Stand-in for the kobjects HtmlView (an HTML renderer, not served): a plain text view that shows
 * HTML through Android's Html.fromHtml, with links opened through HtmlViewHelper.
 */
package org.kobjects.htmlview;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HtmlView extends TextView {
    private static final String TAG = "HtmlView";

    public HtmlView(Context context) {
        super(context);
    }

    public HtmlView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HtmlView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /** Loads the page at url in the background and shows it. */
    public void loadUrl(final String url) {
        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                final String html = fetch(url);
                if (html != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            loadHtml(html);
                        }
                    });
                }
            }
        }, TAG).start();
    }

    /** Shows the given HTML text. */
    public void loadHtml(String html) {
        SpannableStringBuilder text = new SpannableStringBuilder(
                Html.fromHtml(html == null ? "" : html, Html.FROM_HTML_MODE_LEGACY));
        URLSpan[] links = text.getSpans(0, text.length(), URLSpan.class);
        for (URLSpan link : links) {
            final String target = link.getURL();
            int start = text.getSpanStart(link);
            int end = text.getSpanEnd(link);
            text.removeSpan(link);
            text.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    HtmlViewHelper.openLink(target, widget.getContext(), true);
                }
            }, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        // Only text with links takes touches, so a row holding plain text stays clickable.
        setMovementMethod(links.length > 0 ? LinkMovementMethod.getInstance() : null);
        setText(text);
    }

    private static String fetch(String url) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(20000);
            connection.setReadTimeout(20000);
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            in.close();
            String charset = "UTF-8";
            String type = connection.getContentType();
            if (type != null && type.toLowerCase().contains("charset=")) {
                charset = type.substring(type.toLowerCase().indexOf("charset=") + 8).trim();
            }
            return out.toString(charset);
        } catch (Exception e) {
            Log.w(TAG, "could not load " + url, e);
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
