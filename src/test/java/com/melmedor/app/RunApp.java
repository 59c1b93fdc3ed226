package com.melmedor.app;

import com.getcapacitor.JSObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.CompletableFuture;

/**
 * The start: launches MainActivity under Robolectric (the Android host), makes one plugin call as
 * the web layer would, and prints its answer and the events sent meanwhile. A permission request
 * on the way is answered "allow", as the user would in the dialog.
 *   mvn test -Dtest=RunApp -Dcall=Music.getState -Ddata='{}'
 */
@RunWith(RobolectricTestRunner.class)
public class RunApp {

    @Test
    public void run() throws Exception {
        String[] call = System.getProperty("call", "Music.getState").split("\\.");
        String data = System.getProperty("data", "{}");
        AppHost host = new AppHost();
        List<JSObject> progress = host.events(call[0], "dlProgress");
        List<JSObject> playback = host.events(call[0], "playbackState");

        CompletableFuture<JSObject> answer = host.start(call[0], call[1], data);
        host.answerPermission(true);
        String result;
        try {
            result = "resolved " + AppHost.await(answer);
        } catch (AppHost.Rejected e) {
            result = "rejected \"" + e.getMessage() + "\"";
        }
        for (JSObject e : progress) System.out.println("event dlProgress " + e);
        for (JSObject e : playback) System.out.println("event playbackState " + e);
        System.out.println(call[0] + "." + call[1] + " " + data + " -> " + result);
    }
}
