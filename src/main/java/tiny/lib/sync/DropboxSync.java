/*
 * Runs Dropbox file operations through a named message handler and reports progress to
 * caller-supplied listeners. uploadAsync wraps its arguments in an UploadRequest and posts it, and
 * handleMessage routes each message by its what code to an upload, download or list routine. Each
 * routine first obtains the shared client. It builds it from stored preferences, or it launches an
 * authorization activity and blocks until finishAuth runs. It then calls the Dropbox files API and
 * reports through the request's deliver methods. configure must set the app key and secret before
 * any client is built or authorization starts.
 */
package tiny.lib.sync;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.dropbox.core.DbxException;
import com.dropbox.core.android.Auth;
import com.dropbox.core.v2.files.WriteMode;
import com.dropbox.core.v2.files.Metadata;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

import tiny.lib.misc.AppContext;
import tiny.lib.misc.util.HandlerFactory;
import tiny.lib.misc.util.MessageHandler;
import tiny.lib.sync.dropbox.DropboxClientFactory;

public class DropboxSync implements Handler.Callback {

    /**
     * Set by configure and read when clients are built and when OAuth starts; being static, they
     * are one configuration shared by every caller.
     */
    private static String appKey, appSecret;

    /**
     * Pairs restoreOrAuthorize, which waits on lockCondition, with finishAuth, which signals it
     * once authorization has produced its result.
     */
    private final ReentrantLock lock = new ReentrantLock();
    private final Condition lockCondition = lock.newCondition();

    /**
     * Built lazily and reused for every later request; stays null until stored credentials are
     * found or authorization returns a token.
     */
    private com.dropbox.core.v2.DbxClientV2 client;

    /**
     * Created with this instance as its callback, so messages sent through it arrive in
     * handleMessage.
     */
    @NonNull
    private final MessageHandler handler;

    private DropboxSync() {
        handler = HandlerFactory.create("Dropbox", this);
    }

    @NonNull
    public static DropboxSync getInstance() {
        return Holder.instance;
    }

    /**
     * Takes the secret first and the key second, the reverse of the field declaration order.
     */
    public static void configure(String appSecret, String appKey) {
        DropboxSync.appKey = appKey;
        DropboxSync.appSecret = appSecret;
    }


    @Override
    public boolean handleMessage(@NonNull Message msg) {
        // Codes 0, 1 and 2 select upload, download and list; uploadAsync posts code 0. Any other
        // code is ignored, yet true is still returned, so the message counts as handled.
        switch (msg.what) {
            case 0:
                handleUpload((UploadRequest) msg.obj);
                break;
            case 1:
                handleDownload((DownloadRequest) msg.obj);
                break;
            case 2:
                handleList((ListRequest) msg.obj);
                break;
        }
        return true;
    }

    /**
     * Returns true when a client already exists or could be built now. Because the client is kept
     * in the field, only the first successful call pays for credential lookup or authorization.
     * False means authorization ended without a token, and every caller then reports -1.
     */
    private boolean ensureClient() {
        boolean status = true;
        if (client == null) {
            restoreOrAuthorize();
            if (client == null) status = false;
        }
        return status;
    }

