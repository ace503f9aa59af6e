// Stand-in for androidx.activity.compose: setContent, BackHandler and
// rememberLauncherForActivityResult, working with the ComponentActivity stand-in.
package androidx.activity.compose

import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContract
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionContext
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner

/** Keeps the content; the host (the TV stand-in, or a test) composes activity.content. */
fun ComponentActivity.setContent(parent: CompositionContext? = null, content: @Composable () -> Unit) {
    // Unlike the library's setContent, which wraps the content in a ComposeView set as the
    // activity's view, this composes nothing and ignores parent; the lambda waits in content for a
    // host.
    this.content = {
        CompositionLocalProvider(LocalContext provides this, LocalViewModelStoreOwner provides this) {
            content()
        }
    }
}

@Composable
fun BackHandler(enabled: Boolean = true, onBack: () -> Unit) {
    val activity = LocalContext.current as ComponentActivity
    val currentOnBack = rememberUpdatedState(onBack)
    val callback = remember { ComponentActivity.BackCallback(enabled) { currentOnBack.value() } }
    SideEffect { callback.enabled = enabled }
    DisposableEffect(activity) {
        activity.backCallbacks.add(callback)
        onDispose { activity.backCallbacks.remove(callback) }
    }
}

@Composable
fun <I, O> rememberLauncherForActivityResult(
    contract: ActivityResultContract<I, O>,
    onResult: (O) -> Unit
): ActivityResultLauncher<I> {
    val activity = LocalContext.current as ComponentActivity
    val currentOnResult = rememberUpdatedState(onResult)
    // Keyed on the contract's class: callers build a new contract object on every composition.
    return remember(contract.javaClass) {
        activity.register<I>({ contract.createIntent(activity, it) }) { code, data ->
            currentOnResult.value(contract.parseResult(code, data))
        }
    }
}
