// Stand-in for Android Compose's AndroidView (desktop Compose has no Android views): creates the
// view once with its factory and applies update on each composition. It draws no view; what the
// view describes of itself (its content description, kept current) shows as plain text.
package androidx.compose.ui.viewinterop

import android.view.View
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay

@Composable
fun <T : View> AndroidView(factory: (android.content.Context) -> T, modifier: Modifier = Modifier, update: (T) -> Unit = {}) {
    val context = LocalContext.current
    val view = remember { factory(context) }
    SideEffect { update(view) }
    var description by remember { mutableStateOf<String?>(null) }
    LaunchedEffect(view) {
        while (true) {
            description = view.contentDescription?.toString()
            delay(250)
        }
    }
    Box(modifier) {
        description?.let {
            BasicText(it, Modifier.align(Alignment.Center), style = TextStyle(Color.White, 18.sp, textAlign = TextAlign.Center))
        }
    }
}
