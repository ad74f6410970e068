/*
 * Receives the outcome of a credential request and turns it into a call on the host HaloCallbacks.
 * A Google ID token goes to signInWithGoogle. A user cancellation goes to the JalsaNoActivity held
 * in host.target. Every other outcome goes to onUnavailable with a reason. Both handlers stop once
 * the cancellation signal is cancelled, and otherwise clear owner.target first. buildProbeFields
 * separately builds an ordered, read-only map from the same instance fields.
 */
package app.probe;

import app.ui2.HaloCallbacks;

import android.app.Activity;
import android.os.CancellationSignal;

import androidx.credentials.exceptions.GetCredentialCancellationException;
import androidx.credentials.exceptions.GetCredentialException;
import androidx.credentials.exceptions.GetCredentialProviderConfigurationException;
import androidx.credentials.exceptions.GetCredentialUnsupportedException;
import androidx.credentials.exceptions.NoCredentialException;

import com.fenrivel.haloswan.ui.auth.JalsaNoActivity;
import com.fenrivel.haloswan.ui.auth.provider.GoogleCredentialCoordinator;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import androidx.credentials.Credential;
import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.CustomCredential;
import androidx.credentials.GetCredentialResponse;

import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;

public final class CredentialCallback implements CredentialManagerCallback<GetCredentialResponse, GetCredentialException> {
  /**
   * The fields are typed Object and cast at each use: the handlers read them as HaloCallbacks,
   * CancellationSignal and Activity, while buildProbeFields reads several of them as Strings.
   */
  public Object owner;
  public Object cancellationSignal;
  public Object host;
  public boolean requestStarted;
  public Object activity;
  public String probeId;
  public String branch;

  public CredentialCallback(
      HaloCallbacks owner,
      CancellationSignal cancellationSignal,
      HaloCallbacks host,
      boolean requestStarted,
      Activity activity,
      String probeId,
      String branch) {
    this.owner = owner;
    this.cancellationSignal = cancellationSignal;
    this.host = host;
    this.requestStarted = requestStarted;
    this.activity = activity;
    this.probeId = probeId;
    this.branch = branch;
  }

  @Override
  public void onError(GetCredentialException obj) {
    GetCredentialException getCredentialException = (GetCredentialException) obj;
    HaloCallbacks callbacks = (HaloCallbacks) this.host;
    // A cancelled request returns before owner.target is cleared, so no state changes.
    if (((CancellationSignal) this.cancellationSignal).isCanceled()) {
      return;
    }
    HaloCallbacks credentialCompletionCallbacks = (HaloCallbacks) this.owner;
    credentialCompletionCallbacks.target = null;
    // A user cancellation cancels any pending retry and notifies the view model; it is not
    // reported through onUnavailable.
    if (getCredentialException instanceof GetCredentialCancellationException) {
      JalsaNoActivity uiView = (JalsaNoActivity) callbacks.target;
      int unsetCode = JalsaNoActivity.UNSET_CODE;
      uiView.cancelPendingRetry();
      uiView.viewModel.onCredentialRequestCancelled();
      return;
    }
    // Retry once without the first request's restrictions when no credential was found.
    if (this.requestStarted && (getCredentialException instanceof NoCredentialException)) {
      // The retry passes false where this callback received requestStarted, and hands over the
      // same host callbacks.
      credentialCompletionCallbacks.requestCredential(
          (Activity) this.activity, this.probeId, this.branch, false, callbacks);
      return;
    }
    GoogleCredentialCoordinator.UnavailableReason unavailableReason;
    // A NoCredentialException reaches this point only when requestStarted is false.
    if (getCredentialException instanceof NoCredentialException) {
      unavailableReason = GoogleCredentialCoordinator.UnavailableReason.NO_CREDENTIAL;
    } else if (getCredentialException instanceof GetCredentialProviderConfigurationException
        || getCredentialException instanceof GetCredentialUnsupportedException) {
      unavailableReason =
          GoogleCredentialCoordinator.UnavailableReason.CREDENTIAL_PROVIDER_UNAVAILABLE;
    } else {
      // Any other exception type, including subclasses not listed above, is reported as
      // REQUEST_FAILED.
      unavailableReason = GoogleCredentialCoordinator.UnavailableReason.REQUEST_FAILED;
    }
    getCredentialException.getClass();
    unavailableReason.toString();
    getCredentialException.getMessage();
    callbacks.onUnavailable(unavailableReason);
  }

