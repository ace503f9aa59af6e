/*
 * A handler that does nothing, for places that need a () -> Unit callback.
 */
package com.eldetro.player.ui.screens

internal object NoOpAction : () -> Unit {
    override fun invoke() {
    }
}
