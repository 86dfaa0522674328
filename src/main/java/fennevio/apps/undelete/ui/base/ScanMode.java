package fennevio.apps.undelete.ui.base;

/** When a task's notification shows: never, or while the task runs in the background. */
public enum ScanMode {
    Never, Background
}
