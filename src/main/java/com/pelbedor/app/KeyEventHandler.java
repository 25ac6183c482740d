package com.pelbedor.app;

import android.content.pm.PackageManager;
import android.util.Log;

import plugin.ChannelResult;

import io.flutter.embedding.android.d0_2;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

import channel.MethodCall;
import t0.n_2;

/**
 * keyEvent's type depends on the role. q expects a KeyEventHandler wrapping a d0_2, and p expects
 * a MainActivity.
 */
public final class KeyEventHandler implements n_2, t0.b_2 {
    public final Object keyEvent;

    public KeyEventHandler(Object keyEvent) {
        this.keyEvent = keyEvent;
    }

    @Override
    public void q(Object obj) {
        KeyEventHandler handler = (KeyEventHandler) this.keyEvent;
        boolean handled = false;
        // A null reply or malformed JSON counts as not handled, and the callback is still always
        // answered.
        if (obj != null) {
            try {
                handled = ((JSONObject) obj).getBoolean("handled");
            } catch (JSONException e) {
                Log.e("KeyEventChannel", "Unable to unpack JSON message: " + e);
            }
        }
        ((d0_2) handler.keyEvent).a(handled);
    }

    @Override
    public void p(MethodCall call, ChannelResult result)
            throws PackageManager.NameNotFoundException, IOException {
        MainActivity.dispatchCall((MainActivity) this.keyEvent, call, result);
    }
}
