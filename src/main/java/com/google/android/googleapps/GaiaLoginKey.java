/*
 * Maps each login request field to the exact parameter name sent on the wire, which getWire
 * returns; for example, PASSWORD gives "Passwd" and CAPTCHA_ANSWER gives "logincaptcha".
 */
package com.google.android.googleapps;

public enum GaiaLoginKey {
    ACCOUNT_TYPE("accountType"),
    EMAIL("Email"),
    ENCRYPTED_PASSWORD("EncryptedPasswd"),
    PASSWORD("Passwd"),
    ACCOUNT_SERVICE("service"),
    ACCOUNT_SOURCE("source"),
    CAPTCHA_ANSWER("logincaptcha"),
    CAPTCHA_REQUIRED("CaptchaRequired"),
    CAPTCHA_TOKEN("logintoken"),
    CAPTCHA_URL("CaptchaUrl"),
    CAPTCHA_DATA("CaptchaData");
    
    private final String wireKey;
    
    private GaiaLoginKey(String wireKey) {
        this.wireKey = wireKey;
    }
    
    public String getWire() {
        return wireKey;
    }
}
