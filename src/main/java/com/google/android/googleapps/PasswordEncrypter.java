package com.google.android.googleapps;

import android.content.ContentResolver;
import android.database.ContentObserver;
import android.os.Handler;
import android.provider.Gservices;
import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

import javax.crypto.Cipher;

/**
 * Encrypts passwords for the auth server with the sign-in server's public key, which it watches
 * for in Gservices, and hashes them for the accounts table. Like ServicesWatcher, it loads at
 * start and again on each change; the first time a key is loaded it runs the given Runnable.
 */
class PasswordEncrypter extends ContentObserver {
    private static final String TAG = "GoogleLoginService.PasswordEncrypter";

    /** Gservices key of the server's public key: base64 of its X.509 encoding. */
    static final String PUBLIC_KEY_SETTING = "google_login_public_key";
    private static final String CIPHER = "RSA/ECB/OAEPWithSHA-1AndMGF1Padding";

    private final ContentResolver mResolver;
    private final Runnable mOnFirstKey;
    private volatile PublicKey mKey = null;

    PasswordEncrypter(ContentResolver resolver, Handler handler, Runnable onFirstKey) {
        super(handler);
        mResolver = resolver;
        mOnFirstKey = onFirstKey;

        // run a load at start
        handler.post(new Runnable() {
            public void run() {
                onChange(false);
            }
        });
        resolver.registerContentObserver(Gservices.CONTENT_URI, false, this);
    }

    public void unregister() {
        mResolver.unregisterContentObserver(this);
    }

    @Override
    public void onChange(boolean selfChange) {
        boolean first = (mKey == null);
        String encoded = Gservices.getString(mResolver, PUBLIC_KEY_SETTING);
        if (encoded == null) {
            return;
        }
        try {
            mKey = KeyFactory.getInstance("RSA").generatePublic(
                    new X509EncodedKeySpec(Base64.getDecoder().decode(encoded)));
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            Log.w(TAG, "bad public key in " + PUBLIC_KEY_SETTING, e);
            return;
        }
        if (first) {
            mOnFirstKey.run();
        }
    }

    /**
     * Encrypts "username NUL password" for the auth server's EncryptedPasswd parameter.
     */
    String encryptPassword(String username, String password) {
        try {
            Cipher cipher = Cipher.getInstance(CIPHER);
            cipher.init(Cipher.ENCRYPT_MODE, mKey);
            byte[] plain = (username + "\u0000" + password).getBytes(StandardCharsets.UTF_8);
            return Base64.getEncoder().encodeToString(cipher.doFinal(plain));
        } catch (GeneralSecurityException e) {
            throw new RuntimeException("can't encrypt the password of " + username, e);
        }
    }

    /** The salted SHA-1 hash, in hex, kept in the accounts table's sha1hash column. */
    static String hashPassword(String username, String password) {
        try {
            MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
            byte[] digest = sha1.digest(
                    (username + "\u0000" + password).getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (GeneralSecurityException e) {
            throw new AssertionError(e);
        }
    }
}
