/*
 * Attaches a bearer token from AuthManager to each OkHttp request and retries once after a 401.
 * One 35-second Deadline bounds the whole call: the first token fetch, the wait for the shared
 * refresh lock, the refresh fetch and the awaited callbacks. The session generation is compared
 * with the value read at entry at several points, and any mismatch ends the call with an
 * IOException rather than sending a request. On a 401, refreshes across all instances go one at a
 * time through the companion's single-permit semaphore. awaitToken turns the callback-based
 * fetchAccessToken into a blocking call.
 */
package app.auth

import app.base.ResultCallback
import app.base2.ExceptionLogger
import app.util.Deadline
import com.fenrivel.haloswan.SwanApplication
import com.fenrivel.haloswan.auth.AuthTokenResult
import okhttp3.Interceptor
import okhttp3.Response
import java.io.IOException
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Semaphore
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference

class AuthInterceptor : Interceptor {
    @JvmField
    val sessionHolder: AuthManager = AuthManager.getInstance()

    @JvmField
    val timeoutMillis = 35000L

    override fun intercept(chain: Interceptor.Chain): Response {
        val realChain = chain
        val request = realChain.request()
        val authManager = sessionHolder
        // A call with no login fails before anything goes to the network.
        if (!authManager.isLoggedIn()) {
            throw IOException("No authenticated Halo session")
        }

        // The budget is shared by all later steps: if the first fetch takes 30 s, only 5 s are
        // left for the lock and the refresh.
        val deadline = Deadline.ofMillis(timeoutMillis)
        val generation = authManager.currentGeneration()
        val generationClass = Generation::class
        // Requests with no Generation tag skip this check; tagged ones must match the generation
        // read above.
        val requestGeneration = request.tag(generationClass.java)
        if (requestGeneration != null && requestGeneration.value != generation) {
            throw IOException("Authenticated session changed before queued request")
        }

        val firstToken = awaitToken(deadline, generation, AuthAttempt(this, deadline, 0))
        var token = firstToken.token
        // If the fetch returned no token and the session is unchanged, the stored access token is
        // used instead.
        if (token == null && authManager.currentGeneration() == generation) {
            token = authManager.getAccessToken()
        }
        if (token == null) {
            throw IOException("Unable to obtain authenticated token: ${firstToken.status}")
        }
        // Both the fetch result's generation and the live generation must still equal the one read
        // at entry.
        if (firstToken.generation != generation || authManager.currentGeneration() != generation) {
            throw IOException("Authenticated session changed before request")
        }

        val authenticatedBuilder = request.newBuilder()
        authenticatedBuilder.header("Authorization", "Bearer $token")
        val response = realChain.proceed(authenticatedBuilder.build())
        // Every status other than 401 is returned unchanged, including other errors.
        if (response.code != 401) {
            return response
        }

        // The semaphore lives in the companion object, so it allows one refresh at a time across
        // every interceptor instance.
        val semaphore = refreshLock
        var acquired = false
        val retryResult = try {
            val remainingMillis = deadline.remainingMillis()
            // If no time is left or the lock is not obtained in time, the open 401 response goes
            // back to the caller.
            if (remainingMillis == 0L || !semaphore.tryAcquire(remainingMillis, TimeUnit.MILLISECONDS)) {
                return response
            }
            // Set only after tryAcquire succeeds, so the finally block releases only a permit this
            // thread holds.
            acquired = true
            try {
                // If the session changed while this thread waited, STALE_GENERATION makes the
                // check below return the 401.
                if (authManager.currentGeneration() != generation) {
                    AuthResult(AuthTokenResult.Status.STALE_GENERATION, null, generation)
                } else {
                    val currentToken = authManager.getAccessToken()
                    // If another thread refreshed while this one waited, the stored token differs
                    // from the one sent and is reused without fetching. For example, sent A and
                    // stored B gives SUCCESS with B.
                    if (currentToken != null && token != currentToken) {
                        AuthResult(AuthTokenResult.Status.SUCCESS, currentToken, generation)
                    } else {
                        // Otherwise attempt 1 runs the refresh fetch.
                        awaitToken(deadline, generation, AuthAttempt(this, deadline, 1))
                    }
                }
            } catch (_: InterruptedException) {
                // The interrupt flag is restored, and TRANSIENT makes the code below return the
                // 401.
                Thread.currentThread().interrupt()
                AuthResult(AuthTokenResult.Status.TRANSIENT, null, generation)
            }
        } catch (_: InterruptedException) {
            Thread.currentThread().interrupt()
            AuthResult(AuthTokenResult.Status.TRANSIENT, null, generation)
        } finally {
            if (acquired) {
                semaphore.release()
            }
        }

        val newToken = retryResult.token
        val newGeneration = retryResult.generation
        // On any failure the original 401 is returned still open. That includes a result whose
        // generation no longer matches.
        if (retryResult.status != AuthTokenResult.Status.SUCCESS ||
            newToken == null ||
            authManager.currentGeneration() != newGeneration
        ) {
            return response
        }
        // The 401 is closed here because the retry replaces it.
        response.close()
        // After the close, a changed session throws, so the closed response is never returned.
        if (authManager.currentGeneration() != generation || newGeneration != generation) {
            throw IOException("Authenticated session changed before retry")
        }
        val retryBuilder = request.newBuilder()
        retryBuilder.header("Authorization", "Bearer $newToken")
        // Only one retry is made; a second 401 reaches the caller as it is.
        val retryResponse = realChain.proceed(retryBuilder.build())
        if (retryResponse.code == 401) {
            // Only touches ExceptionLogger; the value is not used.
            ExceptionLogger.DEFAULT_LEVEL
        }
        return retryResponse
    }

