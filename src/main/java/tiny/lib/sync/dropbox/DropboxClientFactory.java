package tiny.lib.sync.dropbox;

import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.http.HttpRequestor;
import com.dropbox.core.http.StandardHttpRequestor;
import com.dropbox.core.v2.DbxClientV2;

import java.io.IOException;

/**
 * Builds the Dropbox client for an access token; clientId names the app to the service. The setting
 * undelete.dropbox (host:port) points it at another Dropbox over plain HTTP, such as the local
 * replacement.
 */
public final class DropboxClientFactory {
    private DropboxClientFactory() {
    }

    public static DbxClientV2 create(String clientId, String accessToken) {
        DbxRequestConfig.Builder config = DbxRequestConfig.newBuilder(clientId);
        String local = System.getProperty("undelete.dropbox");
        if (local != null) config.withHttpRequestor(new LocalRequestor(local));
        return new DbxClientV2(config.build(), accessToken);
    }

    /** Sends each request over plain HTTP to host:port, in place of the service's own hosts. */
    private static final class LocalRequestor extends HttpRequestor {
        private final HttpRequestor http = new StandardHttpRequestor(StandardHttpRequestor.Config.DEFAULT_INSTANCE);
        private final String base;

        LocalRequestor(String local) {
            base = "http://" + local;
        }

        private String local(String url) {
            return url.replaceFirst("^https://[^/]+", base);
        }

        @Override
        public Response doGet(String url, Iterable<Header> headers) throws IOException {
            return http.doGet(local(url), headers);
        }

        @Override
        public Uploader startPost(String url, Iterable<Header> headers) throws IOException {
            return http.startPost(local(url), headers);
        }

        @Override
        public Uploader startPut(String url, Iterable<Header> headers) throws IOException {
            return http.startPut(local(url), headers);
        }
    }
}
