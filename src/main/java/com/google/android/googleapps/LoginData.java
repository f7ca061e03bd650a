/*
 * Holds one sign-in attempt as public, mutable fields, with a copy constructor and a parcel form.
 * The order of writes in writeToParcel is the contract that readFromParcel and CREATOR follow.
 * Status travels as its enum name, so renaming a constant makes valueOf throw on a parcel written
 * with the old name.
 */
package com.google.android.googleapps;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * What is known about one sign-in attempt. It travels in intents, the saved instance state and
 * binder calls, so every field survives a parcel.
 */
public class LoginData implements Parcelable {

    /** The outcome of an attempt; the login server's reply is read with valueOf. */
    public enum Status {
        SUCCESS, LOGIN_FAIL, BAD_USERNAME, MISSING_APPS, NO_GMAIL, CAPTCHA, NETWORK_ERROR,
        SERVER_ERROR, BAD_REQUEST, CANCELLED
    }

    public String mUsername = null;
    public String mPassword = null;
    public String mEncryptedPassword = null;
    public String mService = null;
    public String mAuthtoken = null;
    public Status mStatus = null;
    /**
     * The default is 0, and every other field defaults to null; both survive a parcel round trip
     * unchanged.
     */
    public int mFlags = 0;
    public String mCaptchaToken = null;
    public byte[] mCaptchaData = null;
    public String mCaptchaAnswer = null;
    public String mSid = null;
    public String mJsonString = null;

    public LoginData() {}

    /**
     * The copy is shallow: mCaptchaData is the same array in both objects, so changing its bytes
     * through one shows through the other.
     */
    public LoginData(LoginData other) {
        mUsername = other.mUsername;
        mPassword = other.mPassword;
        mEncryptedPassword = other.mEncryptedPassword;
        mService = other.mService;
        mAuthtoken = other.mAuthtoken;
        mStatus = other.mStatus;
        mFlags = other.mFlags;
        mCaptchaToken = other.mCaptchaToken;
        mCaptchaData = other.mCaptchaData;
        mCaptchaAnswer = other.mCaptchaAnswer;
        mSid = other.mSid;
        mJsonString = other.mJsonString;
    }

    public static final Parcelable.Creator<LoginData> CREATOR =
            new Parcelable.Creator<LoginData>() {
        public LoginData createFromParcel(Parcel in) {
            LoginData data = new LoginData();
            data.readFromParcel(in);
            return data;
        }

        public LoginData[] newArray(int size) {
            return new LoginData[size];
        }
    };

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel out, int flags) {
        out.writeString(mUsername);
        out.writeString(mPassword);
        out.writeString(mEncryptedPassword);
        out.writeString(mService);
        out.writeString(mAuthtoken);
        // A null status is written as a null string, so readFromParcel restores null rather than
        // calling valueOf on it.
        out.writeString(mStatus == null ? null : mStatus.name());
        out.writeInt(mFlags);
        out.writeString(mCaptchaToken);
        // writeByteArray pairs with createByteArray, which allocates a fresh array and returns
        // null for a null one.
        out.writeByteArray(mCaptchaData);
        out.writeString(mCaptchaAnswer);
        out.writeString(mSid);
        out.writeString(mJsonString);
    }

    /** Reads back what writeToParcel wrote; binder calls with an inout LoginData use it. */
    public void readFromParcel(Parcel in) {
        mUsername = in.readString();
        mPassword = in.readString();
        mEncryptedPassword = in.readString();
        mService = in.readString();
        mAuthtoken = in.readString();
        String status = in.readString();
        // valueOf throws IllegalArgumentException for a name that is not a constant, which aborts
        // the rest of the read.
        mStatus = status == null ? null : Status.valueOf(status);
        mFlags = in.readInt();
        mCaptchaToken = in.readString();
        mCaptchaData = in.createByteArray();
        mCaptchaAnswer = in.readString();
        mSid = in.readString();
        mJsonString = in.readString();
    }
}
