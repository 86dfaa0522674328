/*
 * Runs Google Drive operations (listing, searching, folder creation, upload, update and download)
 * as queued messages, and reports each result to a listener. The public methods wrap their
 * arguments in a request object and send it with a "what" code to the handler. handleMessage then
 * dispatches to a handle* method. Each handle* method first makes sure a Drive client exists and a
 * token can be fetched, then calls a static helper that issues the Drive API call. Choosing an
 * account and recovering authorization go through AuthActivity, while the handling thread blocks
 * on a lock condition until onAuthResult or signalAuth wakes it. Failures reach listeners as
 * negative codes, which getErrorResId turns into string resource ids.
 */
package tiny.lib.sync;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.http.FileContent;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestFactory;
import com.google.api.client.http.HttpResponse;
import com.google.api.client.http.InputStreamContent;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.DriveScopes;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;
import com.google.api.services.drive.model.ParentReference;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

import tiny.lib.misc.AppContext;
import tiny.lib.misc.util.HandlerFactory;
import tiny.lib.misc.util.MessageHandler;
import tiny.lib.misc.text.StringUtils;

/**
 * A single shared instance is both the owner of the Drive client and the Handler.Callback that the
 * message handler invokes for each queued request.
 */
public class DriveSync implements Handler.Callback {

    /**
     * The lock and condition park the request-handling thread while AuthActivity runs; waitForAuth
     * awaits and onAuthResult or signalAuth signals.
     */
    private final ReentrantLock lock = new ReentrantLock();
    private final Condition condition = lock.newCondition();
    /**
     * Built when the instance is created, so AppContext.getContext() must already return a context
     * the first time getInstance is called; the DRIVE_FILE scope is the only one requested.
     */
    private final GoogleAccountCredential credential = GoogleAccountCredential.usingOAuth2(
            AppContext.getContext(), Arrays.asList(DriveScopes.DRIVE_FILE));
    /**
     * Every message sent through this handler comes back to handleMessage on this object.
     */
    @NonNull
    private final MessageHandler handler = HandlerFactory.create("GDrive", this);
    /**
     * Stays null until initDrive succeeds; ensureDrive treats null as "no account yet".
     */
    private Drive drive;
    /**
     * Holds the chosen account name under "gdrive_account_name", which lets later runs skip the
     * account chooser.
     */
    private SharedPreferences prefs;

    /**
     * Private, so only InstanceHolder creates the instance.
     */
    private DriveSync() {
    }

    @NonNull
    public static DriveSync getInstance() {
        // The holder class is initialized on the first call, and the JVM runs that initialization
        // once even when several threads call at the same time.
        return InstanceHolder.INSTANCE;
    }

    /**
     * Reports end of stream on the first read; one shared instance is handed out for every file
     * that has no download URL.
     */
    private static final InputStream EMPTY_STREAM = new InputStream() {
        @Override
        public int read() throws IOException {
            return -1;
        }
    };

    /**
     * Fetches the file body by issuing a GET on the metadata's download URL through the Drive
     * client's own request factory; the returned stream belongs to the caller, who must read and
     * close it.
     */
    private static InputStream downloadContent(@NonNull Drive service, @NonNull File file) throws IOException {
        String downloadUrl = file.getDownloadUrl();
        // A null or empty URL yields EMPTY_STREAM rather than an exception, so callers always get
        // a non-null stream.
        if (downloadUrl != null && !downloadUrl.isEmpty()) {
            HttpRequestFactory factory = service.getRequestFactory();
            HttpRequest request = factory.buildGetRequest(new GenericUrl(downloadUrl));
            HttpResponse response = request.execute();
            return response.getContent();
        } else {
            return EMPTY_STREAM;
        }
    }

    @NonNull
    private static List<File> listAllFiles(@NonNull Drive service, @Nullable String query) throws IOException {
        List<File> result = new ArrayList<File>();
        // A query narrows the list to the files that match it; null lists them all.
        Drive.Files.List request = service.files().list().setQ(query);
        // Each pass appends one page and stores its next-page token; the loop stops when the token
        // is null or empty. Example: pages carrying tokens "a", "b", then none take three
        // requests.
        do {
            try {
                FileList files = request.execute();
                result.addAll(files.getItems());
                request.setPageToken(files.getNextPageToken());
            } catch (IOException e) {
                request.setPageToken(null);
                throw e;
            }
        } while (request.getPageToken() != null &&
                request.getPageToken().length() > 0);
        return result;
    }

