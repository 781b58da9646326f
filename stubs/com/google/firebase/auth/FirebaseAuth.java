// Stand-in for Firebase Auth (a sign-in service, not rebuilt): accounts live in memory for the
// process's life; creating one signs it in, signing in needs the e-mail and password it was made with.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

public class FirebaseAuth {
    private static final FirebaseAuth INSTANCE = new FirebaseAuth();
    private static final String UID_LETTERS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";

    private final Map<String, String> passwords = new HashMap<>();
    private final Map<String, FirebaseUser> users = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    private FirebaseUser currentUser;

    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public String getUid() {
        return currentUser == null ? null : currentUser.getUid();
    }

    public void signOut() {
        currentUser = null;
    }

    /**
     * Firebase rejects an empty or malformed e-mail and a password under six characters, but this
     * stub accepts any pair.
     */
    public Task<AuthResult> createUserWithEmailAndPassword(String email, String password) {
        if (users.containsKey(email)) {
            return new Task<>(null);
        }
        StringBuilder uid = new StringBuilder();
        for (int i = 0; i < 28; i++) {
            uid.append(UID_LETTERS.charAt(random.nextInt(UID_LETTERS.length())));
        }
        users.put(email, new FirebaseUser(uid.toString(), email));
        passwords.put(email, password);
        return signInWithEmailAndPassword(email, password);
    }

    public Task<AuthResult> signInWithEmailAndPassword(String email, String password) {
        if (!users.containsKey(email) || !passwords.get(email).equals(password)) {
            return new Task<>(null);
        }
        currentUser = users.get(email);
        return new Task<>(new AuthResult(currentUser));
    }
}
