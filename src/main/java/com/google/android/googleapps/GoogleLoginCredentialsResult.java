/*
 * Carries an account name together with either a credentials string or an intent, across a binder
 * call or an intent extra. The parcel holds the three fields in a fixed order: account,
 * credentials string, then intent. CREATOR reads them back in that same order, so a change to one
 * side must be matched on the other.
 */
package com.google.android.googleapps;

import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * What blockingGetCredentials answers: the account, and either its credentials or the intent of
 * the screen that gets them from the user.
 */
public class GoogleLoginCredentialsResult implements Parcelable {
    private String mAccount;
    private String mCredentialsString;
    private Intent mCredentialsIntent;

    public String getAccount() {
        return mAccount;
    }

    public void setAccount(String account) {
        mAccount = account;
    }

    public String getCredentialsString() {
        return mCredentialsString;
    }

    public void setCredentialsString(String credentialsString) {
        mCredentialsString = credentialsString;
    }

    public Intent getCredentialsIntent() {
        return mCredentialsIntent;
    }

    public void setCredentialsIntent(Intent credentialsIntent) {
        mCredentialsIntent = credentialsIntent;
    }

    public static final Parcelable.Creator<GoogleLoginCredentialsResult> CREATOR =
            new Parcelable.Creator<GoogleLoginCredentialsResult>() {
        public GoogleLoginCredentialsResult createFromParcel(Parcel in) {
            GoogleLoginCredentialsResult result = new GoogleLoginCredentialsResult();
            // readString returns null wherever writeString wrote null, so an unset account or
            // credentials string comes back as null.
            result.mAccount = in.readString();
            result.mCredentialsString = in.readString();
            // Intent's class loader lets the nested Parcelable be rebuilt. A null intent written
            // by writeParcelable reads back as null.
            result.mCredentialsIntent = in.readParcelable(Intent.class.getClassLoader());
            return result;
        }

        public GoogleLoginCredentialsResult[] newArray(int size) {
            return new GoogleLoginCredentialsResult[size];
        }
    };

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel out, int flags) {
        out.writeString(mAccount);
        out.writeString(mCredentialsString);
        out.writeParcelable(mCredentialsIntent, flags);
    }
}
