package app.callbacks;

import com.fenrivel.haloswan.ui.model.FirebaseServerResult;

/**
 * Receives a server result, or null when none is available.
 */
public interface JalsaNoUiState {
    /**
     * Implementations must accept null, which means an error or no result.
     */
    void onResult(FirebaseServerResult result);
}
