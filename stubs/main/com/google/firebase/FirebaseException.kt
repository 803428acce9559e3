// Stand-in for Firebase's base exception (part of the phone sign-in stand-in).
package com.google.firebase

open class FirebaseException(message: String) : Exception(message)