    companion object {
        @JvmField
        val refreshLock = Semaphore(1)

        /**
         * Blocks until the callback fills the holder or the deadline passes. If the holder is
         * still empty, it returns TRANSIENT for the caller's generation.
         */
        @JvmStatic
        fun awaitToken(
            deadline: Deadline,
            generation: Long,
            attempt: AuthAttempt,
        ): AuthResult {
            val resultHolder = AtomicReference<AuthResult>()
            val latch = CountDownLatch(1)
            val callback = ResultCallback(14, resultHolder, latch)
            // Attempts 0 and 1 differ only in the fifth argument to fetchAccessToken, false
            // against true; maxOf(0, 2) is 2. The state's JSON is saved first so a failed refresh
            // can restore it; if that throws, the fetch still goes ahead with null.
            if (attempt.attempt == 0) {
                val attemptDeadline = attempt.client
                val authManager = attempt.request.sessionHolder
                val context = SwanApplication.appContext
                val authState = authManager.authState
                // The counter is cast to AtomicLong, so any other type fails with
                // ClassCastException.
                val sequence = (authManager.generationHolder.counter as AtomicLong).get()
                var accountId: String? = null
                if (authState != null) {
                    try {
                        accountId = authState.jsonSerializeString()
                    } catch (_: Exception) {
                    }
                }
                authManager.fetchAccessToken(context, authState, sequence, attemptDeadline, false, 2, 0, accountId, callback)
            } else {
                val attemptDeadline = attempt.client
                val authManager = attempt.request.sessionHolder
                val context = SwanApplication.appContext
                val authState = authManager.authState
                val sequence = (authManager.generationHolder.counter as AtomicLong).get()
                var accountId: String? = null
                if (authState != null) {
                    try {
                        accountId = authState.jsonSerializeString()
                    } catch (_: Exception) {
                    }
                }
                authManager.fetchAccessToken(context, authState, sequence, attemptDeadline, true, maxOf(0, 2), 0, accountId, callback)
            }
            try {
                val remainingMillis = deadline.remainingMillis()
                // An expired deadline skips the wait, so only a result stored during
                // fetchAccessToken itself is seen.
                if (remainingMillis > 0) {
                    latch.await(remainingMillis, TimeUnit.MILLISECONDS)
                }
            } catch (_: InterruptedException) {
                // The interrupt flag is restored and the method still reads whatever result is in
                // the holder.
                Thread.currentThread().interrupt()
            }
            return resultHolder.get() ?: AuthResult(AuthTokenResult.Status.TRANSIENT, null, generation)
        }
    }
}
