/*
 * Robolectric tests of ZingModule and ZingObject covering loading a module file, calling into it,
 * unloading and destroying objects. They also cover the debug server switch and use of a module
 * from a worker thread. Native handles are taken from the recorded calls through handle, and every
 * assertion reads those records.
 */
package com.draririo.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ModuleTest {
    /**
     * Takes the newest record under the prefix and returns the text after '-> ', which these tests
     * use as a native handle.
     */
    private static String handle(String prefix) {
        List<String> records = Stub.records(prefix);
        return records.get(records.size() - 1).split("-> ")[1];
    }

    @Test
    public void headlessModuleLoadsCallsAndUnloads() throws Exception {
        Stub.launch();
        Context context = RuntimeEnvironment.getApplication();
        File file = File.createTempFile("module", ".zing");
        // One byte of content is enough for this load to succeed.
        Files.write(file.toPath(), new byte[] { 1 });
        ZingModule module = new ZingModule(context);
        String h = handle("ZingModule.initNative");
        assertTrue(module.load(file.getPath()));
        String object = handle("ZingModule.getModuleObjectNative " + h);
        // call forwards the name and the arguments to ZingObject.callNative on the module object's
        // handle.
        assertEquals("hello", module.call("hello", 1, "two"));
        assertTrue(Stub.records().contains("ZingObject.callNative " + object + " hello [1, two]"));

        // A failed load gives a module object of 0, and calls on it then return null.
        assertFalse(module.load(file.getPath() + ".missing"));
        assertEquals("ZingModule.getModuleObjectNative " + h + " -> 0", Stub.records("ZingModule.getModuleObjectNative").get(1));
        assertNull(module.call("hello"));
        module.destroy();
        // destroy unloads the module by calling loadNative with a null path.
        assertTrue(Stub.records().contains("ZingModule.loadNative " + h + " null"));

        ZingObject zingObject = ZingCoordinator.getInstance().newZingObject(77);
        zingObject.destroy();
        // The second destroy sends nothing more, and a call after destroy returns null.
        zingObject.destroy();
        assertEquals(List.of("ZingObject.destroyNative 77"), Stub.records("ZingObject.destroyNative 77"));
        assertNull(zingObject.call("hello"));
    }

    @Test
    public void debugServerSwitchReachesTheEngineOncePerChange() {
        // reset clears the stub's state so that the switch is set before any coordinator exists.
        Stub.reset();
        ZingModule.setDebugServerEnabled(true);
        // Before launch, the setting is held and nothing reaches the engine. Launch then sends it
        // once.
        assertEquals(List.of(), Stub.records());
        Stub.launch();
        assertEquals(List.of("ZingCoordinator.enableDebugServerNative true"), Stub.records("ZingCoordinator.enableDebugServerNative"));
        assertTrue(ZingModule.debugServerEnabled());
        ZingModule.setDebugServerEnabled(false);
        // Setting the same value again sends no second call.
        ZingModule.setDebugServerEnabled(false);
        assertEquals(List.of("ZingCoordinator.enableDebugServerNative true", "ZingCoordinator.enableDebugServerNative false"),
                Stub.records("ZingCoordinator.enableDebugServerNative"));
        assertFalse(ZingModule.debugServerEnabled());
    }

    @Test
    public void moduleWorksFromAWorkerThreadAfterTheActivityCreatedTheCoordinator() throws Exception {
        Stub.launch();
        ExecutorService worker = Executors.newSingleThreadExecutor();
        try {
            // A module created on a worker thread after launch still works, and loading a missing
            // path returns false within 5 seconds.
            assertFalse(worker.submit(() -> new ZingModule(RuntimeEnvironment.getApplication()).load("/no/such/module"))
                    .get(5, TimeUnit.SECONDS));
        } finally {
            worker.shutdownNow();
        }
    }
}
