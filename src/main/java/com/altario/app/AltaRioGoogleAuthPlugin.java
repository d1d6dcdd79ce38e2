/*
 * Gets a Google ID token for the web layer through a Capacitor plugin and resolves the JS call
 * with the token and basic profile fields. signIn validates the client ID and then goes straight
 * to the Google Sign-In account picker, which is launched as an activity whose result returns to
 * legacyGoogleSignInCallback. The Credential Manager methods form a chain: first the Sign in with
 * Google option, then the Google ID option after a cancellation, then the account picker after a
 * no-credential error. Both paths resolve with the same payload keys, and their error helpers map
 * cancellation to the same message.
 */
package com.altario.app;

import android.os.CancellationSignal;
import android.util.Log;

import androidx.activity.result.ActivityResult;
import androidx.appcompat.app.AppCompatActivity;
import androidx.credentials.Credential;
import androidx.credentials.CredentialManager;
import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.CustomCredential;
import androidx.credentials.GetCredentialRequest;
import androidx.credentials.GetCredentialResponse;
import androidx.credentials.exceptions.GetCredentialException;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.google.android.libraries.identity.googleid.GetGoogleIdOption;
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption;
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;

import java.util.Objects;
import java.util.concurrent.Executor;

@CapacitorPlugin(name = "AltaRioGoogleAuth")
public class AltaRioGoogleAuthPlugin extends Plugin {
    private static final String TAG = "AltaRioGoogleAuth";

    @PluginMethod
    public void signIn(PluginCall call) {
        // cleanText turns a missing clientId into an empty string, so absent, null and blank
        // values all reach the rejection.
        String clientId = cleanText(call.getString("clientId"));
        if (clientId.isEmpty()) {
            call.reject("Google sign-in is not configured yet.");
            return;
        }

        // Use the legacy account picker directly for this native bridge.
        requestLegacyGoogleSignIn(call, clientId);
    }

    /**
     * Asks Credential Manager for the Sign in with Google credential. A cancellation-type error
     * moves on to requestGoogleIdFallback instead of failing, and any other error rejects the
     * call.
     */
    private void requestExplicitGoogleSignIn(PluginCall call, CredentialManager credentialManager, String clientId) {
        GetSignInWithGoogleOption signInWithGoogleOption = new GetSignInWithGoogleOption.Builder(clientId).build();
        GetCredentialRequest request = new GetCredentialRequest.Builder()
            .addCredentialOption(signInWithGoogleOption)
            .build();
        AppCompatActivity activity = getActivity();
        // Throws at once if the plugin has no activity, before any request is made.
        Objects.requireNonNull(activity);
        // Posts Credential Manager callbacks to the activity's UI thread, so the follow-up steps,
        // which start new UI flows, begin on the main thread.
        Executor executor = command -> activity.runOnUiThread(command);
        credentialManager.getCredentialAsync(
            getActivity(),
            request,
            new CancellationSignal(),
            executor,
            new CredentialManagerCallback<GetCredentialResponse, GetCredentialException>() {
                @Override
                public void onResult(GetCredentialResponse result) {
                    handleCredentialResult(call, result);
                }

                @Override
                public void onError(GetCredentialException error) {
                    logCredentialError("explicit", error);
                    if (isCredentialCancellation(error)) {
                        requestGoogleIdFallback(call, credentialManager, clientId);
                        return;
                    }
                    call.reject(googleCredentialError(error));
                }
            }
        );
    }

    /**
     * Second attempt with the Google ID option, offering all Google accounts rather than only
     * those already authorized, and with automatic selection turned off. A no-credential error
     * drops to the account picker, and other errors reject.
     */
    private void requestGoogleIdFallback(PluginCall call, CredentialManager credentialManager, String clientId) {
        GetGoogleIdOption googleIdOption = new GetGoogleIdOption.Builder()
            .setServerClientId(clientId)
            .setFilterByAuthorizedAccounts(false)
            .setAutoSelectEnabled(false)
            .build();
        GetCredentialRequest request = new GetCredentialRequest.Builder()
            .addCredentialOption(googleIdOption)
            .build();
        AppCompatActivity activity = getActivity();
        Objects.requireNonNull(activity);
        Executor executor = command -> activity.runOnUiThread(command);
        credentialManager.getCredentialAsync(
            getActivity(),
            request,
            new CancellationSignal(),
            executor,
            new CredentialManagerCallback<GetCredentialResponse, GetCredentialException>() {
                @Override
                public void onResult(GetCredentialResponse result) {
                    handleCredentialResult(call, result);
                }

                @Override
                public void onError(GetCredentialException error) {
                    logCredentialError("fallback", error);
                    if (isNoCredential(error)) {
                        requestLegacyGoogleSignIn(call, clientId);
                        return;
                    }
                    call.reject(googleCredentialError(error));
                }
            }
        );
    }

    private void requestLegacyGoogleSignIn(PluginCall call, String clientId) {
        // Keeps the call alive across the activity launch, because the result arrives later in
        // legacyGoogleSignInCallback. That callback's finally block releases it.
        call.setKeepAlive(true);
        GoogleSignInOptions options = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
            .requestEmail()
            .requestProfile()
            .requestIdToken(clientId)
            .build();
        GoogleSignInClient client = GoogleSignIn.getClient(getActivity(), options);
        Log.i(TAG, "Launching Google Sign-In client flow.");
        // The name must match the @ActivityCallback method, since Capacitor routes the activity
        // result to the method with that name.
        startActivityForResult(call, client.getSignInIntent(), "legacyGoogleSignInCallback");
    }

