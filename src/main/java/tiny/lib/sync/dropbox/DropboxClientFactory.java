package tiny.lib.sync.dropbox;

import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.v2.DbxClientV2;

/** Builds the Dropbox client for an access token; clientId names the app to the service. */
public final class DropboxClientFactory {
    private DropboxClientFactory() {
    }

    public static DbxClientV2 create(String clientId, String accessToken) {
        return new DbxClientV2(DbxRequestConfig.newBuilder(clientId).build(), accessToken);
    }
}
