/*
 * Decides whether an installation auth token must be refreshed, which it must when the token is
 * empty or expires within one hour.
 */
package installation;

import android.text.TextUtils;

import app.auth.nativeflow.RequestContext;

import registration.OfferIdentity;

import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

public final class InstallationTokenValidator {
      public static InstallationTokenValidator instance;
      public final RequestContext store;
   
      public static final Pattern fidPattern = Pattern.compile("\\AA[\\w-]{38}\\z");
   
      public static final long expirySeconds = TimeUnit.HOURS.toSeconds(1L);
   
      public final boolean needsRefresh(OfferIdentity data) {
          if (!TextUtils.isEmpty(data.authToken)) {
              // Expiry is the issue time plus the lifetime in seconds. Issued at 1000 with 7200
              // gives 8200: at now 4000, 4200 remain and no refresh is needed; at now 5000, only
              // 3200 remain and a refresh is due.
              long day = data.issuedAtSeconds + data.expiresInSeconds;
              return day - TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis()) < expirySeconds;
          } else {
              return true;
          }
      }
   
      public InstallationTokenValidator(RequestContext store) {
        this.store = store;
    }

}
