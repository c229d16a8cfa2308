// Stand-in for Firebase Realtime Database, whose server cannot be had here: one in-memory
// database for the process, holding a value and its listeners at each path.
package com.google.firebase.database

class FirebaseDatabase private constructor() {
    internal val values = HashMap<String, Any?>()
    internal val listeners = HashMap<String, MutableList<ValueEventListener>>()

    fun getReference(path: String): DatabaseReference = DatabaseReference(this, path)

    companion object {
        private val instance = FirebaseDatabase()

        @JvmStatic
        fun getInstance(): FirebaseDatabase = instance
    }
}
