// Stand-in for Play Games Services v2 (not served): signs this device's one local player in and
// hands out one-time server auth codes; other calls fail with SIGN_IN_REQUIRED until then.
package com.google.android.gms.games;

import android.content.Context;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public class GamesSignInClient {
    static final int SIGN_IN_REQUIRED = 4;
    static volatile boolean signedIn;

    private final Context context;

    GamesSignInClient(Context context) {
        this.context = context;
    }

    public Task<AuthenticationResult> signIn() {
        signedIn = true;
        Player.local(context);
        return Tasks.forResult(new AuthenticationResult(true));
    }

    public Task<String> requestServerSideAccess(String serverClientId, boolean forceRefreshToken) {
        if (!signedIn) return signInRequired();
        return Tasks.forResult(UUID.randomUUID().toString());
    }

    static <T> Task<T> signInRequired() {
        return Tasks.forException(new ApiException(new Status(SIGN_IN_REQUIRED)));
    }
}
