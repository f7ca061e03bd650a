// Stand-in for the old platform's accounts service interface, which SDK 35 lacks.
package android.accounts;

interface IAccountsService {
    String[] getAccounts();
    boolean shouldUnlock(String account, String password);
}
