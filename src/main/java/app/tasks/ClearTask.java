/*
 * Runnable that calls onCleared on the SessionController's clearListener as it is when run
 * executes, and skips the call when that listener is null.
 */
package app.tasks;

public final class ClearTask implements Runnable {
    public final SessionController owner;

    @Override
    public final void run() {
        SessionController.ClearListener callback = this.owner.clearListener;
        if (callback != null) {
            callback.onCleared();
        }
    }

    public ClearTask(SessionController owner) {
        this.owner = owner;
    }
}
