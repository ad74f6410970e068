package app.callbacks;

/**
 * Runs a wrapped Runnable.
 * mode 0 and 1: run only when the action is present
 * other modes: run and swallow anything it throws
 */
public final class RunnableWrapper implements Runnable {
    /**
     * Modes 0 and 1 behave identically; only other modes swallow failures.
     */
    public final Runnable action;
    public final int mode;

    public RunnableWrapper(int mode, Runnable action) {
        this.mode = mode;
        this.action = action;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                if (action != null) {
                    action.run();
                }
                break;
            case 1:
                if (action != null) {
                    action.run();
                }
                break;
            // Any mode other than 0 or 1 runs the action and discards whatever it throws, so
            // failures never reach the caller.
            default:
                try {
                    action.run();
                } catch (Throwable ignored) {
                }
                break;
        }
    }
}
