package com.brameno.ad.sdk.remote;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;

import com.brameno.ad.sdk.util.RLog;

/**
 * Gives the device's last known location to the ad request, when the app holds a location
 * permission; 0.0 stands for no fix.
 */
public final class RhythmLocationManager {

    private final Context context;
    /**
     * Cached fix. Null means it has not been fetched yet or was dropped by stopLocationUpdates.
     */
    private Location location;

    public RhythmLocationManager(Context context) {
        this.context = context;
    }

    /**
     * Returns the newest last-known fix among the enabled providers and caches it. While no fix is
     * found, every call asks the device again.
     */
    private Location getLocation() {
        if (location == null) {
            try {
                boolean fine = context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
                boolean coarse = context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
                LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
                // Either permission is enough. Without one of them, or without a LocationManager,
                // the result stays null.
                if ((fine || coarse) && manager != null) {
                    for (String provider : manager.getProviders(true)) {
                        Location last = manager.getLastKnownLocation(provider);
                        if (last != null && (location == null || last.getTime() > location.getTime())) {
                            location = last;
                        }
                    }
                }
            } catch (SecurityException e) {
                // A SecurityException ends the scan, but a fix already taken from an earlier
                // provider stays cached.
                RLog.e(e, "RhythmLocationManager");
            }
        }
        return location;
    }

    public double getLatitude() {
        Location current = getLocation();
        return current != null ? current.getLatitude() : 0.0;
    }

    public double getLongitude() {
        Location current = getLocation();
        return current != null ? current.getLongitude() : 0.0;
    }

    /** Drops the fix, so the next ad asks the device again. */
    public void stopLocationUpdates() {
        location = null;
    }
}
