/*
 * Stand-in for android.support.v7.app.NotificationCompat, which support 28.0.0 (served) no longer
 * holds: the same notification helper, handing on to android.support.v4.app.NotificationCompat.
 */
package android.support.v7.app;

import android.content.Context;

public class NotificationCompat extends android.support.v4.app.NotificationCompat {

    /** Builds a notification; all setters are those of the v4 builder. */
    public static class Builder extends android.support.v4.app.NotificationCompat.Builder {

        @SuppressWarnings("deprecation")
        public Builder(Context context) {
            super(context);
        }
    }
}
