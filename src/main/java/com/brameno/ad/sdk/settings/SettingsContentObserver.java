package com.brameno.ad.sdk.settings;

import android.content.Context;
import android.os.Handler;
import android.database.ContentObserver;

/**
 * Observes the system settings (the device volume among them); the ad overrides onChange to react.
 */
public class SettingsContentObserver extends ContentObserver {

    /**
     * Kept for subclasses to use when they react to a change.
     */
    protected final Context context;

    public SettingsContentObserver(Context context, Handler handler) {
        super(handler);
        this.context = context;
    }
}
