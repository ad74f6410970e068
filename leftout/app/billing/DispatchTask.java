// Lines moved out of src/main/java/app/billing/DispatchTask.java: the default kind (InMobi ad SDK
// internals under shortened names, com.inmobi.media.ok_2 and pk_2, with a receipt.ReceiptRecord),
// which no app code constructs, with its imports. Not compiled.

import com.inmobi.media.ok_2;
import com.inmobi.media.pk_2;
import app.receipt.ReceiptRecord;

            /**
             * The default kind unpacks all five fields by position: target as a Context, primary
             * and secondary as longs, argument as ok_2 and payload as a ReceiptRecord. It passes
             * them to pk_2.b in that order, and a field holding another type fails with
             * ClassCastException at its cast.
             */
            default:
                Context context = (Context) this.target;
                long firstValue = this.primary;
                long secondValue = this.secondary;
                ok_2 config = (ok_2) this.argument;
                ReceiptRecord receiptRecord = (ReceiptRecord) this.payload;
                pk_2.b(context, firstValue, secondValue, config, receiptRecord);
                return;

// Kind 2, moved out as well: the reply of a password change, written against a ChangePasswordViewModel
// with an obfuscated LiveData (androidx.lifecycle.d0_2) and a PasswordChangeController holder; no app
// code builds it (callbacks.PasswordResultCallback and ChangePasswordViewModel.onPasswordResult do
// this job). Its imports:

import com.fenrivel.haloswan.auth.account.HaloAccountPasswordApi;
import com.fenrivel.haloswan.ui.ChangePasswordState;
import com.fenrivel.haloswan.ui.ChangePasswordViewModel;
import app.adapter.TaggedAdapter;
import app.glue.PasswordChangeController;

            /**
             * Kind 2 reads target as a PasswordChangeController, argument as the Mode of the
             * submitted change, and payload as a TaggedAdapter whose delegate holds the reply's
             * ErrorCode.
             */
            case 2:
                PasswordChangeController controller = (PasswordChangeController) this.target;
                HaloAccountPasswordApi.Mode mode = (HaloAccountPasswordApi.Mode) this.argument;
                TaggedAdapter response = (TaggedAdapter) this.payload;
                ChangePasswordViewModel viewModel = (ChangePasswordViewModel) controller.viewModel;
                androidx.lifecycle.d0_2 uiState = viewModel.uiState;
                /**
                 * primary must equal viewModel.requestId; when it doesn't, nothing is touched and
                 * control falls through to the final return.
                 */
                if (this.primary == viewModel.requestId) {
                    long currentGeneration = viewModel.authManager.currentGeneration();
                    ChangePasswordViewModel.UiError sessionExpired = ChangePasswordViewModel.UiError.SESSION_EXPIRED;
                    // secondary is checked against the auth manager's current generation. On a
                    // mismatch the session is dropped and SESSION_EXPIRED is shown as a load
                    // error, whatever the error code says.
                    if (this.secondary != currentGeneration) {
                        viewModel.activeRequest = null;
                        viewModel.session = null;
                        uiState.k(ChangePasswordState.ofLoadError(sessionExpired));
                        return;
                    }
                    // activeRequest is cleared before the error code is examined, so every branch
                    // below runs with it already null.
                    viewModel.activeRequest = null;
                    // The mapping goes by ordinal, so reordering the ErrorCode constants changes
                    // which UiError each reply shows; for example, ordinal 0 gives
                    // CURRENT_PASSWORD_INCORRECT and ordinal 5 gives NETWORK.
                    switch (((HaloAccountPasswordApi.ErrorCode) response.delegate).ordinal()) {
                        case 0:
                            uiState.k(ChangePasswordState.ofSubmitError(mode,
                                    ChangePasswordViewModel.UiError.CURRENT_PASSWORD_INCORRECT));
                            return;
                        case 1:
                            // Ordinal 1 reports against Mode.CHANGE instead of the submitted mode,
                            // paired with PASSWORD_MODE_CHANGED.
                            uiState.k(ChangePasswordState.ofSubmitError(HaloAccountPasswordApi.Mode.CHANGE,
                                    ChangePasswordViewModel.UiError.PASSWORD_MODE_CHANGED));
                            return;
                        case 2:
                            // Ordinal 2 drops the session and shows SESSION_EXPIRED as a load
                            // error, the same outcome as a generation mismatch.
                            viewModel.session = null;
                            uiState.k(ChangePasswordState.ofLoadError(sessionExpired));
                            return;
                        case 3:
                            uiState.k(ChangePasswordState.ofSubmitError(mode,
                                    ChangePasswordViewModel.UiError.INVALID_INPUT));
                            return;
                        case 4:
                            uiState.k(ChangePasswordState.ofSubmitError(mode,
                                    ChangePasswordViewModel.UiError.RATE_LIMITED));
                            return;
                        case 5:
                            uiState.k(ChangePasswordState.ofSubmitError(mode, ChangePasswordViewModel.UiError.NETWORK));
                            return;
                        case 6:
                            uiState.k(ChangePasswordState.ofSubmitError(mode, ChangePasswordViewModel.UiError.SERVER));
                            return;
                        // Any ordinal above 6 lands here as UNKNOWN.
                        default:
                            uiState.k(ChangePasswordState.ofSubmitError(mode, ChangePasswordViewModel.UiError.UNKNOWN));
                            return;
                    }
                }
                /**
                 * Reached only when the request id did not match.
                 */
                return;
