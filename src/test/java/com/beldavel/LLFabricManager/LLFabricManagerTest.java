/*
 * Builds an LLActivity, starts Fabric in debuggable mode and checks that the first "Fabric" log
 * line names both kits and the debuggable flag.
 */
package com.beldavel.LLFabricManager;

import static org.junit.Assert.assertEquals;

import com.beldavel.LLActivity.LLActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class LLFabricManagerTest {

    @Test
    public void startsFabricWithBothKits() {
        Robolectric.buildActivity(LLActivity.class).setup();

        LLFabricManager.LLFabricManagerInit(true);

        // Only the first message under the tag is compared.
        assertEquals("Fabric started with kits [Crashlytics, Answers], debuggable: true",
                ShadowLog.getLogsForTag("Fabric").get(0).msg);
    }
}
