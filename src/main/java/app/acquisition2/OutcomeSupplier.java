package app.acquisition2;

/** The storage slot of an AcquisitionController (AcquisitionController.storage). */
public final class OutcomeSupplier {
    public OutcomeSupplier() {
    }
}
