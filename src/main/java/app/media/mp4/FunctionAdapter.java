package app.media.mp4;

/**
 * Kind 0 expects the current extractor and track types, any other kind the legacy ones; other
 * types fail the cast.
 */
public final class FunctionAdapter implements functions.ObjectFunction {
	public final int kind;
	public final Object target;

	// Returns the given track unchanged after checking that the owner is not null.
	@Override
	public final Object apply(Object obj) {
		Object owner;
		Object result;
		switch (kind) {
			case 0:
				owner = (FragmentedExtractor) this.target;
				result = (QueryTask) obj;
				break;
			default:
				owner = (mp4legacy.LegacyFragmentedExtractor) this.target;
				result = (mp4legacy.LegacyTrack) obj;
				break;
		}
		owner.getClass();
		return result;
	}

	public FunctionAdapter(Object target, int kind) {
		this.kind = kind;
		this.target = target;
	}
}
