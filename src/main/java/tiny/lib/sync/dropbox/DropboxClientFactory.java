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
        final String local = System.getProperty("undelete.dropbox");
        if (local == null) return new DbxClientV2(DbxRequestConfig.newBuilder(clientId).build(), accessToken);
        final HttpRequestor http = new StandardHttpRequestor(StandardHttpRequestor.Config.DEFAULT_INSTANCE);
        HttpRequestor plain = new HttpRequestor() {
            @Override
            public Response doGet(String url, Iterable<Header> headers) throws IOException {
                return http.doGet(url.replaceFirst("^https://[^/]+", "http://" + local), headers);
            }

            @Override
            public Uploader startPost(String url, Iterable<Header> headers) throws IOException {
                return http.startPost(url.replaceFirst("^https://[^/]+", "http://" + local), headers);
            }

            @Override
            public Uploader startPut(String url, Iterable<Header> headers) throws IOException {
                return http.startPut(url.replaceFirst("^https://[^/]+", "http://" + local), headers);
            }
        };
        return new DbxClientV2(DbxRequestConfig.newBuilder(clientId).withHttpRequestor(plain).build(), accessToken);
    }
}
