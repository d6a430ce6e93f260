/*
 * Stand-in for play-services-gcm's GoogleCloudMessaging, which no registry here serves: only the
 * members that GcmIntentService calls.
 */
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;

public class GoogleCloudMessaging {

    /** The type of a plain message. */
    public static final String MESSAGE_TYPE_MESSAGE = "gcm";

    /**
     * This stub gives a new object on each call, while the library reuses one instance.
     */
    public static GoogleCloudMessaging getInstance(Context context) {
        return new GoogleCloudMessaging();
    }

    /** The intent's "message_type" extra; a push without one is a plain message. */
    public String getMessageType(Intent intent) {
        String type = intent.getStringExtra("message_type");
        return type == null ? MESSAGE_TYPE_MESSAGE : type;
    }
}
