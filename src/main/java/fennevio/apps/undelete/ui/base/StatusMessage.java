/*
 * A status message with a freshness flag and a closable flag. The message can be replaced later,
 * and every replacement marks it as no longer fresh.
 */
package fennevio.apps.undelete.ui.base;

import kotlin.jvm.internal.DefaultConstructorMarker;

public final class StatusMessage {

    /**
     * Fixed at construction; no method changes it.
     */
    private final boolean closable;
    private String message;
    private boolean fresh;

    public StatusMessage(boolean fresh, String message, boolean closable) {
        this.fresh = fresh;
        this.message = message;
        this.closable = closable;
    }

    // Default-argument constructor: message defaults to null, closable to false.
    public StatusMessage(boolean fresh, String message, boolean closable, int mask, DefaultConstructorMarker marker) {
        this(fresh, (mask & 2) != 0 ? (String) null : message, (mask & 4) != 0 ? false : closable);
    }

    public final boolean isFresh() {
        return this.fresh;
    }

    public final String getMessage() {
        return this.message;
    }

    public final void setMessage(String message) {
        // Freshness is cleared on every call, even when the new message equals the old one or is
        // null.
        this.message = message;
        this.fresh = false;
    }
}
