/*
 * Links a device to its playlist through Firebase Realtime Database records stored under
 * devices/<deviceCode>. The caller registers a callback that gets the playlist URL and name now
 * and after every change, and can delete the device's record.
 */
package com.eldetro.player.data

import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener

class FirebaseManager {
    private val database = FirebaseDatabase.getInstance("https://tv-player-db.example")
    
    /**
     * The listener is attached and never removed, so onUpdate can run many times; a missing field
     * arrives as null.
     */
    fun listenForPlaylistUpdate(deviceCode: String, onUpdate: (String?, String?) -> Unit) {
        val myRef = database.getReference("devices").child(deviceCode)

        myRef.addValueEventListener(object : ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                val playlistUrl = dataSnapshot.child("playlistUrl").getValue(String::class.java)
                val playlistName = dataSnapshot.child("playlistName").getValue(String::class.java)
                onUpdate(playlistUrl, playlistName)
            }

            override fun onCancelled(error: DatabaseError) {
                // A cancelled read reports both values as null, the same as a device with no
                // playlist.
                onUpdate(null, null)
            }
        })
    }

    fun clearPlaylist(deviceCode: String) {
        val myRef = database.getReference("devices").child(deviceCode)
        // Deleting the record also fires the listener above with nulls.
        myRef.removeValue()
    }
}
