/*
 * Robolectric test of the broadcast channel between the app side and the engine. Outgoing messages
 * from the activity, its ZingView and a headless ZingModule all become recorded ZingCoordinator
 * native calls. Incoming messages enter through ZingCoordinator.broadcastMessageReceived and are
 * handed to each registered callback on the main looper. Registration, removal and module destroy
 * decide who receives later messages.
 */
package com.draririo.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.draririo.preview.PreviewActivity;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class BroadcastTest {
    @Test
    public void messagesGoBothWays() throws Exception {
        PreviewActivity activity = Stub.launch().get();
        ZingView view = activity.getZingView();
        ZingModule module = new ZingModule(RuntimeEnvironment.getApplication());
        activity.broadcastMessage("from activity");
        activity.broadcastMessage(new JSONObject("{\"a\":1}"));
        // A null JSONObject sends nothing, since the expected list has no entry for it.
        activity.broadcastMessage((JSONObject) null);
        view.broadcastMessage("from view");
        module.broadcastMessage(new JSONObject("{\"b\":2}"));
        // Byte arrays take the separate Utf8Native path, and the record shows the bytes as the
        // same accented text and emoji.
        module.broadcastMessage("h\u00e9llo \ud83d\ude00".getBytes(StandardCharsets.UTF_8));
        String b = "ZingCoordinator.broadcastMessage";
        assertEquals(List.of(b + "Native from activity", b + "Native {\"a\":1}", b + "Native from view",
                b + "Native {\"b\":2}", b + "Utf8Native h\u00e9llo \ud83d\ude00"), Stub.records(b));

        List<String> received = new ArrayList<>();
        activity.addBroadcastMessageCallback(m -> received.add("activity " + m + " " + (Looper.myLooper() == Looper.getMainLooper())));
        ZingView.BroadcastMessageCallback viewCallback = m -> received.add("view " + m);
        view.addBroadcastMessageCallback(viewCallback);
        module.addBroadcastMessageCallback(m -> received.add("module " + m));
        // The message is delivered from another thread, yet nothing arrives until the main looper
        // idles. At that point the activity callback sees that it runs on the main looper.
        Thread engine = new Thread(() -> ZingCoordinator.getInstance().broadcastMessageReceived("{\"c\":3}"));
        engine.start();
        engine.join();
        assertEquals(List.of(), received);
        shadowOf(Looper.getMainLooper()).idle();
        // The callbacks run in the order activity, view, module, the same order in which they were
        // registered.
        assertEquals(List.of("activity {\"c\":3} true", "view {\"c\":3}", "module {\"c\":3}"), received);

        received.clear();
        view.removeBroadcastMessageCallback(viewCallback);
        // Removing the view callback and destroying the module leave only the activity callback.
        module.destroy();
        ZingCoordinator.getInstance().broadcastMessageReceived("{\"d\":4}");
        // A JSON array is not an object, so it reaches no callback and is logged instead.
        ZingCoordinator.getInstance().broadcastMessageReceived("[1]");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("activity {\"d\":4} true"), received);
        assertTrue(ShadowLog.getLogsForTag("ZingEngine").stream()
                .anyMatch(l -> l.msg.equals("Broadcast message '[1]' was not a JSON object")));
    }
}