  @Override
  public void onResult(GetCredentialResponse obj) {
    GetCredentialResponse response = (GetCredentialResponse) obj;
    HaloCallbacks credentialCompletionCallbacks = (HaloCallbacks) this.owner;
    CancellationSignal cancellationSignal = (CancellationSignal) this.cancellationSignal;
    HaloCallbacks callbacks = (HaloCallbacks) this.host;
    if (cancellationSignal.isCanceled()) {
      return;
    }
    // Cleared before parsing, so it is cleared whichever outcome follows.
    credentialCompletionCallbacks.target = null;
    try {
      Credential credential = response.getCredential();
      // Only a custom credential whose type string equals the Google ID token type is parsed. Any
      // other credential is reported as UNSUPPORTED_CREDENTIAL.
      if (credential instanceof CustomCredential
          && "com.google.android.libraries.identity.googleid.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL"
              .equals(credential.getType())) {
        // If createFrom or getIdToken throws, the catch below reports TOKEN_PARSE_FAILED.
        String idToken = GoogleIdTokenCredential.Companion.createFrom(credential.getData()).getIdToken();
        if (idToken != null) {
          // The token is accepted only if it contains a non-whitespace character.
          int length = idToken.length();
          int codePoint;
          // Steps by code point, so a surrogate pair advances i by 2. For " a", index 0 is
          // whitespace and index 1 is 'a', so sign-in proceeds.
          for (int i = 0; i < length; i += Character.charCount(codePoint)) {
            codePoint = idToken.codePointAt(i);
            if (!Character.isWhitespace(codePoint)) {
              callbacks.signInWithGoogle(idToken);
              return;
            }
          }
        }
        // Reached for a null token or one made only of whitespace, such as an empty string or a
        // run of spaces.
        callbacks.onUnavailable(GoogleCredentialCoordinator.UnavailableReason.EMPTY_ID_TOKEN);
        return;
      }
      "Unsupported Google credential response: "
          .concat(credential.getClass().getSimpleName());
      callbacks.onUnavailable(
          GoogleCredentialCoordinator.UnavailableReason.UNSUPPORTED_CREDENTIAL);
    } catch (Exception e) {
      e.getMessage();
      callbacks.onUnavailable(GoogleCredentialCoordinator.UnavailableReason.TOKEN_PARSE_FAILED);
    }
  }

  /**
   * Returns a map only when both ids are canonical UUID strings, otherwise the empty map. Each id
   * is parsed, reformatted and compared ignoring case. An uppercase UUID therefore passes, but
   * 1-2-3-4-5, which parses to 00000001-0002-0003-0004-000000000005, does not.
   */
  public Map buildProbeFields(String flowId, String attemptId) {
    boolean attemptIdValid = false;
    boolean flowIdValid;
    if (flowId != null) {
      try {
        flowIdValid = UUID.fromString(flowId).toString().equalsIgnoreCase(flowId);
      } catch (IllegalArgumentException unused) {
        flowIdValid = false;
      }
    } else {
      flowIdValid = false;
    }
    if (flowIdValid) {
      if (attemptId != null) {
        try {
          attemptIdValid = UUID.fromString(attemptId).toString().equalsIgnoreCase(attemptId);
        } catch (IllegalArgumentException unused2) {
        }
      }
      if (attemptIdValid) {
        LinkedHashMap linkedHashMap = new LinkedHashMap();
        linkedHashMap.put("schema_ver", 1L);
        linkedHashMap.put("flow_id", flowId);
        linkedHashMap.put("attempt_id", attemptId);
        linkedHashMap.put("probe_id", this.probeId);
        linkedHashMap.put("branch", this.branch);
        // These casts need the fields to hold Strings; any other type throws ClassCastException
        // here.
        linkedHashMap.put("target_id", (String) this.cancellationSignal);
        // The flag is stored as the Long 1 or 0, matching the Long type of schema_ver.
        linkedHashMap.put("request_started", Long.valueOf(this.requestStarted ? 1L : 0L));
        linkedHashMap.put("result", (String) this.host);
        linkedHashMap.put("code", (String) this.activity);
        linkedHashMap.put("completion_reason", (String) this.owner);
        return Collections.unmodifiableMap(linkedHashMap);
      }
    }
    return Collections.EMPTY_MAP;
  }

  public CredentialCallback() {}
}
