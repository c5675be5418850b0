// Stand-in for Firebase Crashlytics (not served here): a recorded exception goes to the device log
// instead of Google's crash-report service.
package com.google.firebase.crashlytics

import android.util.Log

class FirebaseCrashlytics internal constructor() {
    fun recordException(throwable: Throwable) {
        Log.w("FirebaseCrashlytics", "Non-fatal exception recorded", throwable)
    }
}
