// The TV stand-in (a device is not rebuilt here): runs the app under Robolectric as Android would
// (ShamTvApp from the manifest, then MainActivity built and set up) and shows MainActivity's
// Compose content live in a desktop window. Arrow keys are the D-pad (in a text field they move the
// focus, as on Android TV), Enter is OK (held, a long press), Escape is Back, M is Menu; the mouse
// clicks and long-presses; typed text reaches the focused text field; the latest toast shows for a
// moment. As the device, it keeps the app's data between starts, answers the system file picker
// with a file chooser, makes the downloads that DownloadManager is given and shows a hand-off to
// the package installer (which is not rebuilt). Everything that touches Android runs on
// Robolectric's main thread, its clock advancing with the frames. Start: see README.md.
package tvdevice

import android.app.Activity
import android.app.DownloadManager
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.InternalComposeUiApi
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.toAwtImage
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.platform.LocalTextInputService
import androidx.compose.ui.text.input.EditCommand
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.ImeOptions
import androidx.compose.ui.text.input.PlatformTextInputService
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.input.TextInputService
import androidx.compose.ui.unit.Density
import com.eldetro.player.MainActivity
import java.awt.Color
import java.awt.Dimension
import java.awt.Font
import java.awt.Graphics
import java.awt.GraphicsEnvironment
import java.awt.event.KeyAdapter
import java.awt.event.MouseAdapter
import java.awt.event.WindowAdapter
import java.awt.event.WindowEvent
import java.awt.image.BufferedImage
import java.io.File
import java.io.IOException
import java.net.URL
import java.time.Duration
import java.util.concurrent.ConcurrentLinkedQueue
import javax.swing.JFileChooser
import javax.swing.JFrame
import javax.swing.JPanel
import javax.swing.SwingUtilities
import kotlin.concurrent.thread
import kotlin.system.exitProcess
import kotlinx.coroutines.Dispatchers
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers
import java.awt.event.KeyEvent as AwtKeyEvent

