package fennevio.apps.undelete.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.support.v4.view.ActionProvider;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.ShareActionProvider;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import kotlin.jvm.internal.PropertyReference1Impl;
import kotlin.jvm.internal.Reflection;
import kotlin.properties.ReadOnlyProperty;
import kotlin.reflect.KProperty;

import fennevio.apps.undelete.R;
import fennevio.apps.undelete.util.IntentKeys;

import java.io.File;
import java.net.URLConnection;

import tiny.lib.ad.AdCallback;
import tiny.lib.ad.AdInjector;
import tiny.lib.misc.annotations.ContentView;
import tiny.lib.misc.app.ViewBinder;

@ContentView(layout = "R.layout.activity_html_preview")
public final class HtmlPreviewActivity extends fennevio.apps.undelete.ui.base.RewardAdActivity {
    /**
     * Path of the file being shown; onCreateOptionsMenu builds the share intent from it.
     */
    private String filePath = "";
    private final ReadOnlyProperty webViewDelegate = ViewBinder.bindView(this, null, 1, null);

    static final KProperty[] properties = {(KProperty) Reflection.property1(new PropertyReference1Impl(Reflection.getOrCreateKotlinClass(HtmlPreviewActivity.class), "webView", "getWebView()Landroid/webkit/WebView;"))};

    /**
     * Lets the anonymous AdCallback reach the activity's interstitial injector.
     */
    public static final AdInjector getHelper(HtmlPreviewActivity htmlPreviewActivity) {
        return htmlPreviewActivity.getInterstitialsAdInjector();
    }

    @Override
    protected void onCreate(Bundle bundle) {
        String str;
        super.onCreate(bundle);
        getInterstitialsAdInjector().loadInterstitial(this, new AdCallback() {
            @Override
            public void onAdDismissed() {
            }

            @Override
            public void onAdFailed() {
            }

            @Override
            public void onAdLoaded() {
                // Shows the interstitial as soon as it has loaded; dismissal and failure need no
                // action.
                HtmlPreviewActivity.getHelper(HtmlPreviewActivity.this).showInterstitial(HtmlPreviewActivity.this, null);
            }
        });
        // A saved-state value under the file path key is used first; otherwise the intent extra is
        // used.
        if (bundle == null || (str = bundle.getString(IntentKeys.Extras.getFilePath())) == null) {
            Intent intent = getIntent();
            str = intent != null ? intent.getStringExtra(IntentKeys.Extras.getFilePath()) : null;
        }
        if (str == null) {
            finish();
            return;
        }
        this.filePath = str;
        getWebView().setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView webView, String url) {
                super.onPageFinished(webView, url);
                ActionBar supportActionBar = HtmlPreviewActivity.this.getSupportActionBar();
                if (supportActionBar != null) {
                    // The subtitle is set after the page finishes loading, so it shows the
                    // document's own title.
                    supportActionBar.setSubtitle(HtmlPreviewActivity.this.getWebView().getTitle());
                }
            }
        });
        getWebView().loadUrl(Uri.fromFile(new File(str)).toString());
        // Rebuilds the menu so the share intent is made from the path stored above.
        invalidateOptionsMenu();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.html_preview_activity, menu);
        if (menu != null) {
            MenuItem item = menu.findItem(R.id.menu_item_share_data);
            if (item != null) {
                File file = new File(this.filePath);
                // Other apps read the report through the FileProvider, not as a file:// URI.
                Uri fromFile = FileProvider.getUriForFile(this, "fennevio.apps.undelete.restored.files.provider", file);
                ActionProvider actionProvider = MenuItemCompat.getActionProvider(item);
                Intent intent = new Intent(Intent.ACTION_SEND);
                // Only a ShareActionProvider receives the intent; with any other provider the item
                // has no share intent.
                if (actionProvider instanceof ShareActionProvider) {
                    ((ShareActionProvider) actionProvider).setShareHistoryFileName("export_share_history.xml");
                    // The MIME type is guessed from the file name. An unknown extension such as
                    // "report.xyz" gives null, and the type falls back to text/html.
                    String guessContentTypeFromName = URLConnection.guessContentTypeFromName(file.getName());
                    if (guessContentTypeFromName == null) {
                        guessContentTypeFromName = "text/html";
                    }
                    ((ShareActionProvider) actionProvider).setShareIntent(intent.setType(guessContentTypeFromName).putExtra(Intent.EXTRA_STREAM, fromFile).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
                }
            }
        }
        return super.onCreateOptionsMenu(menu);
    }

    public final WebView getWebView() {
        return (WebView) this.webViewDelegate.getValue(this, properties[0]);
    }
}
