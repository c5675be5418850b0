// Stand-in for Firebase's entry object com.google.firebase.ktx.Firebase (Firebase's analytics, crash
// reports and remote config are not served here; see the README): the receiver of the .analytics,
// .crashlytics and .remoteConfig stand-ins beside this file.
package com.google.firebase.ktx

object Firebase
