package com.google.android.googleapps;

parcelable LoginData;