    /**
     * Sets each optional field only when it is non-empty, so null and "" both leave it unset; with
     * no parentId, no parents are sent at all.
     */
    private static File insertFile(@NonNull Drive service, java.io.File localFile, String title,
                                   @Nullable String description, @Nullable String parentId, @Nullable String mimeType) throws IOException {
        File body = new File();
        body.setTitle(title);
        if (StringUtils.isNotEmpty(description))
            body.setDescription(description);
        if (StringUtils.isNotEmpty(mimeType))
            body.setMimeType(mimeType);
        if (StringUtils.isNotEmpty(parentId))
            body.setParents(Arrays.asList(new ParentReference().setId(parentId)));
        // The local file's bytes become the upload body, sent under the given MIME type, which may
        // be null.
        FileContent mediaContent = new FileContent(mimeType, localFile);
        return service.files().insert(body, mediaContent).execute();
    }

    /**
     * Creates a metadata-only entry with no content; Drive makes it a folder because of the folder
     * MIME type.
     */
    private static File insertFolder(@NonNull Drive service, String title,
                                     @Nullable String description, @Nullable String parentId) throws IOException {
        File body = new File();
        body.setTitle(title);
        if (StringUtils.isNotEmpty(description))
            body.setDescription(description);
        body.setMimeType("application/vnd.google-apps.folder");
        if (StringUtils.isNotEmpty(parentId))
            body.setParents(Arrays.asList(new ParentReference().setId(parentId)));
        return service.files().insert(body).execute();
    }

    /**
     * Identical to insertFile except that the body is read from the stream, which the upload
     * consumes.
     */
    private static File insertStream(@NonNull Drive service, InputStream stream, String title,
                                   @Nullable String description, @Nullable String parentId, @Nullable String mimeType) throws IOException {
        File body = new File();
        body.setTitle(title);
        if (StringUtils.isNotEmpty(description))
            body.setDescription(description);
        if (StringUtils.isNotEmpty(mimeType))
            body.setMimeType(mimeType);
        if (StringUtils.isNotEmpty(parentId))
            body.setParents(Arrays.asList(new ParentReference().setId(parentId)));
        InputStreamContent mediaContent = new InputStreamContent(mimeType, stream);
        return service.files().insert(body, mediaContent).execute();
    }

    /**
     * Writes non-empty title, description and MIME type into the fetched File in place, so empty
     * arguments keep the current values; it then replaces the content of the file with that id.
     */
    private static File updateFile(@NonNull Drive service, java.io.File localFile, @NonNull File file,
                                   @Nullable String title,
                                   @Nullable String description, @Nullable String mimeType) throws IOException {
        if (StringUtils.isNotEmpty(title))
            file.setTitle(title);
        if (StringUtils.isNotEmpty(description))
            file.setDescription(description);
        if (StringUtils.isNotEmpty(mimeType))
            file.setMimeType(mimeType);
        FileContent mediaContent = new FileContent(mimeType, localFile);
        return service.files().update(file.getId(), file, mediaContent).execute();
    }

    /**
     * Same as updateFile, but the new content comes from a stream rather than a local file.
     */
    private static File updateStream(@NonNull Drive service, InputStream stream, @NonNull File file,
                                   @Nullable String title,
                                   @Nullable String description, @Nullable String mimeType) throws IOException {
        if (StringUtils.isNotEmpty(title))
            file.setTitle(title);
        if (StringUtils.isNotEmpty(description))
            file.setDescription(description);
        if (StringUtils.isNotEmpty(mimeType))
            file.setMimeType(mimeType);
        InputStreamContent mediaContent = new InputStreamContent(mimeType, stream);
        return service.files().update(file.getId(), file, mediaContent).execute();
    }

