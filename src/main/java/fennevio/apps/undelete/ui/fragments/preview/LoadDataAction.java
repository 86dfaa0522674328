package fennevio.apps.undelete.ui.fragments.preview;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

import tiny.lib.support.LogUtils;
import tiny.lib.log.Log2;

/**
 * Carries one spine resource's text, guessed MIME type and encoding to the page fragment whose
 * WebView shows it.
 */
final class LoadDataAction extends Lambda implements Function1 {
    final String mimeType;
    final String encoding;
    final String html;

    @Override
    public Object invoke(Object receiver) {
        invoke((EpubPreviewFragment.EpubPageFragment) receiver);
        return Unit.INSTANCE;
    }

    public final void invoke(EpubPreviewFragment.EpubPageFragment receiver) {
        if (Log2.DEBUG) {
            LogUtils.logInfo(receiver, "Loading mime " + mimeType + ", encoding " + encoding, null);
        }
        // The page is always loaded as text/html, using the resource's own encoding, and as it is:
        // loadData would read '#' and '%' in it as URL escapes.
        EpubPreviewFragment.EpubPageFragment.access$getPageView$p(receiver).loadDataWithBaseURL(null, html, "text/html", encoding, null);
    }

    LoadDataAction(String mimeType, String encoding, String html) {
        super(1);
        this.mimeType = mimeType;
        this.encoding = encoding;
        this.html = html;
    }
}
