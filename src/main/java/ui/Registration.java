package ui;

public final class Registration implements OfferIdentity {

    public final Runnable callback;
    public volatile boolean cancelled;
    public final CompletionSignal owner;

    public Registration(CompletionSignal owner, Runnable callback){
        this.owner = owner;
        this.callback = callback;
    }

    public final void cancel(){
        // Set before locking so a completion already iterating its snapshot skips this callback.
        this.cancelled = true;
        synchronized(this.owner){
            this.owner.listeners.remove(this);
        }
    }
}
