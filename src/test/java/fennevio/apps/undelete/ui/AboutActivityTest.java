/*
 * Starts AboutActivity under Robolectric and checks that its version text view shows the
 * about_version string formatted with "0.1".
 */
package fennevio.apps.undelete.ui;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import fennevio.apps.undelete.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {
    @Test
    public void showsTheAppsVersion() {
        // setup() takes the activity through create, start and resume, so its layout is inflated
        // before the view is read.
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        assertEquals(about.getString(R.string.about_version, "0.1"), ((TextView) about.findViewById(R.id.version)).getText().toString());
    }
}
