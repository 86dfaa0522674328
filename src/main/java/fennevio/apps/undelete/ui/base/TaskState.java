package fennevio.apps.undelete.ui.base;

/** Where a long task stands, as its notification tells. */
public enum TaskState {
    Pending, Running, Paused, Finished, Cancelled
}
