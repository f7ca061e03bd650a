// Stand-in for the old platform's android.accounts.AccountsServiceConstants, which SDK 35 lacks:
// the intent that binds the accounts service.
package android.accounts;

import android.content.Intent;

public class AccountsServiceConstants {
    public static final String ACTION = "android.accounts.IAccountsService";

    public static final Intent SERVICE_INTENT = new Intent(ACTION);

    public static boolean isForAccountsService(Intent intent) {
        return ACTION.equals(intent.getAction());
    }
}
