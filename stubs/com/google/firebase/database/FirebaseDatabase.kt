// Stand-in for the Firebase Realtime Database client (its server cannot be had here).
package com.google.firebase.database

class FirebaseDatabase private constructor() {
    fun getReference(path: String) = DatabaseReference()

    companion object {
        @JvmStatic
        fun getInstance(url: String) = FirebaseDatabase()
    }
}

class DatabaseReference {
    fun child(pathString: String) = this
    fun addValueEventListener(listener: ValueEventListener) = listener
    fun removeValue() {}
}

class DataSnapshot {
    fun child(path: String) = this
    fun <T> getValue(valueType: Class<T>): T? = null
}

class DatabaseError

interface ValueEventListener {
    fun onDataChange(snapshot: DataSnapshot)
    fun onCancelled(error: DatabaseError)
}
