/*
 * Checks setTestDevices. It reads the test_devices entry, registers each trimmed comma-separated
 * id with AdSettings and logs progress under MOPUB. After one call in a process, later calls
 * register nothing. A reset before each test clears the static injected flag.
 */
package com.mopub.mobileads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class FacebookTestUtilTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /** Each test stands for a new process, in which no test devices were injected yet. */
    @Before
    public void newProcess() throws Exception {
        // The flag is private and static, so reflection is the only way to reset it; renaming the
        // field breaks every test here.
        Field injected = FacebookTestUtil.class.getDeclaredField("mIsTestDevicesInjected");
        injected.setAccessible(true);
        injected.setBoolean(null, false);
    }

    private static List<String> added() {
        return ShadowLog.getLogsForTag("AdSettings").stream().map(item -> item.msg).collect(Collectors.toList());
    }

    @Test
    public void registersEachCommaSeparatedId() {
        // Spaces, \n and \r\n around each id are expected to be trimmed, giving exactly id-1, id-2
        // and id-3.
        FacebookTestUtil.setTestDevices(Map.of("test_devices", "id-1 ,\n id-2\r\n, id-3"), context);

        assertEquals(List.of("addTestDevice: id-1", "addTestDevice: id-2", "addTestDevice: id-3"), added());
        // Index 1 because another MOPUB message is expected before this one.
        assertEquals("Facebook in test mode now.", ShadowLog.getLogsForTag("MOPUB").get(1).msg);
    }

    @Test
    public void emptyValueRegistersNoneAndLaterCallAddsNothing() {
        FacebookTestUtil.setTestDevices(Map.of("test_devices", ""), context);
        // The first call, though it found no device, already counts as the one injection, so id-4
        // is not added.
        FacebookTestUtil.setTestDevices(Map.of("test_devices", "id-4"), context);

        assertTrue(added().isEmpty());
        List<ShadowLog.LogItem> mopub = ShadowLog.getLogsForTag("MOPUB");
        assertEquals(1, mopub.size());
        assertEquals("No test device found.", mopub.get(0).msg);
    }
}