fun main() {
    // Asked before JUnit starts: Robolectric's runner sets java.awt.headless=true, and the JVM keeps
    // the first answer.
    check(!GraphicsEnvironment.isHeadless()) { "The TV stand-in needs a display (DISPLAY, e.g. Xvfb)" }
    val result = JUnitCore.runClasses(TvDevice::class.java)
    result.failures.forEach { System.err.println(it.trace) }
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class TvDevice {
    private sealed interface Input {
        class KeyInput(val key: Key, val type: KeyEventType) : Input
        class Typed(val event: AwtKeyEvent) : Input
        class Pointer(val type: PointerEventType, val x: Float, val y: Float) : Input
        class Picked(val request: Intent, val file: File?) : Input
        class Downloaded(val id: Long) : Input
    }

    private val inputs = ConcurrentLinkedQueue<Input>()
    private val heldKeys = mutableSetOf<Int>()
    @Volatile private var frameImage: BufferedImage? = null
    @Volatile private var toastText: String? = null
    private var toastUntil = 0L
    @Volatile private var windowClosed = false
    /** A text field has the focus while it holds a text input session (typed keys reach it). */
    private var textFieldFocused = false
    private val textInput = object : PlatformTextInputService {
        override fun startInput(value: TextFieldValue, imeOptions: ImeOptions, onEditCommand: (List<EditCommand>) -> Unit, onImeActionPerformed: (ImeAction) -> Unit) {
            textFieldFocused = true
        }

        override fun stopInput() {
            textFieldFocused = false
        }

        override fun showSoftwareKeyboard() {}
        override fun hideSoftwareKeyboard() {}
        override fun updateState(oldValue: TextFieldValue?, newValue: TextFieldValue) {}
    }

    @OptIn(InternalComposeUiApi::class, ExperimentalComposeUiApi::class)
    @Test
    fun run() {
        System.setProperty("java.awt.headless", "false")
        keepAppData()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val looper = shadowOf(Looper.getMainLooper())
        val scene = ImageComposeScene(WIDTH, HEIGHT, Density(DENSITY), coroutineContext = Dispatchers.Main) {
            CompositionLocalProvider(LocalTextInputService provides TextInputService(textInput)) { activity.content?.invoke() }
        }
        val frame = openWindow()
        var shownToast: android.widget.Toast? = null
        val downloads = shadowOf(activity.getSystemService(DownloadManager::class.java))
        var downloadsMade = 0
        while (!activity.isFinishing && !windowClosed) {
            val started = System.currentTimeMillis()
            while (true) {
                when (val input = inputs.poll() ?: break) {
                    is Input.KeyInput -> {
                        val direction = DIRECTIONS[input.key]
                        // As on Android TV, a D-pad arrow in a text field moves the focus, not the caret.
                        val consumed = !(direction != null && textFieldFocused) && scene.sendKeyEvent(KeyEvent(input.key, input.type))
                        if (!consumed && input.type == KeyEventType.KeyDown && direction != null) {
                            // As on a TV, focus lands on the innermost focusable: the clickable
                            // inside a focusable row takes OK.
                            focusedLayer(scene).let { fm ->
                                if (fm.moveFocus(direction)) {
                                    repeat(4) { fm.moveFocus(FocusDirection.Enter) }
                                }
                            }
                        } else if (!consumed && input.type == KeyEventType.KeyUp && input.key == Key.Back) {
                            // As Android does, a Back that the content leaves goes to the activity.
                            @Suppress("DEPRECATION")
                            activity.onBackPressed()
                        }
                    }
                    is Input.Typed -> scene.sendKeyEvent(
                        KeyEvent(Key(input.event.keyCode), KeyEventType.KeyDown, input.event.keyChar.code, nativeEvent = input.event)
                    )
                    is Input.Pointer -> scene.sendPointerEvent(input.type, Offset(input.x, input.y))
                    is Input.Picked -> shadowOf(activity).receiveResult(
                        input.request,
                        if (input.file != null) Activity.RESULT_OK else Activity.RESULT_CANCELED,
                        input.file?.let { Intent().setData(Uri.fromFile(it)) }
                    )
                    is Input.Downloaded -> activity.sendBroadcast(
                        Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, input.id)
                    )
                }
                looper.idle()
            }
            looper.idleFor(Duration.ofMillis(FRAME_MS))
            shadowOf(activity).nextStartedActivity?.let { answer(it, frame) }
            while (downloadsMade < downloads.requestCount) download(downloadsMade.toLong(), downloads.getRequest(downloadsMade++.toLong()))
            val toast = ShadowToast.getLatestToast()
            if (toast != null && toast !== shownToast) {
                shownToast = toast
                // Every toast shows for 2.5 s here; Android shows a short toast for about 2 s and
                // a long one for about 3.5 s.
                notice(ShadowToast.getTextOfLatestToast(), 2500, frame)
            } else if (toastText != null && SystemClock.uptimeMillis() > toastUntil) {
                toastText = null
                frame.repaint()
            }
            if (scene.hasInvalidations()) {
                frameImage = scene.render(SystemClock.uptimeMillis() * 1_000_000).toComposeImageBitmap().toAwtImage()
                frame.repaint()
            }
            Thread.sleep((FRAME_MS - (System.currentTimeMillis() - started)).coerceAtLeast(1))
        }
        scene.close()
        SwingUtilities.invokeAndWait { frame.dispose() }
    }

    /** The app's data stay in a folder on this machine (target/tv-data, or -Dtv.data.dir) between starts. */
    private fun keepAppData() {
        val app = RuntimeEnvironment.getApplication()
        val kept = File(System.getProperty("tv.data.dir", "target/tv-data")).absoluteFile.apply { mkdirs() }
        app.applicationInfo.dataDir = kept.path
        // The app's package (its LoadedApk) gives every Context its data folder, as on a device.
        val loadedApk = ReflectionHelpers.getField<Any>(app, "mLoadedApk")
        ReflectionHelpers.setField(loadedApk, "mDataDir", kept.path)
        ReflectionHelpers.setField(loadedApk, "mDataDirFile", kept)
    }

    /** The focus of the layer that takes the keys: an open dialog's, else the content's. */
    private fun focusedLayer(scene: ImageComposeScene): FocusManager {
        val layers = ImageComposeScene::class.java.getDeclaredField("scene").apply { isAccessible = true }.get(scene)
        val owner = layers.javaClass.getDeclaredMethod("getFocusedOwner").apply { isAccessible = true }.invoke(layers)
        return owner.javaClass.getMethod("getFocusOwner").invoke(owner) as FocusManager
    }

    /** Answers what the app starts: the system's file picker, and the package installer's hand-off. */
    private fun answer(intent: Intent, frame: JFrame) {
        if (intent.action == Intent.ACTION_GET_CONTENT) {
            SwingUtilities.invokeLater {
                val chooser = JFileChooser(File(".").absoluteFile)
                val picked = chooser.showOpenDialog(frame) == JFileChooser.APPROVE_OPTION
                inputs.add(Input.Picked(intent, chooser.selectedFile.takeIf { picked }))
                frame.toFront()
                frame.requestFocus()
            }
        } else if (intent.action == Intent.ACTION_VIEW && intent.type == "application/vnd.android.package-archive") {
            notice("Установщик пакетов получил: ${intent.data}", 5000, frame)
        }
    }

    /** Makes an enqueued download as the system would: fetches it, then broadcasts its completion. */
    private fun download(id: Long, request: DownloadManager.Request) {
        val shadow = shadowOf(request)
        thread(isDaemon = true) {
            shadow.status = try {
                val connection = URL(shadow.uri.toString()).openConnection()
                shadow.status = DownloadManager.STATUS_RUNNING
                shadow.totalSize = connection.contentLengthLong
                val target = File(shadow.destination.path).apply { parentFile?.mkdirs() }
                connection.getInputStream().use { input ->
                    target.outputStream().use { output ->
                        val buffer = ByteArray(8192)
                        while (true) {
                            val read = input.read(buffer).takeIf { it >= 0 } ?: break
                            output.write(buffer, 0, read)
                            shadow.bytesSoFar += read
                        }
                    }
                }
                DownloadManager.STATUS_SUCCESSFUL
            } catch (e: IOException) {
                System.err.println("Download of ${shadow.uri} failed: $e")
                DownloadManager.STATUS_FAILED
            }
            inputs.add(Input.Downloaded(id))
        }
    }

    private fun notice(text: String?, millis: Long, frame: JFrame) {
        toastText = text
        toastUntil = SystemClock.uptimeMillis() + millis
        frame.repaint()
    }

    private fun openWindow(): JFrame {
        val panel = object : JPanel() {
            override fun paintComponent(g: Graphics) {
                super.paintComponent(g)
                frameImage?.let { g.drawImage(it, 0, 0, null) }
                toastText?.let { text ->
                    g.font = Font(Font.SANS_SERIF, Font.PLAIN, 22)
                    // A long text (a URI) is broken into lines that fit the screen.
                    val lines = mutableListOf("")
                    text.forEach { c -> if (g.fontMetrics.stringWidth(lines.last() + c) > width - 80) lines.add("$c") else lines[lines.size - 1] += c }
                    val w = lines.maxOf { g.fontMetrics.stringWidth(it) } + 40
                    val top = height - 66 - 30 * lines.size
                    g.color = Color(50, 50, 50)
                    g.fillRoundRect((width - w) / 2, top, w, 14 + 30 * lines.size, 22, 22)
                    g.color = Color.WHITE
                    lines.forEachIndexed { i, line -> g.drawString(line, (width - w) / 2 + 20, top + 30 * (i + 1)) }
                }
            }
        }
        panel.preferredSize = Dimension(WIDTH, HEIGHT)
        panel.background = Color.BLACK
        val mouse = object : MouseAdapter() {
            override fun mousePressed(e: java.awt.event.MouseEvent) = pointer(PointerEventType.Press, e)
            override fun mouseReleased(e: java.awt.event.MouseEvent) = pointer(PointerEventType.Release, e)
            override fun mouseMoved(e: java.awt.event.MouseEvent) = pointer(PointerEventType.Move, e)
            override fun mouseDragged(e: java.awt.event.MouseEvent) = pointer(PointerEventType.Move, e)
        }
        panel.addMouseListener(mouse)
        panel.addMouseMotionListener(mouse)
        val frame = JFrame("SHAMS TV (TV stand-in)")
        frame.contentPane.add(panel)
        frame.focusTraversalKeysEnabled = false
        frame.addKeyListener(object : KeyAdapter() {
            override fun keyPressed(e: AwtKeyEvent) {
                val key = keyOf(e)
                // A held key repeats as key-downs; only the D-pad keeps repeating, so that a held
                // OK stays one press (a long press).
                if (!heldKeys.add(e.keyCode) && DIRECTIONS[key] == null) return
                inputs.add(Input.KeyInput(key, KeyEventType.KeyDown))
            }

            // Typed characters go to the focused text field.
            override fun keyTyped(e: AwtKeyEvent) {
                if (!Character.isISOControl(e.keyChar)) inputs.add(Input.Typed(e))
            }

            override fun keyReleased(e: AwtKeyEvent) {
                heldKeys.remove(e.keyCode)
                inputs.add(Input.KeyInput(keyOf(e), KeyEventType.KeyUp))
            }
        })
        frame.addWindowListener(object : WindowAdapter() {
            override fun windowClosing(e: WindowEvent) {
                windowClosed = true
            }
        })
        SwingUtilities.invokeAndWait {
            frame.defaultCloseOperation = JFrame.DO_NOTHING_ON_CLOSE
            frame.isResizable = false
            frame.pack()
            frame.isVisible = true
            // Xvfb has no window manager: without these, keys go nowhere.
            frame.toFront()
            frame.requestFocus()
        }
        return frame
    }

    private fun pointer(type: PointerEventType, e: java.awt.event.MouseEvent) {
        inputs.add(Input.Pointer(type, e.x.toFloat(), e.y.toFloat()))
    }

    private fun keyOf(e: AwtKeyEvent): Key = when (e.keyCode) {
        AwtKeyEvent.VK_UP -> Key.DirectionUp
        AwtKeyEvent.VK_DOWN -> Key.DirectionDown
        AwtKeyEvent.VK_LEFT -> Key.DirectionLeft
        AwtKeyEvent.VK_RIGHT -> Key.DirectionRight
        AwtKeyEvent.VK_ENTER -> Key.Enter
        AwtKeyEvent.VK_ESCAPE -> Key.Back
        AwtKeyEvent.VK_M -> Key.Menu
        else -> Key(e.keyCode)
    }

    private companion object {
        const val WIDTH = 1280
        const val HEIGHT = 720
        const val DENSITY = 4f / 3f
        const val FRAME_MS = 16L
        val DIRECTIONS = mapOf(
            Key.DirectionUp to FocusDirection.Up,
            Key.DirectionDown to FocusDirection.Down,
            Key.DirectionLeft to FocusDirection.Left,
            Key.DirectionRight to FocusDirection.Right
        )
    }
}
