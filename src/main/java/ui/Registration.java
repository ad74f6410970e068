package ui;

/**
 * One listener of a CompletionSignal; cancel takes it off before it runs.
 */
public final class Registration {

    public final Runnable action;
    public volatile boolean cancelled;
    public final CompletionSignal owner;

    public Registration(CompletionSignal owner, Runnable callback){
        this.owner = owner;
        this.action = callback;
    }

    public final void cancel(){
        // Set before locking so a completion already iterating its snapshot skips this callback.
        this.cancelled = true;
        synchronized(this.owner){
            this.owner.listeners.remove(this);
        }
    }
}
