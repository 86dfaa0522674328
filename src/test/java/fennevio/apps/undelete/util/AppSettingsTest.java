/*
 * Checks under Robolectric that calling purchase() alone does not unlock the full version. Only a
 * purchase recorded in the shared BillingProcessor does, and the change is then announced as the
 * purchase-state action on the event bus.
 */
package fennevio.apps.undelete.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import fennevio.apps.undelete.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import tiny.lib.billing.v3.BillingProcessor;
import tiny.lib.misc.events.EventBus;

@RunWith(RobolectricTestRunner.class)
public class AppSettingsTest {
    @Test
    public void fullVersionComesOnlyFromAPurchaseAndIsAnnouncedOnTheBus() {
        AppSettings settings = AppSettings.instance;
        final List<String> events = new ArrayList<>();
        // The listener is registered before anything changes and records only event names, so the
        // last name in the list comes from the purchase made below.
        EventBus.register((event, data) -> events.add(event), false, settings.getPurchaseStateChangedAction());

        assertFalse(settings.isFullVersion());
        settings.purchase(R.string.managedItemFull);
        assertFalse(settings.isFullVersion());

        BillingProcessor.get().markPurchasedForTest(RuntimeEnvironment.getApplication().getString(R.string.managedItemFull));
        assertTrue(settings.isFullVersion());
        assertEquals(settings.getPurchaseStateChangedAction(), events.get(events.size() - 1));
        // BillingProcessor.get() is shared across tests in the process, so the recorded purchase
        // is cleared for the tests that follow.
        BillingProcessor.get().clearPurchasesForTest();
    }
}
