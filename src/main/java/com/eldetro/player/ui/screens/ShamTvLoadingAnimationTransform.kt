/*
 * Builds the transform for an animated switch keyed on an Int: new content fades in while old
 * content fades out, both over 400 ms with no delay, so the two overlap.
 */
package com.eldetro.player.ui.screens

import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.ContentTransform
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.animation.core.tween

object ShamTvLoadingAnimationTransform {
    /**
     * The scope argument is never read, so every transition gets the same fade.
     */
    operator fun invoke(scope: AnimatedContentTransitionScope<Int>): ContentTransform =
        fadeIn(
            animationSpec = tween(400, delayMillis = 0)
        ).togetherWith(
            fadeOut(
                animationSpec = tween(400, delayMillis = 0)
            )
        )
}
