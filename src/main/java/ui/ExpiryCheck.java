package ui;

/**
 * The action of a dialog's positive button (DialogBuilder.setPositiveButton), run before the
 * dialog is dismissed.
 */
public interface ExpiryCheck {
    void invoke();
}