    /**
     * Get error string resource id.
     *
     * @param errCode error code passed to a listener's error callback
     * @return error string resource id
     */
    public static int getErrorResId(int errCode) {
        int errStrId;
        // The codes are the ones the handle* methods pass to onError: -1 no account, -2 no token,
        // -3 listing, -4 create/upload, -5 metadata fetch, -6 download, -7 update. For example, -5
        // maps to errGDriveFileMetaFail. Any other value, including 0, maps to errDeployUnknown.
        switch (errCode) {
            case -1:
                errStrId = ResourceIds.StringIds.errGDriveNoAccount;
                break;
            case -2:
                errStrId = ResourceIds.StringIds.errGDriveNoAuth;
                break;
            case -3:
                errStrId = ResourceIds.StringIds.errGDriveGetFilesListFail;
                break;
            case -4:
                errStrId = ResourceIds.StringIds.errGDriveUploadFail;
                break;
            case -5:
                errStrId = ResourceIds.StringIds.errGDriveFileMetaFail;
                break;
            case -6:
                errStrId = ResourceIds.StringIds.errGDriveFileDownloadFail;
                break;
            case -7:
                errStrId = ResourceIds.StringIds.errGDriveUpdateFail;
                break;
            default:
                errStrId = ResourceIds.StringIds.errDeployUnknown;
        }
        return errStrId;
    }

    /**
     * With no saved account, shows the chooser (request code 1) and blocks until signalled. drive
     * is set only if onAuthResult received a name; on cancel it stays null.
     */
    private void initAccount() {
        prefs = PreferenceManager.getDefaultSharedPreferences(AppContext.getContext());
        String accountName = prefs.getString("gdrive_account_name", "");
        if (accountName.isEmpty()) {
            Intent intent = credential.newChooseAccountIntent();
            startAuthActivity(intent, 1);
            waitForAuth();
        } else {
            initDrive(accountName);
        }
    }

    /**
     * Binds the credential to the account, then builds the client on the Android-compatible HTTP
     * transport with Gson for JSON.
     */
    private void initDrive(String accountName) {
        credential.setSelectedAccountName(accountName);
        Drive.Builder builder = new Drive.Builder(AndroidHttp.newCompatibleTransport(), new GsonFactory(), credential);
        // The setting undelete.drive points the client at another Drive, such as the local replacement.
        if (System.getProperty("undelete.drive") != null) builder.setRootUrl(System.getProperty("undelete.drive"));
        drive = builder.build();
        // Set here as well, so that a call from onAuthResult works even if initAccount has not
        // run.
        prefs = PreferenceManager.getDefaultSharedPreferences(AppContext.getContext());
        // commit writes synchronously, so the name is stored before the handler moves on.
        prefs.edit().putString("gdrive_account_name", accountName).commit();
    }