    @ActivityCallback
    private void legacyGoogleSignInCallback(PluginCall call, ActivityResult result) {
        // Nothing can be settled without a saved call, so the result is ignored.
        if (call == null) return;
        Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(result.getData());
        try {
            GoogleSignInAccount account = task.getResult(ApiException.class);
            String token = cleanText(account.getIdToken());
            if (token.isEmpty()) {
                call.reject("Google sign-in did not return an account token.");
                return;
            }
            JSObject data = new JSObject();
            data.put("credential", token);
            data.put("idToken", token);
            data.put("email", account.getEmail());
            data.put("displayName", account.getDisplayName());
            data.put("givenName", account.getGivenName());
            data.put("familyName", account.getFamilyName());
            call.resolve(data);
        } catch (ApiException error) {
            Log.w(
                TAG,
                "Legacy Google Sign-In fallback failed."
                    + " status=" + error.getStatusCode()
                    + " message=" + cleanText(error.getMessage()),
                error
            );
            call.reject(legacyGoogleSignInError(error));
        } finally {
            // Runs on every path, including the early return for a missing token, so the
            // kept-alive call is always released after it is settled.
            call.setKeepAlive(false);
        }
    }

    /**
     * Accepts only a CustomCredential of one of the two Google ID token types and then parses its
     * data bundle into a GoogleIdTokenCredential. Parsing errors are reported as an invalid token
     * instead of being thrown.
     */
    private void handleCredentialResult(PluginCall call, GetCredentialResponse result) {
        Credential credential = result.getCredential();
        if (!(credential instanceof CustomCredential)) {
            call.reject("Google sign-in returned an unsupported credential.");
            return;
        }
        CustomCredential customCredential = (CustomCredential) credential;
        String type = customCredential.getType();
        boolean isGoogleToken =
            "com.google.android.libraries.identity.googleid.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL".equals(type) ||
            "com.google.android.libraries.identity.googleid.TYPE_GOOGLE_ID_TOKEN_SIWG_CREDENTIAL".equals(type);
        if (!isGoogleToken) {
            call.reject("Google sign-in returned an unsupported credential.");
            return;
        }
        try {
            GoogleIdTokenCredential googleCredential = GoogleIdTokenCredential.createFrom(customCredential.getData());
            JSObject data = new JSObject();
            // The token is sent under both credential and idToken, the same keys the
            // account-picker path uses.
            data.put("credential", googleCredential.getIdToken());
            data.put("idToken", googleCredential.getIdToken());
            data.put("email", googleCredential.getEmail());
            data.put("displayName", googleCredential.getDisplayName());
            data.put("givenName", googleCredential.getGivenName());
            data.put("familyName", googleCredential.getFamilyName());
            call.resolve(data);
        } catch (IllegalArgumentException | NullPointerException error) {
            call.reject("Google sign-in returned an invalid account token.");
        }
    }

    /**
     * Cancellation gets a fixed message. Otherwise Credential Manager's own message is used, with
     * a generic fallback when that message is blank.
     */
    private String googleCredentialError(GetCredentialException error) {
        if (isCredentialCancellation(error)) {
            return "Google sign-in was cancelled.";
        }
        String message = cleanText(error.getMessage());
        if (!message.isEmpty()) return message;
        return "Google sign-in could not finish on this device.";
    }

    private boolean isCredentialCancellation(GetCredentialException error) {
        // Matches on a substring of the lowercased exception type, so any type containing "cancel"
        // counts.
        return cleanText(error.getType()).toLowerCase().contains("cancel");
    }

    /**
     * Type and message are checked separately: a type containing either spelling, with or without
     * the underscore, or a message saying "no credentials" counts as no credential.
     */
    private boolean isNoCredential(GetCredentialException error) {
        String type = cleanText(error.getType()).toLowerCase();
        String message = cleanText(error.getMessage()).toLowerCase();
        return type.contains("no_credential") || type.contains("nocredential") || message.contains("no credentials");
    }

    /**
     * Same mapping as googleCredentialError, but cancellation is recognized by the Play services
     * status code instead of the exception type.
     */
    private String legacyGoogleSignInError(ApiException error) {
        if (error.getStatusCode() == GoogleSignInStatusCodes.SIGN_IN_CANCELLED) {
            return "Google sign-in was cancelled.";
        }
        String message = cleanText(error.getMessage());
        if (!message.isEmpty()) return message;
        return "Google sign-in could not finish on this device.";
    }

    /**
     * mode names the step that failed, either explicit or fallback, in the warning.
     */
    private void logCredentialError(String mode, GetCredentialException error) {
        Log.w(
            TAG,
            "Google credential " + mode + " failed."
                + " type=" + cleanText(error.getType())
                + " message=" + cleanText(error.getMessage()),
            error
        );
    }

    /**
     * Null becomes empty and surrounding whitespace is trimmed, so callers can test isEmpty or
     * call toLowerCase without a null check.
     */
    private String cleanText(String value) {
        return value == null ? "" : value.trim();
    }
}
