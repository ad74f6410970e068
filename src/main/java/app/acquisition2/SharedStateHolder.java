package app.acquisition2;

/**
 * The process-wide acquisition controller that start-up, session sync and the lifecycle observer
 * drive.
 */
public abstract class SharedStateHolder {
    public static final AcquisitionController DEFAULT_CONTROLLER = new AcquisitionController();
}
