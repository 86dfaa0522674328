/*
 * Starts UndeleteService under Robolectric once with each of its pause and resume intents. It
 * checks that both actions reach event-bus listeners in the order they were sent.
 */
package fennevio.apps.undelete.util;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import tiny.lib.misc.events.EventBus;

@RunWith(RobolectricTestRunner.class)
public class UndeleteServiceTest {
    /** The scan notification's actions start the service, which hands them to the scan on the event bus. */
    @Test
    public void pauseAndResumeReachTheEventBus() {
        final List<String> heard = new ArrayList<>();
        EventBus.Listener listener = (event, data) -> heard.add(event);
        EventBus.register(listener, false, UndeleteService.ACTION_PAUSE, UndeleteService.ACTION_RESUME);
        for (String action : new String[]{UndeleteService.ACTION_PAUSE, UndeleteService.ACTION_RESUME}) {
            // Each action gets its own service, created and then started with no flags and start
            // id 1.
            Robolectric.buildService(UndeleteService.class, new Intent(action)).create().startCommand(0, 1);
        }
        // Idles the paused main looper so any delivery posted there arrives before the check.
        shadowOf(Looper.getMainLooper()).idle();
        // List equality checks the order as well as the count: pause first, then resume, each
        // heard once.
        assertEquals(java.util.Arrays.asList(UndeleteService.ACTION_PAUSE, UndeleteService.ACTION_RESUME), heard);
    }
}
