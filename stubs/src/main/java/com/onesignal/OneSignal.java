// Stand-in for the OneSignal push-notification SDK, which no registry serves whole and whose push
// server can't be had here: the members MainActivity calls, logging what they are told.
package com.onesignal;

import android.content.Context;
import android.util.Log;

public class OneSignal {
    static final String TAG = "OneSignal";

    public enum OSInFocusDisplayOption { None, InAppAlert, Notification }

    public static Builder startInit(Context context) {
        return new Builder();
    }

    public static void setExternalUserId(String externalId) {
        Log.i(TAG, "external user id " + externalId);
    }

    public static class Builder {
        public Builder inFocusDisplaying(OSInFocusDisplayOption displayOption) {
            Log.i(TAG, "in focus displaying " + displayOption);
            return this;
        }

        public Builder unsubscribeWhenNotificationsAreDisabled(boolean set) {
            Log.i(TAG, "unsubscribe when notifications are disabled " + set);
            return this;
        }

        public void init() {
            Log.i(TAG, "init");
        }
    }
}
