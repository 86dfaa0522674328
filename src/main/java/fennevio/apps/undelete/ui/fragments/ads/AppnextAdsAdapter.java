/*
 * Shows native Appnext ads as extra rows of a paged recycler list, unless the app is the full
 * version. Giving it a handler through setHandler starts loadAds, which registers a listener and
 * requests 20 ads. On success the shuffled ads are stored and the adapter's header count, offset
 * and page size are set through the handler. On error they are reset to zero. Binding and clicks
 * pick an ad by position modulo the ad count and report impressions and clicks to the API. The API
 * object is created lazily, and onDestroy finishes it only if it was created.
 */
package fennevio.apps.undelete.ui.fragments.ads;

import android.content.Context;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.appnext.appnextsdk.API.AppnextAPI;
import com.appnext.appnextsdk.API.AppnextAd;
import com.appnext.appnextsdk.API.AppnextAdRequest;
import com.squareup.picasso.Picasso;

import fennevio.apps.undelete.R;
import fennevio.apps.undelete.ui.base.PagedRecyclerAdapter;
import fennevio.apps.undelete.ui.base.SelectableViewHolder;
import fennevio.apps.undelete.ui.fragments.base.NativeAdsController;
import fennevio.apps.undelete.util.AppSettings;

import java.util.ArrayList;
import java.util.List;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.PropertyReference1Impl;
import kotlin.jvm.internal.Reflection;
import kotlin.reflect.KProperty;

import tiny.lib.support.LogUtils;
import tiny.lib.support.ViewKt;

public final class AppnextAdsAdapter implements AdsCallbacks, NativeAdsController {
    // Properties backing the lazily initialized fields below.
    static final KProperty[] $$delegatedProperties = {
            Reflection.property1(new PropertyReference1Impl(Reflection.getOrCreateKotlinClass(AppnextAdsAdapter.class),
                    "picasso", "getPicasso()Lcom/squareup/picasso/Picasso;")),
            Reflection.property1(new PropertyReference1Impl(Reflection.getOrCreateKotlinClass(AppnextAdsAdapter.class),
                    "appNextApi", "getAppNextApi()Lcom/appnext/appnextsdk/API/AppnextAPI;")),
            Reflection.property1(new PropertyReference1Impl(Reflection.getOrCreateKotlinClass(AppnextAdsAdapter.class),
                    "random", "getRandom()Ljava/util/Random;"))};

    /**
     * Its activity is the context the Appnext API is built with, so the API must first be
     * requested while the fragment is attached.
     */
    private final Fragment fragment;
    /**
     * Paged list whose header count, offset and page size this class changes to make room for ad
     * rows.
     */
    private final PagedRecyclerAdapter<?, ?> adapter;

    /**
     * Set to true only inside the API's lazy initializer, so onDestroy can skip finishing an API
     * that was never built instead of creating one just to finish it.
     */
    private boolean shouldFinish;
    private final Lazy picasso = LazyKt.lazy(PicassoProvider.INSTANCE);
    private final Lazy appNextApi = LazyKt.lazy(new ApiInitializer());
    private final Lazy random = LazyKt.lazy(RandomProvider.INSTANCE);

    /**
     * Starts empty and is replaced whole when ads arrive; binding and clicks check for empty
     * first, because they index it modulo its size.
     */
    private List<? extends AppnextAd> ads = CollectionsKt.emptyList();

    public final Fragment getFragment() {
        return fragment;
    }

    public final PagedRecyclerAdapter<?, ?> getAdapter() {
        return adapter;
    }

    public AppnextAdsAdapter(Fragment fragment, PagedRecyclerAdapter<?, ?> adapter) {
        super();
        this.fragment = fragment;
        this.adapter = adapter;
    }

    /**
     * Static setter that lets the inner initializer set the private flag.
     */
    public static final void setShouldFinish(AppnextAdsAdapter adsAdapter, boolean shouldFinish) {
        adsAdapter.shouldFinish = shouldFinish;
    }

    // Creates the Appnext API on first use and marks it for finishing.
    final class ApiInitializer extends Lambda implements Function0 {
        @Override
        public Object invoke() {
            return createApi();
        }

        /**
         * Sets the flag before constructing the API, so the flag is already true once the lazy
         * value exists.
         */
        public final AppnextAPI createApi() {
            AppnextAdsAdapter.setShouldFinish(AppnextAdsAdapter.this, true);
            return new AppnextAPI((Context) AppnextAdsAdapter.this.getFragment().getActivity(), "YOUR_APPNEXT_PLACEMENT_ID");
        }

        ApiInitializer() {
            super(0);
        }
    }

    public final void setAds(List<? extends AppnextAd> lst) {
        ads = lst;
    }

    public final List<AppnextAd> getAds() {
        return (List<AppnextAd>) ads;
    }

    /**
     * Kept for getHandler; the same handler is given to loadAds for posting loaded ads.
     */
    private Handler handler;

    @Override
    public Handler getHandler() {
        return handler;
    }

    /** Ads load once the list has a handler to deliver them on. */
    @Override
    public void setHandler(Handler handler) {
        this.handler = handler;
        loadAds(handler);
    }

    /**
     * The list's header rows reuse the same binding as the ad rows.
     */
    @Override
    public void bindHeader(SelectableViewHolder holder, int position) {
        bindViewHolder(holder, position);
    }

