/*
 * Opens a restore screen for one kind of app data. It reads a type, a root flag, a device label
 * and package info from the launching intent's extras, or from saved state if there are no extras.
 * Types 0 to 3 select call-log, SMS, WhatsApp or Viber fragments, log an analytics event, and pass
 * the other three values on as fragment arguments. A missing bundle or an unknown type finishes
 * the activity instead. The options menu offers purchase (hidden for premium users), about, and
 * log sending.
 */
package fennevio.apps.undelete.ui;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;

import fennevio.apps.undelete.R;
import fennevio.apps.undelete.ui.base.JobActivity;
import fennevio.apps.undelete.ui.base.JobFragment;
import fennevio.apps.undelete.ui.fragments.restore.CallLogRestoreFragment;
import fennevio.apps.undelete.ui.fragments.restore.SmsRestoreFragment;
import fennevio.apps.undelete.ui.fragments.restore.ViberRestoreFragment;
import fennevio.apps.undelete.ui.fragments.restore.WhatsAppRestoreFragment;
import fennevio.apps.undelete.util.AppSettings;
import fennevio.apps.undelete.util.IntentKeys;

import tiny.lib.support.IntentKt;
import tiny.lib.log.Log2;
import tiny.lib.misc.events.EventBus;

public final class AppDataRestoreActivity extends JobActivity {

    /**
     * Returned by `isBannersEnabled`; it starts as true.
     */
    private boolean enabled = true;

    @Override
    protected boolean isBannersEnabled() {
        return enabled;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The cast fails at runtime unless this activity implements `EventBus.Listener`.
        EventBus.register((EventBus.Listener) this, "ADS_RE_ENABLE_EVENT");

        Intent oI = getIntent();

        Bundle bundle = oI != null ? oI.getExtras() : null;
        // Saved state is used only when the intent carries no extras.
        if (bundle == null) bundle = savedInstanceState;

        if (bundle == null) {
            finish();
            return;
        }

        JobFragment fragment = null;

        // `getInt` returns 0 when the key is missing, so a bundle without a type opens the
        // call-log fragment.
        int type = bundle.getInt(IntentKeys.Extras.getTypeKey());
        boolean isRoot = bundle.getBoolean(IntentKeys.Extras.getRootKey());
        String deviceLabel = bundle.getString(IntentKeys.Extras.getDeviceLabelKey());
        PackageInfo packageInfo = bundle.getParcelable(IntentKeys.Extras.getPackageInfoKey());

        String applicationName = null;

        // The type values map to 0 = Calls, 1 = SMS, 2 = WhatsApp and 3 = Viber. Any other value
        // leaves `fragment` null, and the activity finishes below.
        switch (type) {
            case 0:
                fragment = new CallLogRestoreFragment();
                applicationName = "Calls";
                break;

            case 1:
                fragment = new SmsRestoreFragment();
                applicationName = "SMS";
                break;

            case 2:
                fragment = new WhatsAppRestoreFragment();
                applicationName = "WhatsApp";
                break;

            case 3:
                fragment = new ViberRestoreFragment();
                applicationName = "Viber";
                break;
        }

        if (fragment != null) {
            try {
                // Analytics failures are swallowed so the restore screen still opens.
                Answers.getInstance().logCustom(new CustomEvent("App data scan").putCustomAttribute("Application", applicationName));
            } catch (Throwable t) {
            }

            // The type is not passed on, because the fragment's class already encodes it.
            Bundle fragmentArguments = new Bundle();
            fragmentArguments.putParcelable(IntentKeys.Extras.getPackageInfoKey(), packageInfo);
            fragmentArguments.putBoolean(IntentKeys.Extras.getRootKey(), isRoot);
            fragmentArguments.putString(IntentKeys.Extras.getDeviceLabelKey(), deviceLabel);
            fragment.setArguments(fragmentArguments);

            attachFragment(fragment);
        } else
            finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.restore_activity, menu);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (menu != null) {
            MenuItem purchaseItem = menu.findItem(R.id.menu_item_purchase);
            // The menu may lack the purchase item, and it is shown only to non-premium users.
            if (purchaseItem != null)
                purchaseItem.setVisible(!AppSettings.instance.isPremium());
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Boxing to `Integer` lets a null item fall through to the superclass without a
        // `NullPointerException`.
        Integer itemId = item != null ? item.getItemId() : null;

        if (itemId != null && itemId == R.id.menu_item_purchase) {
            AppSettings.instance.purchase(R.string.managedItemFull);
        } else if (itemId != null && itemId == R.id.menu_item_about) {
            Intent intent = IntentKt.createIntentDefault(AboutActivity.class, null, 1, null);
            startActivity(intent);
        } else if (itemId != null && itemId == R.id.menu_item_send_logs) {
            Log2.sendLog((Context) this, "BETA_DEBUG_REPORT");
        } else
            return super.onOptionsItemSelected(item);

        return true;
    }

}
