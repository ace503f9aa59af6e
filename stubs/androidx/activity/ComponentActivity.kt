// Stand-in for androidx.activity.ComponentActivity (Google's repository is not reachable here):
// an android.app.Activity that owns the view models, keeps the Compose content given to
// setContent, sends Back to the newest enabled BackHandler and hands activity results to the
// launchers of rememberLauncherForActivityResult.
package androidx.activity

import android.app.Activity
import android.content.Intent
import androidx.activity.result.ActivityResultLauncher
import androidx.compose.runtime.Composable
import androidx.lifecycle.HasDefaultViewModelProviderFactory
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner
import androidx.lifecycle.viewmodel.CreationExtras
import kotlin.reflect.KClass

open class ComponentActivity : Activity(), ViewModelStoreOwner, HasDefaultViewModelProviderFactory {
    override val viewModelStore = ViewModelStore()

    /** Creates view models through their (Application) constructor, else the no-argument one. */
    override val defaultViewModelProviderFactory = object : ViewModelProvider.Factory {
        // Only (Application) or no-argument constructors work; the real factory also fills
        // SavedStateHandle parameters.
        override fun <T : ViewModel> create(modelClass: KClass<T>, extras: CreationExtras): T {
            val type = modelClass.java
            return type.constructors.firstOrNull { it.parameterTypes.contentEquals(arrayOf(android.app.Application::class.java)) }
                ?.let { type.cast(it.newInstance(application)) }
                ?: type.getDeclaredConstructor().newInstance()
        }
    }

    /** The content given to setContent, with this activity as its Context and view-model owner. */
    var content: (@Composable () -> Unit)? = null
        internal set

    internal val backCallbacks = mutableListOf<BackCallback>()
    private val launchers = mutableMapOf<Int, (Int, Intent?) -> Unit>()

    class BackCallback(var enabled: Boolean, var onBack: () -> Unit)

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        val callback = backCallbacks.lastOrNull { it.enabled }
        if (callback != null) callback.onBack() else @Suppress("DEPRECATION") super.onBackPressed()
    }

    internal fun <I> register(toIntent: (I) -> Intent, onResult: (Int, Intent?) -> Unit): ActivityResultLauncher<I> {
        val requestCode = launchers.size + 1
        launchers[requestCode] = onResult
        return object : ActivityResultLauncher<I>() {
            override fun launch(input: I) {
                @Suppress("DEPRECATION")
                startActivityForResult(toIntent(input), requestCode)
            }
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        @Suppress("DEPRECATION")
        super.onActivityResult(requestCode, resultCode, data)
        launchers[requestCode]?.invoke(resultCode, data)
    }

    override fun onDestroy() {
        super.onDestroy()
        if (!isChangingConfigurations) viewModelStore.clear()
    }
}
