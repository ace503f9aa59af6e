// Stand-in for Coil's SubcomposeAsyncImage: loads the image through the app's ImageLoader off the
// main thread and shows it once decoded; nothing is drawn while loading or on failure.
package coil.compose

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.platform.LocalContext
import coil.ImageLoader
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Composable
fun SubcomposeAsyncImage(
    model: Any?,
    contentDescription: String?,
    modifier: Modifier = Modifier
) {
    val loader = ImageLoader.of(LocalContext.current)
    val image by produceState<ImageBitmap?>(null, model) {
        // Only a non-blank String model loads here; Coil also accepts a Uri or a File.
        value = (model as? String)?.takeIf { it.isNotBlank() }?.let { withContext(Dispatchers.IO) { loader.load(it) } }
    }
    val bitmap = image
    if (bitmap != null) Image(bitmap, contentDescription, modifier) else Box(modifier)
}
