/*
 * Runs each start request's Intent through onHandleIntent, one at a time, on a HandlerThread
 * created in onCreate for this service instance. onStartCommand passes the intent to onStart,
 * which queues it as a message carrying the startId. ServiceHandler handles that message and then
 * stops the service with the same startId. The system receives START_REDELIVER_INTENT when
 * redeliverIntent is set, otherwise startMode. onDestroy quits the looper, ending the thread.
 */
package tiny.lib.misc.app;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import tiny.lib.log.Log2;

public abstract class ExIntentService extends Service {

  private final class ServiceHandler extends Handler {
    public ServiceHandler(@NonNull Looper looper) {
      super(looper);
    }

    @Override
    public void handleMessage(@NonNull Message msg) {
      try {
        onHandleIntent((Intent) msg.obj);
        // stopSelf(startId) stops the service only if no later start has arrived. When
        // onHandleIntent throws and the error is only logged, it stops the same way.
        stopSelf(msg.arg1);
      } catch (Throwable e) {
        String message = "Uncaught exception in " + name + "!";
        if (!rethrowExceptions) {
          throw new RuntimeException(message, e);
        } else {
          Log2.error(name, message, e);
          stopSelf(msg.arg1);
        }
      }
    }
  }

  private volatile Looper looper;
  private volatile ServiceHandler serviceHandler;
  private String name;
  private int startMode;
  private boolean rethrowExceptions;
  private boolean redeliverIntent;


  /**
   * Both constructors start with START_NOT_STICKY, rethrowExceptions true and no redelivery; the
   * name labels the worker thread and log messages.
   */
  public ExIntentService(String name) {
    this.name = name;
    this.startMode = START_NOT_STICKY;
    this.rethrowExceptions = true;
    this.redeliverIntent = false;
  }


  public ExIntentService() {
    this.name = getClass().getSimpleName();
    this.startMode = START_NOT_STICKY;
    this.rethrowExceptions = true;
    this.redeliverIntent = false;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // Must exist before the first onStart, which sends to serviceHandler; the system calls
    // onCreate before any start request.
    HandlerThread thread = new HandlerThread("ExIntentService[" + name + "]");
    thread.start();

    looper = thread.getLooper();
    serviceHandler = new ServiceHandler(looper);
  }


  @Override
  public void onStart(Intent intent, int startId) {
    Message msg = serviceHandler.obtainMessage();
    msg.arg1 = startId;
    msg.obj = intent;
    serviceHandler.sendMessage(msg);
  }


  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    onStart(intent, startId);
    return redeliverIntent ? START_REDELIVER_INTENT : startMode;
  }


  @Override
  public void onDestroy() {
    // Looper.quit discards messages still queued, so intents not yet handled are dropped.
    looper.quit();
  }

  @Nullable
  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }

  protected abstract void onHandleIntent(Intent intent);
}