    /**
     * Starts AuthActivity from the application context. FLAG_ACTIVITY_NEW_TASK is needed there,
     * because the context is not an Activity. The real intent and its request code travel as
     * extras: 1 for choosing an account, 2 for recovering authorization.
     */
    private void startAuthActivity(Intent intent, int code) {
        Context context = AppContext.getContext();
        context.startActivity(new Intent(context, AuthActivity.class).
                putExtra("request_code", code).putExtra("intent", intent).
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    /**
     * Builds the client only for RESULT_OK with a non-empty account name. It signals in every
     * case, so a cancelled or failed activity still releases the blocked thread.
     */
    void onAuthResult(int resultCode, @Nullable Intent intent) {
        if (resultCode == Activity.RESULT_OK && intent != null && intent.getExtras() != null) {
            String accountName = intent.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
            if (StringUtils.isNotEmpty(accountName)) {
                initDrive(accountName);
            }
        }
        lock.lock();
        condition.signal();
        lock.unlock();
    }

    /**
     * Wakes the waiting thread without changing the account, for results that carry no account to
     * apply.
     */
    void signalAuth() {
        lock.lock();
        condition.signal();
        lock.unlock();
    }

    /**
     * Blocks the calling thread, which is the one handling messages, until a signal arrives; if
     * interrupted, it returns quietly and lets the caller carry on.
     */
    private void waitForAuth() {
        try {
            lock.lock();
            condition.await();
            lock.unlock();
        } catch (InterruptedException e) {
        }
    }

    @Override
    public boolean handleMessage(@NonNull Message msg) {
        // Codes match the senders: 1 full listing, 6 search, 5 folder, 2 upload, 4 update, 3
        // download. Unknown codes are ignored, yet still reported as handled.
        switch (msg.what) {
            case 1:
                handleListAll((ListRequest) msg.obj);
                break;
            case 2:
                handleUpload((CreateRequest) msg.obj);
                break;
            case 3:
                handleDownload((DownloadRequest) msg.obj);
                break;
            case 4:
                handleUpdate((UpdateRequest) msg.obj);
                break;
            case 5:
                handleCreateFolder((CreateRequest) msg.obj);
                break;
            case 6:
                handleListSearch((SearchRequest) msg.obj);
                break;
        }
        return true;
    }

    /**
     * Error order is: -1 with no account, -2 with no token, -5 when metadata fails, -6 when
     * fetching content fails. The first three return before onFinish.
     */
    private void handleDownload(@NonNull DownloadRequest r) {
        r.onStart();
        if (!ensureDrive()) {
            r.onError(-1);
            return;
        }
        if (!tryAuthorize()) {
            r.onError(-2);
            return;
        }
        File file;
        try {
            // Metadata is fetched first because the download URL lives on the File object.
            file = drive.files().get(r.fileId).execute();
        } catch (IOException e) {
            r.onError(-5);
            return;
        }

        try {
            // The live response stream is handed to the listener, which reads it after this method
            // has returned.
            r.onSuccess(downloadContent(drive, file));
        } catch (IOException e) {
            r.onError(-6);
        }
        r.onFinish();
    }

    /**
     * On the no-account and no-token paths, this returns after onError without calling onFinish; a
     * listing failure gets both onError(-3) and onFinish.
     */
    private void handleListAll(@NonNull ListRequest r) {
        r.onStart();
        if (!ensureDrive()) {
            r.onError(-1);
            return;
        }
        if (!tryAuthorize()) {
            r.onError(-2);
            return;
        }
        try {
            List<File> list = listAllFiles(drive, null);
            r.onSuccess(list);
        } catch (IOException e) {
            r.onError(-3);
        }
        r.onFinish();
    }

    /**
     * Same flow as handleListAll, but the request's query is passed to Drive and echoed back in
     * onFinish.
     */
    private void handleListSearch(@NonNull SearchRequest r) {
        r.onStart();
        if (!ensureDrive()) {
            r.onError(-1);
            return;
        }
        if (!tryAuthorize()) {
            r.onError(-2);
            return;
        }
        try {
            List<File> list = listAllFiles(drive, r.query);
            r.onSuccess(list);
        } catch (IOException e) {
            r.onError(-3);
        }
        r.onFinish();
    }

    /**
     * No description is sent. A null parentId places the folder without parents, and both a null
     * result and an IOException map to -4.
     */
    private void handleCreateFolder(@NonNull CreateRequest r) {
        r.onStart();
        if (!ensureDrive()) {
            r.onError(-1);
            return;
        }
        if (!tryAuthorize()) {
            r.onError(-2);
            return;
        }
        try {
            File file = insertFolder(drive, r.name, null, r.parentId);
            if (file != null) {
                r.onSuccess(file);
            } else {
                r.onError(-4);
            }
        } catch (IOException e) {
            r.onError(-4);
        }
        r.onFinish();
    }

    /**
     * When a stream is present it is uploaded; otherwise localFile is. Neither a description nor a
     * MIME type is sent, so Drive chooses the type.
     */
    private void handleUpload(@NonNull CreateRequest r) {
        r.onStart();
        if (!ensureDrive()) {
            r.onError(-1);
            return;
        }
        if (!tryAuthorize()) {
            r.onError(-2);
            return;
        }
        try {
            File file;
            if (r.stream != null) {
                file = insertStream(drive, r.stream, r.name, null, r.parentId, null);
            } else {
                file = insertFile(drive, r.localFile, r.name, null, r.parentId, null);
            }
            if (file != null) {
                r.onSuccess(file);
            } else {
                r.onError(-4);
            }
        } catch (IOException e) {
            r.onError(-4);
        }
        r.onFinish();
    }

    /**
     * Fetches the current metadata first, because the update helpers need the file id and send the
     * whole File back. Only the description can change, and only when it is non-empty.
     */
    private void handleUpdate(@NonNull UpdateRequest r) {
        r.onStart();
        if (!ensureDrive()) {
            r.onError(-1);
            return;
        }
        if (!tryAuthorize()) {
            r.onError(-2);
            return;
        }
        File file;
        try {
            file = drive.files().get(r.fileId).execute();
        } catch (IOException e) {
            r.onError(-5);
            return;
        }

        try {
            File retFile;
            if (r.stream != null) {
                retFile = updateStream(drive, r.stream, file, null, r.description, null);
            } else {
                retFile = updateFile(drive, r.localFile, file, null, r.description, null);
            }
            if (retFile != null) {
                r.onSuccess(retFile);
            } else {
                r.onError(-7);
            }
        } catch (IOException e) {
            r.onError(-7);
        }
        r.onFinish();
    }

    /**
     * Creates the client lazily on first use, which may block while the account chooser is shown;
     * returns false when no account was picked.
     */
    private boolean ensureDrive() {
        if (drive == null) {
            initAccount();
            if (drive == null) {
                return false;
            }
        }
        return true;
    }

    /**
     * On a recoverable auth error, it shows the consent screen (code 2), waits, and retries
     * getToken once. A second failure propagates, so any true return means a token was obtained.
     */
    private boolean authorize() throws IOException, GoogleAuthException {
        try {
            credential.getToken();
        } catch (UserRecoverableAuthException e) {
            startAuthActivity(e.getIntent(), 2);
            waitForAuth();
            credential.getToken();
        }
        return true;
    }

    /**
     * Turns every auth or network exception into false, which the handlers report as -2.
     */
    private boolean tryAuthorize() {
        boolean authorized = false;
        try {
            authorized = authorize();
        } catch (GoogleAuthException | IOException e) {
        }
        return authorized;
    }

    /**
     * A null query asks for everything (code 1); any non-null query, even empty, goes through
     * search (code 6). All public methods return at once, and results come back only through the
     * listener.
     */
    public void listFiles(String query, ListListener listener) {
        if (query != null) {
            handler.obtainMessage(6, new SearchRequest(query, listener)).sendToTarget();
        } else {
            handler.obtainMessage(1, new ListRequest(listener)).sendToTarget();
        }
    }

    /**
     * Queues a folder creation under parentId; the listener's callbacks are keyed by folderName.
     */
    public void createFolder(String folderName, String parentId, CreateListener listener) {
        handler.obtainMessage(5, new CreateRequest(folderName, parentId, listener)).sendToTarget();
    }

    /**
     * Queues a stream upload; the stream must stay open until the handler has read it.
     */
    public void uploadStreamAsync(InputStream stream, String name, String parentId, CreateListener listener) {
        handler.obtainMessage(2, new CreateRequest(stream, name, parentId, listener)).sendToTarget();
    }

    /**
     * Queues a content replacement for fileId; description is applied only when non-empty.
     */
    public void updateStreamAsync(InputStream stream, String fileId, String description, UpdateListener listener) {
        handler.obtainMessage(4, new UpdateRequest(stream, fileId, description, listener)).sendToTarget();
    }

    /**
     * Holder idiom: INSTANCE is created the first time getInstance touches this class.
     */
    private static class InstanceHolder {
        static final DriveSync INSTANCE = new DriveSync();
    }

    /**
     * Each callback is posted through AppContext.post rather than called on the handling thread,
     * and a null listener makes every callback a no-op.
     */
    private class SearchRequest {
        ListListener listener;
        final String query;

        public SearchRequest(String query, ListListener listener) {
            this.listener = listener;
            this.query = query;
        }

        public void onSuccess(final List<File> files) {
            if (listener != null) {
                AppContext.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onSuccess(files);
                    }
                });
            }
        }

