package com.melmedor.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.getcapacitor.Bridge;
import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;
import com.melmedor.device.MediaStoreProvider;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.Arrays;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

/** The Android host as the web layer sees it: MainActivity under Robolectric and its bridge. */
class AppHost {
    /** A call that ended in reject. */
    static final class Rejected extends Exception {
        Rejected(String message) { super(message); }
    }

    final ActivityController<MainActivity> controller;
    final MainActivity activity;

    AppHost() {
        this(null);
    }

    /** Launches MainActivity with the given intent (or a plain launch), with the device's media store. */
    AppHost(Intent launch) {
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
        activity = controller.get();
    }

    Bridge bridge() {
        return activity.getBridge();
    }

    /** Starts a call as the web layer does; the future completes with its answer. */
    CompletableFuture<JSObject> start(String plugin, String method, String json) throws Exception {
        CompletableFuture<JSObject> answer = new CompletableFuture<>();
        bridge().callPluginMethod(plugin, method, new PluginCall(new JSObject(json), new PluginCall.Answer() {
            @Override public void resolved(JSObject data) { answer.complete(data); }
            @Override public void rejected(String message) { answer.completeExceptionally(new Rejected(message)); }
        }));
        return answer;
    }

    static JSObject await(CompletableFuture<JSObject> answer) throws Exception {
        try {
            return answer.get(60, TimeUnit.SECONDS);
        } catch (ExecutionException e) {
            throw (Exception) e.getCause();
        }
    }

    JSObject call(String plugin, String method, String json) throws Exception {
        return await(start(plugin, method, json));
    }

    /** The reject message of a call that must reject. */
    String rejection(String plugin, String method, String json) throws Exception {
        try {
            JSObject r = call(plugin, method, json);
            throw new AssertionError("resolved " + r);
        } catch (Rejected e) {
            return e.getMessage();
        }
    }

    /**
     * Answers the permission dialog, if one is open, as the user would; the system hands the
     * answer back as an activity result. Returns false when no dialog is open.
     */
    boolean answerPermission(boolean allow) {
        ShadowActivity.IntentForResult dialog = shadowOf(activity).peekNextStartedActivityForResult();
        if (dialog == null || !PackageManager.ACTION_REQUEST_PERMISSIONS.equals(dialog.intent.getAction())) return false;
        shadowOf(activity).getNextStartedActivityForResult();
        String[] asked = dialog.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        if (allow) shadowOf(activity.getApplication()).grantPermissions(asked);
        int[] results = new int[asked.length];
        Arrays.fill(results, allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        shadowOf(activity).receiveResult(dialog.intent, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, asked)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
        return true;
    }

    List<JSObject> events(String plugin, String event) {
        List<JSObject> seen = new CopyOnWriteArrayList<>();
        bridge().addListener(plugin, event, seen::add);
        return seen;
    }
}
