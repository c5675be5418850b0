// Stand-in for firebase-crashlytics-ktx (not served here): Firebase.crashlytics, one instance per process.
package com.google.firebase.crashlytics.ktx

import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.ktx.Firebase

private val instance by lazy { FirebaseCrashlytics() }

val Firebase.crashlytics: FirebaseCrashlytics
    get() = instance
