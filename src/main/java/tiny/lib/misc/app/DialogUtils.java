/*
 * Builds and shows Android dialogs against the activity most recently passed to setActivity, which
 * is held weakly and read back by getActivity. The builder helpers create plain, single-choice and
 * progress dialogs. CompatAlertDialog wraps the framework show, dismiss and cancel callbacks so
 * each caller listener fires once per show. showProgress runs a ProgressTask's doWork on the
 * thread HandlerFactory.runInBackground gives it, while the show, start and finish steps are
 * posted through AppContext. The task drives the dialog through a ProgressHandle, a
 * ProgressController whose setters send handler messages that handleAction applies to the dialog.
 */
package tiny.lib.misc.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.WindowManager;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.HashMap;

import tiny.lib.log.Log2;
import tiny.lib.misc.AppContext;
import tiny.lib.misc.util.HandlerFactory;
import tiny.lib.misc.utils.ResourceUtils;

@SuppressWarnings({"deprecation"})
public class DialogUtils {
  @NonNull
  private static HashMap<DialogInterface, View> dialogViews = new HashMap<DialogInterface, View>();
  // Weak, so the registered activity can still be garbage collected; getActivity then returns
  // null.
  protected static Reference<Activity> activityRef;
  protected static Context appContext = AppContext.getContext();

  // AlertDialog that registers itself as the framework's cancel, dismiss and show listener and
  // forwards each event to the listener given through its own setter, guarded by flags. Subclasses
  // supply content through createContentView and onBuildDialog, which run once on the first show,
  // and handle button clicks by overriding onClick.
  public static class CompatAlertDialog extends AlertDialog implements DialogInterface.OnCancelListener, DialogInterface.OnClickListener, DialogInterface.OnDismissListener, DialogInterface.OnShowListener {
    public static int defaultThemeId = ResourceUtils.getResourceId("com.android.internal.R.style.Theme_Dialog_Alert");
    public static int themeTitled;
    public static int themePlain;

    static {
      // Picks the theme ids passed to the superclass constructor by SDK level; below 11 both use
      // the internal theme id looked up by name.
      if (Build.VERSION.SDK_INT >= 14) {
        themeTitled = 4;
        themePlain = 5;
      } else if (Build.VERSION.SDK_INT >= 11) {
        themeTitled = 2;
        themePlain = 3;
      } else {
        themeTitled = themePlain = 0;
        try {
          themePlain = themeTitled = defaultThemeId;
        } catch (Exception e) {
          Log2.error("Can't resolve android internal ids", e);
        }
      }
    }

    private DialogInterface.OnCancelListener cancelListener;
    private View contentView;
    private DialogInterface.OnDismissListener dismissListener;
    /**
     * initialized guards the one-time content building in show; the three flags below make each
     * listener fire once per show cycle, and onShow resets them.
     */
    private boolean initialized;
    private boolean cancelledFlag;
    private boolean shownFlag;
    private boolean dismissedFlag;
    private OnShowListener showListener;

    public CompatAlertDialog(Context context) {
      this(context, true);
    }

    /**
     * A non-activity context is replaced with AppContext.getContext() only when no current
     * activity is registered.
     */
    @Nullable
    private static Context resolveContext(Context context) {
      if (!(context instanceof Activity) && DialogUtils.getActivity() == null)
        context = AppContext.getContext();

      return context;
    }

    /**
     * The context is resolved twice because a constructor cannot store a value before calling
     * super; titled picks themeTitled, otherwise themePlain.
     */
    public CompatAlertDialog(Context context, boolean titled) {
      super(resolveContext(context), titled ? themeTitled : themePlain);
      initOwner(resolveContext(context));
    }

    /**
     * Stores the caller's listener instead of registering it with the framework, so this dialog
     * stays the registered listener set in initOwner and onCancel forwards to the stored one.
     */
    public void setOnCancelListener(DialogInterface.OnCancelListener listener) {
      cancelListener = listener;
    }

    public void setOnDismissListener(DialogInterface.OnDismissListener listener) {
      dismissListener = listener;
    }

    public void setOnShowListener(OnShowListener listener) {
      showListener = listener;
    }

    /**
     * Must run in the constructor, because registering this dialog as the super listeners is what
     * routes framework events through the flag checks below. An Activity context also becomes the
     * owner activity.
     */
    private void initOwner(Context context) {
      super.setOnCancelListener(this);
      super.setOnDismissListener(this);
      super.setOnShowListener(this);

      if (context instanceof Activity) {
        setOwnerActivity((Activity) context);
      }
    }

