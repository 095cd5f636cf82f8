// Stand-in for Firebase Crashlytics (Google's service can't be reached here): it logs what it is
// given.
package com.google.firebase.crashlytics;

import android.util.Log;

public class FirebaseCrashlytics {
  private static final String TAG = "FirebaseCrashlytics";
  private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();

  public static FirebaseCrashlytics getInstance() {
    return INSTANCE;
  }

  public void recordException(Throwable throwable) {
    Log.w(TAG, "recordException", throwable);
  }

  public void setCustomKey(String key, String value) {
    Log.i(TAG, key + "=" + value);
  }
}
