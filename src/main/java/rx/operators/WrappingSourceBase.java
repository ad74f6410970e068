package rx.operators;

/**
 * Base for the operators here. The wrapped source is fixed at construction and never replaced.
 */
public abstract class WrappingSourceBase extends com.bumptech.glide.e_2 {

    public final com.bumptech.glide.e_2 delegate;

    public WrappingSourceBase(final com.bumptech.glide.e_2 source) {
        super(0);
        delegate = source;
    }
}