    protected void onBuildDialog() {
    }

    @Nullable
    protected View createContentView(@NonNull Context context) {
      return null;
    }

    /**
     * The first call builds the content: a non-null createContentView result becomes the view,
     * then onBuildDialog runs. Later calls only show again, so neither hook runs twice.
     */
    public void show() {
      if (!initialized) {
        initialized = true;

        View view = createContentView(getContext());
        if (view != null)
          setView(view);

        onBuildDialog();
      }


      super.show();
    }

    @Override
    public void setView(View view) {
      contentView = view;
      super.setView(view);
    }

    @Override
    public void setView(View view, int viewSpacingLeft, int viewSpacingTop, int viewSpacingRight, int viewSpacingBottom) {
      contentView = view;
      super.setView(view, viewSpacingLeft, viewSpacingTop, viewSpacingRight, viewSpacingBottom);
    }

    @SuppressWarnings("deprecation")
    public void setButtonText(int which, CharSequence text) {
      setButton(which, text, this);
    }


    public void onClick(DialogInterface dialog, int which) {
    }

    /**
     * Fires the show listener only on the first onShow after a dismiss or cancel, and clears both
     * of those flags so the next cancel and dismiss fire again.
     */
    public void onShow(DialogInterface di) {
      if (!shownFlag) {
        shownFlag = true;
        dismissedFlag = false;
        cancelledFlag = false;

        if (showListener != null)
          showListener.onShow(di);
      }
    }

    @Override
    public void onDismiss(DialogInterface di) {
      if (!dismissedFlag) {
        dismissedFlag = true;
        shownFlag = false;

        if (dismissListener != null)
          dismissListener.onDismiss(di);
      }
    }

    public void onCancel(DialogInterface di) {
      if (!cancelledFlag) {
        cancelledFlag = true;
        shownFlag = false;

        if (cancelListener != null)
          cancelListener.onCancel(di);
      }
    }
  }

  // A resource id of 0 means no title or no message, because resolveString maps it to null.
  public static void showProgress(int titleResId, int messageResId,  boolean indeterminate, @NonNull ProgressTask task, long showDelay, boolean cancellable) {
    showProgress(resolveString(titleResId), resolveString(messageResId), indeterminate, task, showDelay, cancellable);
  }

  @Nullable
  protected static String resolveString(int titleResId) {
    return titleResId == 0 ? null : appContext.getString(titleResId);
  }

  // Returns at once; the work runs later on the thread that HandlerFactory.runInBackground uses. A
  // showDelay of zero or less shows the dialog as soon as the start runnable runs. A positive
  // delay shows it only if doWork has not finished by then, because the finish step removes the
  // pending show. Example: with showDelay 500 and work taking 200 ms, the dialog is never shown,
  // yet onStart and onFinish still run.
  public static void showProgress(@Nullable CharSequence title, @Nullable CharSequence message, boolean indeterminate, @NonNull ProgressTask task, final long showDelay, boolean cancellable) {
    final ProgressDialog dialog = createProgressDialog(title == null ? null : title.toString(), message == null ? null : message.toString(), indeterminate, cancellable);

    // Determinate progress needs the horizontal bar style to display a value.
    if (!indeterminate)
      dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);

    final ProgressController controller = new ProgressController(dialog, task);

    dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
      public void onCancel(DialogInterface di) {
        // The flag makes onCancel run once, even though a cancel is followed by a dismiss.
        if (!controller.cancelled) {
          controller.cancelled = true;
          task.onCancel(controller);
        }
      }
    });

    // A dismiss that comes before doWork has finished, such as one from ProgressHandle.dismiss,
    // counts as a cancel and reaches task.onCancel. After finished is set, the closing dismiss
    // from the finish step does not.
    dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
      public void onDismiss(DialogInterface di) {
        if (!controller.finished && !controller.cancelled) {
          controller.cancelled = true;
          task.onCancel(controller);
        }
      }
    });

    HandlerFactory.runInBackground(new Runnable() {
      public void run() {
        // Recorded first so the default onCancel can interrupt this thread.
        controller.setWorkerThread(Thread.currentThread());
        // Calls the task's onDialogShown hook before dialog.show(); exceptions from either are
        // swallowed so they do not propagate from the posted runnable.
        final Runnable runnable = new Runnable() {
          public void run() {
            try {
              task.onDialogShown(dialog);
            } catch (Exception ignored) {
            }

            try {
              dialog.show();
            } catch (Exception ignored) {
            }
          }
        };

        AppContext.post(new Runnable() {
          public void run() {
            // With no delay, the dialog is shown before onStart runs in the same posted runnable;
            // with a delay, onStart runs first.
            if (showDelay <= 0)
              runnable.run();

            task.onStart(controller);
          }
        });

        if (showDelay > 0)
          AppContext.postDelayed(runnable, showDelay);

        // An exception from doWork is logged and passed on as success false; the dialog still
        // closes and onFinish still runs.
        boolean success = false;
        try {
          task.doWork(controller);
          success = true;
        } catch (Exception e) {
          Log2.error("Utils.wrapWithProgress()", e);
        }

        // Set before the finish runnable is posted, so the dismiss that runnable triggers is not
        // treated as a cancel by the dismiss listener.
        controller.finished = true;

        final boolean finalSuccess = success;
        AppContext.post(new Runnable() {
          public void run() {
            // Drops a show still waiting for its delay, so work that ends early never shows the
            // dialog.
            if (showDelay > 0)
              AppContext.removeCallbacks(runnable);

            try {
              dialog.dismiss();
            } catch (Exception ignored) {
            }
            // Only BadTokenException is caught here; other exceptions from onFinish propagate from
            // the posted runnable.
            try {
              task.onFinish(controller, finalSuccess);
            } catch (WindowManager.BadTokenException ignored) {
            }
          }
        });
      }
    });
  }

  // Null when no activity was set or the registered one has been collected.
  public static Activity getActivity() {
    return activityRef != null ? activityRef.get() : null;
  }

  public static void setActivity(Activity activity) {
    activityRef = new WeakReference<Activity>(activity);
  }

  @NonNull
  public static AlertDialog.Builder createDialogBuilder(
      String title,
      String message,
      boolean cancelable,
      @Nullable DialogInterface.OnClickListener listener,
      @NonNull String... buttons) {
    // Uses getActivity() as the builder context, so the dialog is tied to the activity registered
    // through setActivity.
    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity()).
        setTitle(title).
        setMessage(message).
        setCancelable(cancelable);

    // Buttons map in order to positive, negative, then neutral, and all share the one listener;
    // names past the third are ignored. Example: buttons "Yes", "No" give a positive Yes and a
    // negative No, and the listener tells them apart by which.
    if (buttons.length > 0)
      builder.setPositiveButton(buttons[0], listener);
    if (buttons.length > 1)
      builder.setNegativeButton(buttons[1], listener);
    if (buttons.length > 2)
      builder.setNeutralButton(buttons[2], listener);
    return builder;
  }

  @NonNull
  public static AlertDialog createDialog(
      String title,
      String message,
      boolean cancelable,
      @Nullable DialogInterface.OnClickListener listener,
      @NonNull String... buttons) {
    return createDialogBuilder(title, message, cancelable, listener, buttons).
        create();
  }

  @NonNull
  public static AlertDialog createSingleChoiceDialog(
      String title,
      String message,
      CharSequence[] items,
      int checkedItem,
      boolean cancelable,
      @Nullable DialogInterface.OnClickListener listener, @Nullable String... buttons) {
    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity()).
        setTitle(title).
        setMessage(message).
        setSingleChoiceItems(items, checkedItem, listener).
        setCancelable(cancelable);

    // Unlike createDialogBuilder, a null buttons array is accepted and adds no buttons; the same
    // listener also receives item choices.
    if (buttons != null) {
      if (buttons.length > 0)
        builder.setPositiveButton(buttons[0], listener);
      if (buttons.length > 1)
        builder.setNegativeButton(buttons[1], listener);
      if (buttons.length > 2)
        builder.setNeutralButton(buttons[2], listener);
    }
    return builder.create();
  }

  @NonNull
  public static ProgressDialog createProgressDialog(
      String title,
      String message,
      boolean indeterminate,
      boolean cancelable) {
    // The dialog is only configured here; showProgress or the caller shows it.
    ProgressDialog dialog = new ProgressDialog(getActivity());
    dialog.setTitle(title);
    dialog.setMessage(message);
    dialog.setCancelable(cancelable);
    dialog.setIndeterminate(indeterminate);
    return dialog;
  }

  // Callbacks for showProgress. doWork runs on the worker thread, while onStart, onDialogShown and
  // onFinish are posted through AppContext. onCancel runs from the dialog's cancel or dismiss
  // listener at most once per run, since both listeners share the controller's cancelled flag.
  // onProgress receives dialog button clicks through ProgressController.
  public static abstract class ProgressTask {
    public abstract void doWork(ProgressHandle controller) throws Exception;

    public void onFinish(ProgressHandle controller, boolean success) {
      onSuccess(controller);
    }

    public void onSuccess(ProgressHandle controller) {

    }

    public void onDialogShown(ProgressDialog dialog) {
    }

    public void onStart(ProgressHandle controller) {

    }

    public void onProgress(ProgressHandle controller, int progress) {

    }

    /**
     * The default cancellation only interrupts the worker thread; doWork stops only if it checks
     * the interrupt flag or blocks in an interruptible call.
     */
    public void onCancel(@NonNull ProgressHandle controller) {
      if (controller.getWorkerThread() != null)
        controller.getWorkerThread().interrupt();
    }
  }

  // Handed to the task's callbacks; dialog changes made through it travel as handler messages.
  public interface ProgressHandle {
    void dismiss();

    Thread getWorkerThread();

    void setMax(int max);

    void setProgress(int progress);

    int getProgress();

    void setStatus(CharSequence status);
  }

  // Shared by the worker thread and the dialog listeners: finished and cancelled decide whether a
  // dismiss counts as a cancel, and workerThread is what the default onCancel interrupts.
  private static class ProgressController implements DialogInterface.OnClickListener, Handler.Callback, ProgressHandle {
    private ProgressDialog dialog;
    private ProgressTask task;
    Handler handler;
    private boolean finished;
    private boolean cancelled;
    private volatile Thread workerThread;

    /**
     * Dismisses through the handler; before doWork ends, this makes the dismiss listener call
     * onCancel.
     */
    public void dismiss() {
      handler.sendMessage(handler.obtainMessage(6));
    }

    public Thread getWorkerThread() {
      return workerThread;
    }

    void setWorkerThread(Thread workerThread) {
      this.workerThread = workerThread;
    }

    // The dialog's values change on the main thread through the same messages as its other actions.
    private volatile int progress;

    public void setMax(int max) {
      handler.sendMessage(handler.obtainMessage(1, max, 0));
    }

    /**
     * The value is cached so getProgress can read it back without touching the dialog, and it is
     * also sent as message 2 for the dialog.
     */
    public void setProgress(int progress) {
      this.progress = progress;
      handler.sendMessage(handler.obtainMessage(2, progress, 0));
    }

    public int getProgress() {
      return progress;
    }

    /**
     * String.valueOf turns a null status into the text "null".
     */
    public void setStatus(CharSequence status) {
      handler.sendMessage(handler.obtainMessage(4, String.valueOf(status)));
    }

    public ProgressController(ProgressDialog dialog, ProgressTask task) {
      this.dialog = dialog;
      // Messages from setMax, setProgress, setStatus and dismiss reach handleMessage on the looper
      // of the handler that HandlerFactory creates.
      handler = HandlerFactory.createHandler(this);
      this.task = task;
    }

    // Applies a dialog update posted through the handler; "what" selects the action.
    private boolean handleAction(int what, int arg1, int arg2, Object obj) {
      // Each case wraps its dialog call so any failure is swallowed, and unknown codes do nothing.
      // The codes the setters send are 1 for setMax, 2 for setProgress, 4 for setStatus and 6 for
      // dismiss. Returning true marks every message as handled.
      switch (what) {
        case 5:
          try {
            dialog.show();
          } catch (Exception e) {
          }
          break;

        case 6:
          try {
            dialog.dismiss();
          } catch (Exception e) {
          }
          break;

        case 4:
          try {
            dialog.setMessage((String) obj);
          } catch (Exception e) {
          }
          break;

        case 7:
          try {
            dialog.setCancelable(arg1 != 0);
          } catch (Exception e) {
          }
          break;

        case 3:
          try {
            if (arg1 != 0) dialog.setIndeterminate(true);
            else dialog.setIndeterminate(false);
          } catch (Exception e) {
          }
          break;

        case 1:
          try {
            dialog.setMax(arg1);
          } catch (Exception e) {
          }
          break;

        case 9:
          try {
            dialog.setButton(arg1, (CharSequence) obj, this);
          } catch (Exception e) {
          }
          break;

        case 2:
          try {
            dialog.setProgress(arg1);
          } catch (Exception e) {
          }
          break;

        case 8:
          try {
            dialog.incrementProgressBy(arg1);
          } catch (Exception e) {
          }
          break;

        default:

      }
      return true;
    }

    public boolean handleMessage(@NonNull Message msg) {

      return handleAction(msg.what, msg.arg1, msg.arg2, msg.obj);
    }

    /**
     * Passes the clicked button's which value to task.onProgress as the progress argument.
     */
    public void onClick(DialogInterface dialog, int which) {
      task.onProgress(this, which);
    }
  }
}
