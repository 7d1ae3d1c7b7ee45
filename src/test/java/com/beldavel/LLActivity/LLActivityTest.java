/*
 * Adds a listener to a live LLActivity and checks that it hears each lifecycle call after it was
 * added, plus one activity result with its request code, result code and extras, all in order.
 */
package com.beldavel.LLActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.beldavel.LLActivity.util.LLInterfaces;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LLActivityTest {

    @Test
    public void handlersHearLifecycleAndActivityResults() {
        // setup() has already run resume before the listener is added, which is why the expected
        // list starts with "pause" and not "resume".
        ActivityController<LLActivity> controller = Robolectric.buildActivity(LLActivity.class).setup();
        assertSame(controller.get(), LLActivity.getSelfInstance());

        final List<String> heard = new ArrayList<>();
        LLActivity.selfInstance.AddHandler(new LLInterfaces.ILLActivityListener() {
            public void onResume() { heard.add("resume"); }
            public void onPause() { heard.add("pause"); }
            public void onStop() { heard.add("stop"); }
            public void onDestroy() { heard.add("destroy"); }
            public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
                heard.add("result " + requestCode + " " + resultCode + " " + data.getStringExtra("k"));
                return false;
            }
        });

        controller.pause().resume();
        Intent request = new Intent(Intent.ACTION_VIEW);
        controller.get().startActivityForResult(request, 7);
        // The request code 7 and RESULT_OK, which is -1, pass through unchanged, giving "result 7
        // -1 v".
        shadowOf(controller.get()).receiveResult(request, Activity.RESULT_OK, new Intent().putExtra("k", "v"));
        // Start is not part of the listener interface, so only pause, stop and destroy are
        // recorded here.
        controller.pause().stop().destroy();

        assertEquals("[pause, resume, result 7 -1 v, pause, stop, destroy]", heard.toString());
    }
}
