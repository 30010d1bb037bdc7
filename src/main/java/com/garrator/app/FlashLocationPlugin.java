/*
 * Streams device location to the web app as "position" and "error" events from the platform
 * LocationManager, after getting the permission through Capacitor's "location" alias. start sets
 * the watching flag and then calls begin, either directly or from the permission callback. begin
 * registers one listener with each enabled provider and first emits a recent cached fix. Pause and
 * destroy remove updates, while resume calls begin again only if watching is still set and
 * permission is granted. ask and start resolve with the state as "granted", "denied" or "prompt".
 */
package com.garrator.app;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import androidx.annotation.NonNull;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

// Capacitor plugin "FlashLocation": ask / start / stop with position + error
// events, built on Android's own LocationManager.
@CapacitorPlugin(
    name = "FlashLocation",
    permissions = {
        @Permission(
            alias = "location",
            strings = {
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION
            }
        )
    }
)
public class FlashLocationPlugin extends Plugin {

    // Set by begin and null until then, which is why stop and the lifecycle hooks check it.
    private LocationManager lm;
    // True from start until stop and unchanged by pause, so resume knows whether to restart
    // updates.
    private boolean watching = false;

    // A single listener instance lets one removeUpdates call remove its registrations with both
    // providers.
    private final LocationListener listener = new LocationListener() {
        @Override
        public void onLocationChanged(@NonNull Location loc) {
            send(loc);
        }
        // These overrides are empty; only new fixes produce events.
        @Override public void onStatusChanged(String provider, int status, Bundle extras) {}
        @Override public void onProviderEnabled(@NonNull String provider) {}
        @Override public void onProviderDisabled(@NonNull String provider) {}
    };

    // Any state other than granted or denied is reported as "prompt".
    private String state() {
        PermissionState perm = getPermissionState("location");
        if (perm == PermissionState.GRANTED) return "granted";
        if (perm == PermissionState.DENIED) return "denied";
        return "prompt";
    }

    @PluginMethod
    public void ask(PluginCall call) {
        if (getPermissionState("location") == PermissionState.GRANTED) {
            answer(call);
            return;
        }
        // "asked" names the callback method by string, so renaming that method breaks this call.
        requestPermissionForAlias("location", call, "asked");
    }

    @PermissionCallback
    private void asked(PluginCall call) {
        answer(call);
    }

    private void answer(PluginCall call) {
        JSObject out = new JSObject();
        out.put("state", state());
        call.resolve(out);
    }

    @PluginMethod
    public void start(PluginCall call) {
        // Set before the permission request so begin, run from the callback, does not return
        // early.
        watching = true;
        if (getPermissionState("location") != PermissionState.GRANTED) {
            requestPermissionForAlias("location", call, "startAsked");
            return;
        }
        begin();
        answer(call);
    }

    @PermissionCallback
    private void startAsked(PluginCall call) {
        if (getPermissionState("location") == PermissionState.GRANTED) {
            begin();
        } else {
            // A refusal is sent as an error event, and the call still resolves with the permission
            // state.
            error("denied");
        }
        answer(call);
    }

    @PluginMethod
    public void stop(PluginCall call) {
        watching = false;
        // Clearing watching also keeps a later resume from restarting updates.
        if (lm != null) lm.removeUpdates(listener);
        call.resolve();
    }

    // No-op unless a watch is active.
    private void begin() {
        if (!watching) return;
        lm = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);
        if (lm == null) {
            error("unavailable");
            return;
        }

        boolean started = false;
        Location best = null;
        // GPS is tried first, then network; either one, or both, may be registered.
        for (String provider : new String[] {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            try {
                if (!lm.isProviderEnabled(provider)) continue;
                // Updates every 2 s / 5 m.
                lm.requestLocationUpdates(provider, 2000, 5, listener, Looper.getMainLooper());
                started = true;
                // Seed with a recent (< 1 min) last-known fix, most accurate first.
                Location last = lm.getLastKnownLocation(provider);
                // Example: a GPS fix 30 s old with 12 m accuracy and a network fix 10 s old with
                // 40 m accuracy are both recent, so the GPS fix is sent because its accuracy value
                // is lower.
                if (last != null
                    && (System.currentTimeMillis() - last.getTime()) < 60000
                    && (best == null || last.getAccuracy() < best.getAccuracy())) {
                    best = last;
                }
            } catch (SecurityException | IllegalArgumentException ignore) {
                // Provider unusable — try the next one.
            }
        }
        if (best != null) send(best);
        // The "unavailable" error is sent only when no provider could be registered.
        if (!started) error("unavailable");
    }

    private void send(Location loc) {
        JSObject out = new JSObject();
        out.put("lat", loc.getLatitude());
        out.put("lng", loc.getLongitude());
        out.put("accuracy", loc.getAccuracy());
        // Event names are "position" and "error".
        notifyListeners("position", out);
    }

    private void error(String code) {
        JSObject out = new JSObject();
        out.put("code", code);
        notifyListeners("error", out);
    }

    // Stop updates while paused; resuming restarts them if still watching.
    @Override
    protected void handleOnPause() {
        // Updates stop while paused, but watching stays set.
        if (lm != null) lm.removeUpdates(listener);
    }

    @Override
    protected void handleOnResume() {
        if (!watching) return;
        // Without a permission grant, resume restarts nothing and sends no error.
        if (getPermissionState("location") == PermissionState.GRANTED) begin();
    }

    @Override
    protected void handleOnDestroy() {
        // Frees the listener registration when the activity is destroyed.
        if (lm != null) lm.removeUpdates(listener);
    }
}
