/*
 * Supplies a Cognito user pool ID token, logging in with token as the username and secret as the
 * password when no token is held. getAuthToken returns the token from memory or Persistence and
 * falls back to forcedLogin, which callers also use after a token was rejected. loggingIn lets one
 * caller run the login while the others poll for up to about ten seconds. The handler callbacks
 * store the new token and clear loggingIn on success, failure, an MFA request or a challenge.
 */
package net.pelvevik.android.core;

import android.content.Context;
import android.util.Log;

import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoDevice;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUser;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserPool;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserSession;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations.AuthenticationContinuation;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations.AuthenticationDetails;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations.ChallengeContinuation;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations.MultiFactorAuthenticationContinuation;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.handlers.AuthenticationHandler;
import com.amazonaws.regions.Regions;

import java.util.concurrent.atomic.AtomicBoolean;

public class Authenticator {
    private final Context applicationContext;
    private final String token;
    private final String secret;
    private final Persistence persistence;

    /**
     * Set true only by the compareAndSet in forcedLogin, and set false again by the handler
     * callbacks.
     */
    public final AtomicBoolean loggingIn = new AtomicBoolean(false);

    /**
     * Null until it is loaded from Persistence or set by onSuccess; the rest of the class reads it
     * outside the lock.
     */
    private String authToken = null;

    public Authenticator(Context applicationContext, String token, String secret, Persistence persistence) {
        this.applicationContext = applicationContext;
        this.token = token;
        this.secret = secret;
        this.persistence = persistence;
    }

    public String getAuthToken() {
        // The lock covers only the lazy load; when storage has no token the field stays null and
        // the next call reads storage again.
        synchronized(this) {
            if (authToken == null) {
                // Grab from local storage if no auth token has been requested in this running instance
                authToken = persistence.getStoredAuthToken(applicationContext);
            }
        }

        // A login in progress sends the caller to forcedLogin to wait, so it gets the token being
        // fetched rather than the one being replaced.
        if (authToken == null || loggingIn.get()) {
            // No auth token yet or the login process is happening right now.
            return forcedLogin();
        } else {
            return authToken;
        }
    }

    public String forcedLogin() {
        // Called by external processes to guarantee that there is a current login (e.g. when old auth token fails on AWS)
        if (loggingIn.compareAndSet(false, true)) {
            login();
        } else {
            waitForLoggingIn();
        }

        // Returns whatever authToken holds when login returns or the wait ends, which can be the
        // old token or null if no login has succeeded.
        return authToken;
    }

    private void waitForLoggingIn() {
        int waitCount = 0;
        // waitCount++ < 20 with 500 ms sleeps allows at most 20 rounds, about 10 seconds, and
        // leaves early once loggingIn turns false.
        while (loggingIn.get() && waitCount++ < 20) {
            Log.i("AUTH", "waiting for user to be logged in");
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                Log.i("AUTH", "Sleep interupted while waiting to retry login", e);
            }
        }
    }

    private void login() {
        Log.i("AUTH", "Logging in");

        CognitoUserPool userPool = new CognitoUserPool(
                applicationContext,
                BuildConfig.USER_POOL_ID,
                BuildConfig.CLIENT_ID,
                BuildConfig.CLIENT_SECRET,
                Regions.fromName(BuildConfig.REGION));

        // The token field is the Cognito username here; getSession reports through
        // authenticationHandler.
        CognitoUser cognitoUser = userPool.getUser(this.token);
        cognitoUser.getSession(authenticationHandler);
    }

    private final AuthenticationHandler authenticationHandler = new AuthenticationHandler() {

        @Override
        public void onSuccess(CognitoUserSession userSession, CognitoDevice newDevice) {
            // Callers get the ID token's JWT string, not the access token.
            authToken = userSession.getIdToken().getJWTToken();
            // authToken is written before loggingIn clears, so a waiter that sees false reads the
            // new value.
            loggingIn.set(false);
            persistence.persistAuthToken(applicationContext, authToken);
        }

        @Override
        public void getAuthenticationDetails(AuthenticationContinuation authenticationContinuation, String userId) {
            Log.i("AUTH", "Authentication continuation");
            AuthenticationDetails authenticationDetails = new AuthenticationDetails(token, secret, null);
            authenticationContinuation.setAuthenticationDetails(authenticationDetails);
            authenticationContinuation.continueTask();
        }

        @Override
        public void getMFACode(MultiFactorAuthenticationContinuation multiFactorAuthenticationContinuation) {
            // MFA is never answered, so the login ends here and a later one can start.
            Log.w("AUTH", "Asked for MFA code");
            loggingIn.set(false);
        }

        @Override
        public void onFailure(Exception exception) {
            // User sign-in failed
            Log.e("AUTH", "Authentication failed", exception);
            loggingIn.set(false);

            PelveVik pelveVik = PelveVik.getInstance();
            // Only a message containing this text reports a startup failure; other failures only
            // log and keep any earlier authToken.
            if (pelveVik != null && exception.getMessage() != null
                    && exception.getMessage().contains("Incorrect username or password")) {
                pelveVik.startUpFailure("Invalid credentials");
            }
        }

        @Override
        public void authenticationChallenge(ChallengeContinuation continuation) {
            // The challenge is never continued, so the login ends here and a later one can start.
            Log.w("AUTH", "Authentication challenge");
            loggingIn.set(false);
        }
    };
}
