package tiny.lib.sync;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Shows a sign-in screen for a sync worker that waits for it: request codes 1 (choose the Google
 * account) and 2 (allow Drive access) show the given intent and hand the result to DriveSync; 3
 * starts Dropbox's sign-in, and DropboxSync reads its result when this screen is back in front.
 */
public class AuthActivity extends Activity {
    private int requestCode;
    private boolean dropboxStarted;
    private boolean left;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestCode = getIntent().getIntExtra("request_code", 0);
        if (requestCode == 3) {
            DropboxSync.getInstance().startOAuth(this);
            dropboxStarted = true;
        } else {
            startActivityForResult((Intent) getIntent().getParcelableExtra("intent"), requestCode);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        left = true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (dropboxStarted && left) {
            DropboxSync.getInstance().finishAuth();
            finish();
        }
    }

    @Override
    protected void onActivityResult(int code, int resultCode, Intent data) {
        super.onActivityResult(code, resultCode, data);
        DriveSync.getInstance().onAuthResult(resultCode, data);
        finish();
    }
}
