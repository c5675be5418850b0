// Stand-in for Firebase Analytics (not served here): the app only keeps the instance and logs no events,
// so there is nothing to record or send.
package com.google.firebase.analytics

class FirebaseAnalytics internal constructor()
