/* Stand-in for Play services' GoogleSignInClient: opens the sign-in screen; signOut/revokeAccess forget the account. */
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class GoogleSignInClient {
    private final Context context;

    GoogleSignInClient(Context context) { this.context = context.getApplicationContext(); }

    public Intent getSignInIntent() { return new Intent(GoogleSignIn.ACTION_SIGN_IN).setPackage("com.google.android.gms"); }

    /**
     * Does the same as signOut here; Play services also revokes the app's access.
     */
    public Task<Void> revokeAccess() {
        GoogleSignIn.store(context, null);
        return Tasks.forResult(null);
    }

    public Task<Void> signOut() {
        GoogleSignIn.store(context, null);
        return Tasks.forResult(null);
    }
}
