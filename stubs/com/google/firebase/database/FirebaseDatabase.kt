// Stand-in for the Firebase Realtime Database (its server cannot be had here): a small working
// replacement that keeps, per database URL, one in-memory tree shared in the process. Listeners get
// the current value on the main thread, then every change at or under their path; setValue is how
// the remote side (the playlist site) writes.
package com.google.firebase.database

import android.os.Handler
import android.os.Looper

class FirebaseDatabase private constructor() {
    private val root = mutableMapOf<String, Any?>()
    private val listeners = mutableListOf<Pair<List<String>, ValueEventListener>>()

    fun getReference(path: String) = DatabaseReference(this, split(path))

    @Synchronized
    internal fun read(path: List<String>): Any? =
        path.fold(root as Any?) { node, key -> (node as? Map<*, *>)?.get(key) }

    internal fun write(path: List<String>, value: Any?) {
        synchronized(this) {
            var node = root
            val parents = mutableListOf<MutableMap<String, Any?>>()
            for (key in path.dropLast(1)) {
                parents.add(node)
                @Suppress("UNCHECKED_CAST")
                node = node.getOrPut(key) { mutableMapOf<String, Any?>() } as MutableMap<String, Any?>
            }
            if (value == null) node.remove(path.last()) else node[path.last()] = copy(value)
            // Emptied branches disappear, as they do in the real database.
            for (i in parents.indices.reversed()) {
                if ((parents[i][path[i]] as Map<*, *>).isEmpty()) parents[i].remove(path[i])
            }
        }
        synchronized(this) { listeners.filter { (at, _) -> at.take(path.size) == path.take(at.size) } }
            .forEach { (at, listener) -> deliver(at, listener) }
    }

    internal fun listen(path: List<String>, listener: ValueEventListener) {
        synchronized(this) { listeners.add(path to listener) }
        deliver(path, listener)
    }

    private fun deliver(path: List<String>, listener: ValueEventListener) {
        val snapshot = DataSnapshot(read(path))
        Handler(Looper.getMainLooper()).post { listener.onDataChange(snapshot) }
    }

    private fun copy(value: Any): Any =
        if (value is Map<*, *>) value.entries.associateTo(mutableMapOf<String, Any?>()) { (k, v) -> k.toString() to v?.let(::copy) } else value

    companion object {
        private val instances = mutableMapOf<String, FirebaseDatabase>()

        @JvmStatic
        fun getInstance(url: String): FirebaseDatabase = synchronized(instances) { instances.getOrPut(url) { FirebaseDatabase() } }

        internal fun split(path: String) = path.split("/").filter { it.isNotEmpty() }
    }
}

class DatabaseReference internal constructor(private val database: FirebaseDatabase, private val path: List<String>) {
    fun child(pathString: String) = DatabaseReference(database, path + FirebaseDatabase.split(pathString))

    fun addValueEventListener(listener: ValueEventListener): ValueEventListener {
        database.listen(path, listener)
        return listener
    }

    /** Writes a value (a String, a number, a Boolean or a Map of them); null removes the node. */
    fun setValue(value: Any?) = database.write(path, value)

    fun removeValue() = setValue(null)
}

/** A node's value as it was when the snapshot was taken. */
class DataSnapshot internal constructor(private val value: Any?) {
    fun child(path: String) = DataSnapshot(FirebaseDatabase.split(path).fold(value) { node, key -> (node as? Map<*, *>)?.get(key) })

    fun <T> getValue(valueType: Class<T>): T? = if (valueType.isInstance(value)) valueType.cast(value) else null
}

class DatabaseError

interface ValueEventListener {
    fun onDataChange(snapshot: DataSnapshot)
    fun onCancelled(error: DatabaseError)
}
