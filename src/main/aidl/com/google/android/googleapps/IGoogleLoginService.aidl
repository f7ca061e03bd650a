package com.google.android.googleapps;

import com.google.android.googleapps.GoogleLoginCredentialsResult;
import com.google.android.googleapps.LoginData;

/**
 * The binder interface of GoogleLoginService: the device's accounts, their
 * passwords and the auth tokens handed out for them.
 */
interface IGoogleLoginService {
    String[] getAccounts();
    String getPrimaryAccount();
    String getAccount(boolean requireGoogle);
    String peekCredentials(String username, String service);
    GoogleLoginCredentialsResult blockingGetCredentials(String username, String service,
            boolean notifyAuthFailure);
    void invalidateAuthToken(String authtokenToInvalidate);
    long getAndroidId();
    int waitForAndroidId();
    void saveUsernameAndPassword(String username, String password, int flags);
    void tryNewAccount(inout LoginData ldata);
    void saveNewAccount(in LoginData data);
    void updatePassword(inout LoginData data);
    boolean verifyStoredPassword(String username, String passwordToTry);
    void deleteOneAccount(String username);
    void deleteAllAccounts();
    void saveAuthToken(String account, String service, String authtoken);
}
