package com.google.android.googleapps;

parcelable GoogleLoginCredentialsResult;
