// Stand-in for Firebase Realtime Database: a reference to one path of the in-memory database.
package com.google.firebase.database

class DatabaseReference internal constructor(
    private val database: FirebaseDatabase,
    private val path: String
) {
    /** Delivers the path's current data at once, then again after every write to the path. */
    fun addValueEventListener(listener: ValueEventListener): ValueEventListener {
        database.listeners.getOrPut(path) { mutableListOf() }.add(listener)
        listener.onDataChange(DataSnapshot(database.values[path]))
        return listener
    }

    fun removeEventListener(listener: ValueEventListener) {
        database.listeners[path]?.remove(listener)
    }

    /** The remote side's write (a list or a map of entries), delivered to the path's listeners. */
    fun setValue(value: Any?) {
        database.values[path] = value
        database.listeners[path].orEmpty().toList().forEach { it.onDataChange(DataSnapshot(value)) }
    }
}