    @Override
    public SelectableViewHolder getTestViewHolder(View view) {
        return createHolder(view);
    }

    @Override
    public void destroy() {
        onDestroy();
    }

    @Override
    public SelectableViewHolder createViewHolder(View view) {
        return createHolder(view);
    }

    /**
     * In the full version only the header count and offset are zeroed and the API is never
     * created. Otherwise the listener is registered before the request, so results are delivered
     * to it. Any exception here is logged, and the list is left as it was.
     */
    @Override
    public void loadAds(final Handler uiHandler) {
        try {
            if (AppSettings.instance.isFullVersion()) {
                adapter.setHeaderCount(0);
                adapter.setOffset(0);
            }
            else {
                getAppNextApi().setAdListener(new AppnextAPI.AppnextAdListener() {
                    @Override
                    public void onAdsLoaded(final ArrayList<AppnextAd> list) {
                        // A null list is ignored; a non-null one is applied through uiHandler, so
                        // the adapter changes happen on the handler's thread.
                        if (list != null) uiHandler.post(new Runnable() {
                            @Override
                            public final void run() {
                                // Shuffling gives a new ad order on each load.
                                setAds(CollectionsKt.shuffled(list));
                                // Sets a header count of 100000, an offset of 18 and a page size
                                // of 20, then refreshes the list so the ad rows appear.
                                getAdapter().setHeaderCount(0x186a0);
                                getAdapter().setOffset(0x12);
                                getAdapter().setPageSize(0x14);
                                getAdapter().notifyDataSetChanged();
                            }
                        });
                    }

                    @Override
                    public void onError(String message) {
                        // Failure zeroes the header count and offset and refreshes the list, so no
                        // ad rows remain. Unlike success, this is not posted through the handler.
                        LogUtils.logInfo(this, message, null);
                        adapter.setHeaderCount(0);
                        adapter.setOffset(0);
                        adapter.notifyDataSetChanged();
                    }
                });
                // Asks for 20 ads, the same number as the page size set on success.
                getAppNextApi().loadAds(new AppnextAdRequest().setCount(0x14));
            }
        } catch (Exception e) {
            LogUtils.logWarning(this, "Error", (Throwable) e);
        }
    }

    @Override
    public void onDestroy() {
        try {
            // Only an API instance that was actually created needs finishing.
            if (shouldFinish) getAppNextApi().finish();
        } catch (Exception e) {
            LogUtils.logWarning(this, "Error", (Throwable) e);
        }
    }

    public AppnextAdsAdapter.AdViewHolder createHolder(View view) {
        return new AppnextAdsAdapter.AdViewHolder(view);
    }

    @Override
    public void bindViewHolder(SelectableViewHolder holder, int i) {
        try {
            // Holders of any other type are skipped.
            AppnextAdsAdapter.AdViewHolder adHolder = (AppnextAdsAdapter.AdViewHolder) (!(holder instanceof AppnextAdsAdapter.AdViewHolder)?null:holder);
            if(adHolder != null && !ads.isEmpty()) {
                // Positions wrap around the ad list: with 20 ads, position 45 shows ad 45 % 20 =
                // 5.
                AppnextAd ad = ads.get(i % ads.size());
                // An impression is reported on every bind, so a row that is rebound reports again.
                getAppNextApi().adImpression(ad);
                // The holder itself handles the click and reports it in onClick.
                adHolder.itemView.setOnClickListener((View.OnClickListener) adHolder);
                getPicasso3().load(ad.getImageURL()).into(adHolder.getImageView());
                adHolder.getNameView().setText(ad.getAdTitle());
                adHolder.getDescriptionView().setText(ad.getAdDescription());
            }
        } catch (Exception e) {
            LogUtils.logWarning(this, "Error", (Throwable) e);
        }
    }

    private final Picasso getPicasso3() {
        Lazy lazy = this.picasso;
        KProperty property = $$delegatedProperties[0];
        return (Picasso) lazy.getValue();
    }

    public final AppnextAPI getAppNextApi() {
        Lazy lazy = this.appNextApi;
        KProperty property = $$delegatedProperties[1];
        return (AppnextAPI) lazy.getValue();
    }

    public final class AdViewHolder extends SelectableViewHolder implements View.OnClickListener {
        private final ImageView imageView;
        private final TextView nameView;
        private final TextView descriptionView;

        public final ImageView getImageView() {
            return imageView;
        }

        public final TextView getNameView() {
            return nameView;
        }

        public final TextView getDescriptionView() {
            return descriptionView;
        }

        public AdViewHolder(View view) {
            super(view, true);
            imageView = (ImageView) ViewKt.findView(view, R.id.image);
            nameView = (TextView) ViewKt.findView(view, R.id.name);
            // The view with id advanced shows the ad description.
            descriptionView = (TextView) ViewKt.findView(view, R.id.advanced);
        }

        @Override
        public void onClick(View view) {
            try {
                if (!ads.isEmpty()) {
                    // Maps the adapter position through headerIndex before wrapping: if
                    // headerIndex gives 45 with 20 ads, ad 5 is reported as clicked.
                    getAppNextApi().adClicked(ads.get(adapter.headerIndex(getAdapterPosition()) % ads.size()));
                }
            } catch (Exception e) {
                LogUtils.logWarning(this, "Error", (Throwable) e);
            }
        }
    }

}
