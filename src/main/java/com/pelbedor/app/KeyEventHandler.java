/*
 * Serves two channel roles in one class. As a BinaryReply, it reads the "handled" flag from the
 * framework's JSON answer and passes it to a KeyEventResponseHandler reached through a second
 * KeyEventHandler. As a MethodCallHandler, it hands each call and its result to
 * MainActivity.dispatchCall.
 */
package com.pelbedor.app;

import android.content.pm.PackageManager;
import android.util.Log;

import plugin.ChannelResult;

import io.flutter.embedding.android.KeyEventResponseHandler;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

import channel.BinaryMessenger;
import channel.MethodCall;
import channel.MethodChannel;

/**
 * target's type depends on the role. reply expects a KeyEventHandler wrapping a
 * KeyEventResponseHandler, and onMethodCall expects a MainActivity.
 */
public final class KeyEventHandler implements MethodChannel.MethodCallHandler, BinaryMessenger.BinaryReply {
    public final Object target;

    public KeyEventHandler(Object target) {
        this.target = target;
    }

    @Override
    public void reply(Object obj) {
        KeyEventHandler handler = (KeyEventHandler) this.target;
        // Starts false, so a null reply or a JSON error still reports the key event as unhandled.
        boolean handled = false;
        if (obj != null) {
            try {
                handled = ((JSONObject) obj).getBoolean("handled");
            } catch (JSONException e) {
                // The error is only logged, and the response handler below is still told false.
                Log.e("KeyEventChannel", "Unable to unpack JSON message: " + e);
            }
        }
        ((KeyEventResponseHandler) handler.target).onFrameworkResponse(handled);
    }

    @Override
    public void onMethodCall(MethodCall call, ChannelResult result)
            throws PackageManager.NameNotFoundException, IOException {
        MainActivity.dispatchCall((MainActivity) this.target, call, result);
    }
}
