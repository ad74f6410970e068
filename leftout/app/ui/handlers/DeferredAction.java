// Lines moved out of src/main/java/app/ui/handlers/DeferredAction.java: the default kind (InMobi ad
// SDK internals under shortened names, com.inmobi.media.pk_2, with a receipts.ReceiptRecord), which
// no app code constructs, with its imports. Not compiled.

import android.content.Context;
import com.inmobi.media.pk_2;
import app.receipts.ReceiptRecord;

            default: {
                pk_2.b((Context) target, this.sequence, this.requestId, (ReceiptRecord) payload);
                break;
            }

// Kind 0, moved out as well: the success of a password change, written against a ChangePasswordViewModel
// with an obfuscated LiveData (androidx.lifecycle.d0_2) and a PasswordChangeController holder; no app
// code builds it (callbacks.PasswordResultCallback and ChangePasswordViewModel.onPasswordResult do
// this job). Its imports:

import android.app.Application;

import com.fenrivel.haloswan.auth.account.HaloAccountPasswordApi;
import com.fenrivel.haloswan.ui.ChangePasswordState;
import com.fenrivel.haloswan.ui.ChangePasswordViewModel;
import app.glue.PasswordChangeController;
import app.auth.AuthManager;
import app.tasks.TaskQueue;
import app.timing.Timeout;
import app.token.Token;
import java.util.concurrent.atomic.AtomicLong;

            case 0: {
                PasswordChangeController target = (PasswordChangeController) this.target;
                long sequence = this.sequence;
                long requestId = this.requestId;
                HaloAccountPasswordApi.Mode mode = (HaloAccountPasswordApi.Mode) payload;
                ChangePasswordViewModel model = (ChangePasswordViewModel) target.viewModel;
                androidx.lifecycle.d0_2 uiState = model.uiState;
                AuthManager bootstrap = model.authManager;
                // A result for an older view-model generation is ignored entirely.
                if (sequence != model.generation) {
                    break;
                }
                long generation = bootstrap.currentGeneration();
                // If the auth generation changed since the request, the session counts as expired
                // and the pending request and token are cleared.
                if (requestId != generation) {
                    model.pendingRequest = null;
                    model.pendingToken = null;
                    uiState.k(ChangePasswordState.ofLoadError(ChangePasswordViewModel.UiError.SESSION_EXPIRED));
                    break;
                    
                }

                model.pendingRequest = null;
                // CHANGE mode logs out after success. Every other mode fetches a fresh access
                // token instead.
                if (mode == HaloAccountPasswordApi.Mode.CHANGE) {
                    bootstrap.logout();
                } else {
                    Application application = model.application();
                    TaskQueue queue = new TaskQueue(5);
                    Timeout timeout = Timeout.of(35000L);
                    Token token = bootstrap.authState;
                    long generation2 = ((AtomicLong) bootstrap.generationHolder.value).get();
                    String value = null;
                    // An exception while reading the token is swallowed, and the fetch then goes
                    // ahead with a null value.
                    if (token != null) {
                        try {
                            value = token.getValue();
                        } catch (Exception ignored) {
                        }
                    }
                    // Math.max(0, 2) is always 2.
                    bootstrap.fetchAccessToken(application, token, generation2, timeout, true, Math.max(0, 2), 0, value, queue);
                }
                // Success is published in both modes, right after the logout or token fetch has
                // been started.
                uiState.k(new ChangePasswordState(ChangePasswordViewModel.Phase.SUCCESS, mode, ChangePasswordViewModel.UiError.NONE));
                break;
            }
