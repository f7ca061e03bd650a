/*
 * Keeps dynamically added permissions in step with the Gservices entries whose names start with
 * google_services:. The constructor schedules an initial scan on the supplied handler and
 * registers for changes to the Gservices URI; every notification rescans all matching rows. Each
 * row's value holds a label and a description separated by ||. A permission named from the key's
 * suffix is added unless an existing one already matches or takes its label from a resource.
 * unregister stops further rescans.
 */
package com.google.android.googleapps;

import android.content.ContentResolver;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Handler;
import android.provider.Gservices;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

/**
 * Watches Gservices ("google_services:*" keys) and dynamically defines a
 * permission for each service key, using the label and description stored
 * in the key's value.
 */
class ServicesWatcher extends ContentObserver {
    private static final boolean LOCAL_LOGV = false;
    private static final String TAG = "GoogleLoginService.ServicesWatcher";

    private static final String PERMISSION_PREFIX =
        "com.google.android.googleapps.permission.GOOGLE_AUTH.";
    private static final String PERMISSION_GROUP = "android.permission-group.ACCOUNTS";

    private static final String SEPARATOR = "||";

    private final ContentResolver mResolver;
    private final PackageManager mManager;

    ServicesWatcher(ContentResolver resolver, PackageManager manager,
                    Handler handler) {
        super(handler);
        mResolver = resolver;
        mManager = manager;

        // run a load at start
        handler.post(new Runnable() {
            @Override
            public void run() {
                onChange(false);
            }
        });

        // Hook the observer
        resolver.registerContentObserver(Gservices.CONTENT_URI, false, this);
    }

    public void unregister() {
      mResolver.unregisterContentObserver(this);
    }

    /**
     * Rescans every matching row on any notification and ignores selfChange; each row is handled
     * on its own.
     */
    @Override
    public void onChange(boolean selfChange) {
        Cursor cur = mResolver.query(
                Gservices.CONTENT_URI,
                new String[] {
                    Settings.NameValueTable.NAME,
                    Settings.NameValueTable.VALUE,
                },
                Settings.NameValueTable.NAME + " LIKE 'google_services:%'",
                null, null);
        try
        {
            while (cur.moveToNext()) {
                String key = cur.getString(0);	// Gservices key
                String val = cur.getString(1);	// label||description

                // Splits at the first separator: the value Mail||Reads your mail yields label Mail
                // and description Reads your mail, and any later || stays inside the description.
                int pos = val.indexOf(SEPARATOR);
                if (pos == -1) {
                    Log.w(TAG, "Received bad service " + key + ": " + val + "; ignoring");
  	                continue;
                }

                // Compute name/description
                key = PERMISSION_PREFIX + key.substring("google_services:".length());
                String defaultDescription = val.substring(0, pos);
                String defaultLongDescription = val.substring(pos + SEPARATOR.length());

                PermissionInfo pi = null;
                CharSequence desc = null;
                CharSequence longDesc = null;
                // A NameNotFoundException leaves pi, desc and longDesc null, meaning no such
                // permission exists yet, so one will be added below.
                try {
                    pi = mManager.getPermissionInfo(key, 0);
                    desc = pi.loadLabel(mManager);
                    longDesc = pi.loadDescription(mManager);
                } catch (PackageManager.NameNotFoundException e) {
                }

                if (LOCAL_LOGV) {
                    if (TextUtils.equals(defaultLongDescription, longDesc)) {
                        Log.v(TAG, "Service " + key + " already exists w/ description '" 
                                + defaultLongDescription + "', doing nothing");
                    } else {
                        Log.v(TAG, "Service " + key + " already exists but it's description changed from '"
                                + longDesc + "' to '" + defaultLongDescription + "'");
                    }
                    if (pi != null) {
                        Log.v(TAG, "key = " + key);
                        Log.v(TAG, "group = " + pi.group);
                        Log.v(TAG, "desc = " + desc);
                        Log.v(TAG, "longdesc = " + longDesc);
                        Log.v(TAG, "resid = " + pi.descriptionRes);
                        Log.v(TAG, "reslabelid = " + pi.labelRes);
                    }
                }
                // Leave an existing permission alone if its label comes from a resource,
                // or if its label and description already match the Gservices value.
                if (pi != null  &&  (pi.labelRes != 0  ||  (desc != null
                        &&  defaultDescription.contentEquals(desc)  &&  longDesc != null
                        &&  defaultLongDescription.contentEquals(longDesc)))) {
                    continue;
                }

                // Build up a new dynamic declaration
                pi = new PermissionInfo();
                pi.name = key;
                pi.group = PERMISSION_GROUP;
                pi.nonLocalizedLabel = defaultDescription;
                pi.nonLocalizedDescription = defaultLongDescription;

                // Adding under a name that already exists as a dynamic permission updates that
                // permission's label and description.
                mManager.addPermission(pi);
            }
        }
        finally
        {
            // The cursor is closed even when a row throws partway through the scan.
            if (cur != null) {
              cur.close();
            }
        }
    }
}
