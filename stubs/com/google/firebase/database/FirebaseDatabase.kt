// Stand-in for the Firebase Realtime Database (its server cannot be had here): a small working
// replacement that keeps each database URL's tree in one JSON file on this machine,
// <folder>/<host>.json, the folder being target/firebase-database or what -Dfirebase.database.dir
// names. Like the real database's clients, every program on this machine that writes that file
// shares the tree: listeners get the current value on the main thread, then every change at or
// under their path, whoever made it; the app's own writes go to the file.
package com.google.firebase.database

import android.os.Handler
import android.os.Looper
import java.io.File
import java.net.URI
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import kotlin.concurrent.thread
import org.json.JSONException
import org.json.JSONObject

class FirebaseDatabase private constructor(private val file: File) {
    private var root: Map<String, Any?> = emptyMap()
    private var text: String? = null
    private val listeners = mutableListOf<Pair<List<String>, ValueEventListener>>()

    init {
        refresh()
        thread(isDaemon = true, name = "database ${file.name}") {
            while (true) {
                Thread.sleep(POLL_MS)
                refresh()
            }
        }
    }

    fun getReference(path: String) = DatabaseReference(this, split(path))

    /** Takes in what another program wrote; a file being written (still blank, or cut) waits. */
    @Synchronized
    private fun refresh() {
        val now = if (file.exists()) file.readText() else "{}"
        if (now == text || now.isBlank()) return
        val tree = try {
            toMap(JSONObject(now))
        } catch (e: JSONException) {
            return
        }
        text = now
        update(tree)
    }

    private fun update(tree: Map<String, Any?>) {
        val old = root
        root = tree
        listeners.filter { (at, _) -> valueAt(old, at) != valueAt(tree, at) }.forEach { (at, listener) -> deliver(at, listener) }
    }

    @Synchronized
    internal fun remove(path: List<String>) {
        refresh()
        @Suppress("UNCHECKED_CAST")
        val tree = without(root, path) as Map<String, Any?>? ?: emptyMap()
        text = JSONObject(tree).toString(2)
        file.parentFile?.mkdirs()
        val written = File(file.parentFile, file.name + ".tmp").apply { writeText(text!!) }
        Files.move(written.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
        update(tree)
    }

    @Synchronized
    internal fun listen(path: List<String>, listener: ValueEventListener) {
        listeners.add(path to listener)
        deliver(path, listener)
    }

    private fun deliver(path: List<String>, listener: ValueEventListener) {
        val snapshot = DataSnapshot(valueAt(root, path))
        Handler(Looper.getMainLooper()).post { listener.onDataChange(snapshot) }
    }

    companion object {
        private const val POLL_MS = 200L
        private val instances = mutableMapOf<String, FirebaseDatabase>()

        @JvmStatic
        fun getInstance(url: String): FirebaseDatabase = synchronized(instances) {
            instances.getOrPut(url) {
                val folder = System.getProperty("firebase.database.dir", "target/firebase-database")
                FirebaseDatabase(File(folder, URI(url).host + ".json"))
            }
        }

        internal fun split(path: String) = path.split("/").filter { it.isNotEmpty() }

        internal fun valueAt(node: Any?, path: List<String>): Any? = path.fold(node) { at, key -> (at as? Map<*, *>)?.get(key) }

        /** The tree less the node at path; emptied branches disappear, as in the real database. */
        private fun without(node: Any?, path: List<String>): Any? {
            if (path.isEmpty()) return null
            val map = (node as? Map<*, *>)?.entries?.associateTo(mutableMapOf<String, Any?>()) { (k, v) -> k.toString() to v }
                ?: return node
            val child = without(map[path[0]], path.drop(1))
            if (child == null) map.remove(path[0]) else map[path[0]] = child
            return map.ifEmpty { null }
        }

        private fun toMap(json: JSONObject): Map<String, Any?> = json.keys().asSequence().associateWith { key ->
            when (val value = json.get(key)) {
                is JSONObject -> toMap(value)
                JSONObject.NULL -> null
                else -> value
            }
        }
    }
}

class DatabaseReference internal constructor(private val database: FirebaseDatabase, private val path: List<String>) {
    fun child(pathString: String) = DatabaseReference(database, path + FirebaseDatabase.split(pathString))

    fun addValueEventListener(listener: ValueEventListener): ValueEventListener {
        database.listen(path, listener)
        return listener
    }

    /**
     * Returns nothing in this stub; Firebase returns a Task.
     */
    fun removeValue() = database.remove(path)
}

/** A node's value as it was when the snapshot was taken. */
class DataSnapshot internal constructor(private val value: Any?) {
    fun child(path: String) = DataSnapshot(FirebaseDatabase.valueAt(value, FirebaseDatabase.split(path)))

    /**
     * A value of another type gives null here, where Firebase converts between number types and
     * throws on other mismatches. org.json reads small whole numbers as Integer, so asking for
     * Long gives null.
     */
    fun <T> getValue(valueType: Class<T>): T? = if (valueType.isInstance(value)) valueType.cast(value) else null
}

class DatabaseError

interface ValueEventListener {
    fun onDataChange(snapshot: DataSnapshot)
    fun onCancelled(error: DatabaseError)
}
