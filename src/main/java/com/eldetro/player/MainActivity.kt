/*
 * Hosts the Compose UI rooted at EldeTroApp and logs each key event the activity receives before
 * normal dispatch handles it.
 */
package com.eldetro.player

import android.os.Bundle
import android.util.Log
import android.view.KeyEvent
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import com.eldetro.player.ui.EldeTroApp

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            EldeTroApp()
        }
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // This only logs; returning the super result leaves focus movement and Compose key
        // handling unchanged.
        Log.d("ShamTvInput", "Activity dispatchKeyEvent: action=${event.action} keyCode=${event.keyCode}")
        return super.dispatchKeyEvent(event)
    }
}
