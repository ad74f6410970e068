package app.auth.nativeflow;

/** One run's identity token: AcquisitionController claims its session slot with a new one. */
public final class RequestContext {
    public RequestContext() {
    }
}
