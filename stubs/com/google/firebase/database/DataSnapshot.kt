// Stand-in for Firebase Realtime Database: the data at a path when a listener is told of it.
package com.google.firebase.database

class DataSnapshot internal constructor(private val value: Any?) {
    /** A snapshot for each entry of a list or map value, in order; none for any other value. */
    fun getChildren(): Iterable<DataSnapshot> = when (value) {
        is List<*> -> value.map { DataSnapshot(it) }
        is Map<*, *> -> value.values.map { DataSnapshot(it) }
        else -> emptyList()
    }

    /** The value as [valueType], or null where there is none or it is of another type. */
    fun <T> getValue(valueType: Class<T>): T? = if (valueType.isInstance(value)) valueType.cast(value) else null
}
