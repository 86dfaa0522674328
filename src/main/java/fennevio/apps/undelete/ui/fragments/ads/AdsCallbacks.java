/*
 * Contract for an ad source that loads ads through a UI handler, creates and binds ad view
 * holders, and releases its resources when destroyed.
 */
package fennevio.apps.undelete.ui.fragments.ads;

import android.os.Handler;
import android.view.View;

import fennevio.apps.undelete.ui.base.SelectableViewHolder;

public interface AdsCallbacks {
    void loadAds(Handler uiHandler);

    void bindViewHolder(SelectableViewHolder holder, int position);

    SelectableViewHolder createViewHolder(View view);

    void onDestroy();
}