        public void onError(final int err) {
            if (listener != null) {
                AppContext.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onError(err);
                    }
                });
            }
        }

        public void onStart() {
            if (listener != null) {
                AppContext.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onStart();
                    }
                });
            }
        }

        public void onFinish() {
            if (listener != null) {
                AppContext.post(new Runnable() {
                    @Override
                    public void run() {
                        // Passes the query back so that a listener shared by several searches can
                        // tell which one finished.
                        listener.onFinish(query);
                    }
                });
            }
        }
    }

    /**
     * Carries a full listing; its onFinish reports no query, unlike SearchRequest.
     */
    private class ListRequest {
        ListListener listener;

        public ListRequest(ListListener listener) {
            this.listener = listener;
        }

        public void onSuccess(final List<File> files) {
            if (listener != null) {
                AppContext.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onSuccess(files);
                    }
                });
            }
        }

        public void onError(final int err) {
            if (listener != null) {
                AppContext.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onError(err);
                    }
                });
            }
        }

        public void onStart() {
            if (listener != null) {
                AppContext.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onStart();
                    }
                });
            }
        }

        public void onFinish() {
            if (listener != null) {
                AppContext.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onFinish("");
                    }
                });
            }
        }
    }

    /**
     * Serves both folder creation (no stream, no file) and uploads (stream or file); every
     * callback is keyed by name.
     */
    private class CreateRequest {
        final CreateListener listener;
        final java.io.File localFile;
        final String name;
        final InputStream stream;
        final String parentId;

        /**
         * The other constructors delegate here; handleUpload checks stream first and falls back to
         * localFile.
         */
        protected CreateRequest(java.io.File localFile, InputStream stream, String name, String parentId, CreateListener listener) {
            this.listener = listener;
            this.localFile = localFile;
            this.name = name;
            this.stream = stream;
            this.parentId = parentId;
        }

        /**
         * Used for folders: both content fields are null, and handleCreateFolder reads neither.
         */
        public CreateRequest(String name, String parentId, CreateListener listener) {
            this(null, null, name, parentId, listener);
        }

        /**
         * Leaves localFile null, so handleUpload always takes the stream branch for these
         * requests.
         */
        public CreateRequest(InputStream stream, String name, String parentId, CreateListener listener) {
            this(null, stream, name, parentId, listener);
        }

        public void onSuccess(final File file) {
            if (listener != null) {
                AppContext.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onSuccess(name, file);
                    }
                });
            }
        }

        public void onError(final int err) {
            if (listener != null) {
                AppContext.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onError(name, err);
                    }
                });
            }
        }

        public void onStart() {
            if (listener != null) {
                AppContext.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onStart(name);
                    }
                });
            }
        }

        public void onFinish() {
            if (listener != null) {
                AppContext.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onFinish(name);
                    }
                });
            }
        }
    }

    /**
     * Carries a content replacement; every callback is keyed by the target fileId.
     */
    private class UpdateRequest {
        final UpdateListener listener;
        final java.io.File localFile;
        final String fileId;
        final InputStream stream;
        final String description;

        protected UpdateRequest(java.io.File localFile, InputStream stream, String fileId, String description, UpdateListener listener) {
            this.listener = listener;
            this.localFile = localFile;
            this.fileId = fileId;
            this.stream = stream;
            this.description = description;
        }

        public UpdateRequest(InputStream stream, String fileId, String description, UpdateListener listener) {
            this(null, stream, fileId, description, listener);
        }

        public void onSuccess(final File file) {
            if (listener != null) {
                AppContext.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onSuccess(fileId, file);
                    }
                });
            }
        }

        public void onError(final int err) {
            if (listener != null) {
                AppContext.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onError(fileId, err);
                    }
                });
            }
        }

        public void onStart() {
            if (listener != null) {
                AppContext.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onStart(fileId);
                    }
                });
            }
        }

        public void onFinish() {
            if (listener != null) {
                AppContext.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onFinish(fileId);
                    }
                });
            }
        }
    }

    /**
     * Has only the default constructor, so listener and fileId start null and stay null unless
     * assigned.
     */
    private class DownloadRequest {
        DownloadListener listener;
        String fileId;

        public void onSuccess(final InputStream inputStream) {
            if (listener != null) {
                AppContext.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onSuccess(fileId, inputStream);
                    }
                });
            }
        }

        public void onError(final int err) {
            if (listener != null) {
                AppContext.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onError(fileId, err);
                    }
                });
            }
        }

        public void onStart() {
            if (listener != null) {
                AppContext.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onStart(fileId);
                    }
                });
            }
        }

        public void onFinish() {
            if (listener != null) {
                AppContext.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onFinish(fileId);
                    }
                });
            }
        }
    }

    /**
     * On a full run, a listener sees onStart, then onSuccess or onError, then onFinish. On the
     * no-account and no-token paths, onError comes without onFinish.
     */
    public interface ListListener {
        void onStart();

        void onSuccess(List<File> files);

        void onFinish(String query);

        void onError(int err);
    }

    /**
     * Reports folder creation and uploads under the name that was given for the new file.
     */
    public interface CreateListener {
        void onStart(String name);

        void onSuccess(String name, File file);

        void onFinish(String name);

        void onError(String name, int err);
    }

    /**
     * err values in onError can be passed to getErrorResId to get a message.
     */
    public interface UpdateListener {
        void onStart(String fileId);

        void onSuccess(String fileId, File file);

        void onFinish(String fileId);

        void onError(String fileId, int err);
    }

    /**
     * The stream in onSuccess is the live HTTP body, or an empty stream for files without a
     * download URL.
     */
    public interface DownloadListener {
        void onStart(String fileId);

        void onSuccess(String fileId, InputStream inputStream);

        void onFinish(String fileId);

        void onError(String fileId, int err);
    }
}