    // Uses stored credentials, otherwise starts authorization and waits until finishAuth() signals.
    private void restoreOrAuthorize() {
        String[] creds = loadStoredCredentials();
        if (creds == null) {
            launchAuthActivity();
            try {
                lock.lock();
                // Blocks this worker until finishAuth signals the same condition; finishAuth
                // signals whether or not a token arrived, so the null check in ensureClient
                // decides the outcome.
                lockCondition.await();
                lock.unlock();
            } catch (InterruptedException e) {
            }
        } else {
            // creds[0] is the access token, the first element packed by loadStoredCredentials.
            client = DropboxClientFactory.create(appSecret, creds[0]);
        }
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK is needed because Android requires it when an activity is started
     * from a context that is not an Activity.
     */
    private void launchAuthActivity() {
        Context context = AppContext.getContext();
        context.startActivity(new Intent(context, AuthActivity.class)
                .putExtra("request_code", 3)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    /**
     * Reads the static appKey, so configure must have run first.
     */
    void startOAuth(Context context) {
        Auth.startOAuth2Authentication(context, appKey);
    }

    /**
     * Reads the result of the OAuth flow begun by startOAuth. A non-null token is persisted
     * together with its uid and turned into the shared client, so later runs restore it without
     * prompting. The signal afterwards wakes the worker waiting in restoreOrAuthorize.
     */
    void finishAuth() {
        String accessToken = Auth.getOAuth2Token();
        String uid = Auth.getUid();
        if (accessToken != null) {
            storeCredentials(uid, accessToken);
            client = DropboxClientFactory.create(appSecret, accessToken);
        }
        lock.lock();
        lockCondition.signal();
        lock.unlock();
    }

    /**
     * Reports start, then either an error code, or the data stream followed by finish. The path is
     * made absolute with a leading slash, so "backup/a.db" becomes "/backup/a.db". Any
     * DbxException is reported as -13, which getErrorResId maps to the not-found message.
     */
    private void handleDownload(@NonNull DownloadRequest request) {
        request.deliverStart();
        if (!ensureClient()) {
            request.deliverError(-1);
        } else {
            String path = "/" + request.path;
            try {
                // The download stream is handed over open; this method does not read or close it.
                request.deliverData(client.files().download(path).getInputStream());
                request.deliverFinish();
            } catch (DbxException e) {
                request.deliverError(-13);
            }
        }
    }

    /**
     * Writes the caller's stream to the slash-prefixed remote path, and WriteMode.OVERWRITE
     * replaces any file already there. Success is reported before finish. On failure only an error
     * is sent: -11 for IOException and -10 for DbxException.
     */
    private void handleUpload(@NonNull UploadRequest request) {
        request.deliverStart();

        if (!ensureClient()) {
            request.deliverError(-1);
            return;
        }

        // uploading
        String path = "/" + request.remotePath;

        try {
            client.files().uploadBuilder(path).withMode(WriteMode.OVERWRITE).uploadAndFinish(request.stream);
            request.deliverSuccess();
            request.deliverFinish();
        } catch (IOException e) {
            request.deliverError(-11);
        } catch (DbxException e) {
            request.deliverError(-10);
        }
    }

    /**
     * Lists only the root folder "/", delivering the entries of one listFolder call. Failures use
     * the same -1 and -10 codes as uploads.
     */
    private void handleList(@NonNull ListRequest request) {
        request.deliverStart();

        if (!ensureClient()) {
            request.deliverError(-1);
            return;
        }

        try {
            request.deliverEntries(client.files().listFolder("/").getEntries());
            request.deliverFinish();
        } catch (DbxException e) {
            request.deliverError(-10);
        }
    }

    /** The string resource that tells what an error code of this class means. */
    public static int getErrorResId(int errCode) {
        // Codes come from the handlers: -1 no client, -10 Dropbox error in upload or list, -11 I/O
        // error in upload, -13 Dropbox error in download. Any other value falls through to the
        // generic message.
        switch (errCode) {
            case -1:
                return ResourceIds.StringIds.errDropboxNoAuth;
            case -10:
                return ResourceIds.StringIds.errDropboxServerException;
            case -11:
                return ResourceIds.StringIds.errDropboxIoException;
            case -13:
                return ResourceIds.StringIds.errDropboxNotFound;
            default:
                return ResourceIds.StringIds.errDropboxUnknownException;
        }
    }

    /**
     * Returns at once: the request is queued as message code 0 and carried out later by
     * handleUpload. The stream must stay readable until then, and sizeInBytes is only stored on
     * the request.
     */
    public void uploadAsync(InputStream stream, long sizeInBytes,
                            String targetPath, final UploadCallback action) {
        handler.obtainMessage(0,
                new UploadRequest(stream, sizeInBytes, targetPath, action)).sendToTarget();
    }

    /**
     * Shared Preferences operations
     */

    @Nullable
    private String[] loadStoredCredentials() {
        // Mode 0 is Context.MODE_PRIVATE. Both values are required; if either is missing, null is
        // returned and restoreOrAuthorize falls back to authorization.
        SharedPreferences sp = AppContext.getContext().getSharedPreferences(
                "dropbox_account_prefs_v2", 0);
        String key = sp.getString("ACCESS_TOKEN", null);
        String uid = sp.getString("ACCESS_UID", null);
        // Token first and uid second, the order restoreOrAuthorize indexes into.
        return key != null && uid != null ? new String[]{key, uid} : null;
    }

    /**
     * Uses the same preferences file and keys that loadStoredCredentials reads, so a stored pair
     * is found on the next lookup.
     */
    private void storeCredentials(String uid, String key) {
        Context context = AppContext.getContext();
        SharedPreferences.Editor editor = context.getSharedPreferences(
                "dropbox_account_prefs_v2", 0)
                .edit();
        editor.putString("ACCESS_UID", uid);
        editor.putString("ACCESS_TOKEN", key);
        // commit writes synchronously, so the credentials are saved before finishAuth builds the
        // client.
        editor.commit();
    }


    /**
     * Upload events; each call carries the path exactly as given to uploadAsync, without the added
     * leading slash.
     */
    public static interface UploadCallback {
        public void onStart(String remotePath);

        public void onError(String remotePath, int reason);

        public void onFinish(String remotePath);

        public void onSuccess(String remotePath);
    }

    /**
     * Download events; onData receives the open stream returned by the Dropbox download call.
     */
    public static interface FileCallback {
        public void onStart(String path);

        public void onError(String path, int reason);

        public void onData(String path, InputStream stream);

        public void onFinish(String path);
    }

    /**
     * Root-folder listing events; onEntries receives the metadata list of one listFolder result.
     */
    public static interface ListCallback {
        public void onStart();

        public void onError(int reason);

        public void onEntries(List<Metadata> entries);

        public void onFinish();
    }

    /**
     * Holds a list listener. Each deliver method wraps its callback in a Runnable for
     * AppContext.post rather than invoking it directly, and it does nothing when listener is null.
     */
    private class ListRequest {
        ListCallback listener;

        public void deliverEntries(final List<Metadata> entries) {
            if (listener != null) {
                AppContext.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onEntries(entries);
                    }
                });
            }
        }

        public void deliverError(final int reason) {
            if (listener != null) {
                AppContext.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onError(reason);
                    }
                });
            }
        }

        public void deliverStart() {
            if (listener != null) {
                AppContext.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onStart();
                    }
                });
            }
        }

        public void deliverFinish() {
            if (listener != null) {
                AppContext.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onFinish();
                    }
                });
            }
        }
    }

    /**
     * Holds the requested path and a listener. Every callback receives the path without the added
     * slash and goes through AppContext.post, and nothing is sent when listener is null.
     */
    private class DownloadRequest {
        String path;
        FileCallback listener;

        public void deliverData(final InputStream data) {
            if (listener != null) {
                AppContext.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onData(path, data);
                    }
                });
            }
        }

        public void deliverError(final int reason) {
            if (listener != null) {
                AppContext.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onError(path, reason);
                    }
                });
            }
        }

        public void deliverStart() {
            if (listener != null) {
                AppContext.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onStart(path);
                    }
                });
            }
        }

        public void deliverFinish() {
            if (listener != null) {
                AppContext.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onFinish(path);
                    }
                });
            }
        }
    }

    /**
     * Built by uploadAsync with the caller's stream, size, path and listener. Its deliver methods
     * post callbacks through AppContext.post and skip them when listener is null.
     */
    private class UploadRequest {
        InputStream stream;
        long length;

        String remotePath;
        UploadCallback listener;

        int attempts = 0;

        public UploadRequest(InputStream stream, long length, String remotePath, UploadCallback listener) {
            this.stream = stream;
            this.length = length;
            this.remotePath = remotePath;
            this.listener = listener;
        }

        public void deliverSuccess() {
            if (listener != null) {
                AppContext.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onSuccess(remotePath);
                    }
                });
            }
        }

        public void deliverError(final int reason) {
            if (listener != null)
                AppContext.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onError(remotePath, reason);
                    }
                });
        }

        public void deliverFinish() {
            if (listener != null) {
                AppContext.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onFinish(remotePath);
                    }
                });
            }
        }

        public void deliverStart() {
            if (listener != null) {
                AppContext.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onStart(remotePath);
                    }
                });
            }
        }
    }

    /**
     * Initialization-on-demand holder: the JVM creates the instance once, when getInstance first
     * loads this class.
     */
    private final static class Holder {
        static final DropboxSync instance = new DropboxSync();
    }

}
