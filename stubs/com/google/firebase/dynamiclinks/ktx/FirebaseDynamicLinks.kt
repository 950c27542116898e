/*
 * Stand-in for firebase-dynamic-links-ktx, which the registry does not serve: the `dynamicLinks`
 * extension hands on to the real FirebaseDynamicLinks of firebase-dynamic-links.
 */
package com.google.firebase.dynamiclinks.ktx

import com.google.firebase.dynamiclinks.FirebaseDynamicLinks
import com.google.firebase.ktx.Firebase

/** The FirebaseDynamicLinks instance of the default FirebaseApp. */
val Firebase.dynamicLinks: FirebaseDynamicLinks
    get() = FirebaseDynamicLinks.getInstance()
