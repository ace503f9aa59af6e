// The TV stand-in (a device is not rebuilt here): runs the app under Robolectric as Android would
// (ShamTvApp from the manifest, then MainActivity built and set up) and shows MainActivity's
// Compose content live in a desktop window. Arrow keys are the D-pad, Enter is OK (held, a long
// press), Escape is Back, M is Menu; the mouse clicks and long-presses; typed text reaches the
// focused text field; the latest toast shows for a moment. Everything that touches Android runs on
// Robolectric's main thread, its clock advancing with the frames. Start: see README.md.
package tvdevice

import android.os.Looper
import android.os.SystemClock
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
import androidx.compose.ui.platform.LocalFocusManager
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
import java.time.Duration
import java.util.concurrent.ConcurrentLinkedQueue
import javax.swing.JFrame
import javax.swing.JPanel
import javax.swing.SwingUtilities
import kotlin.system.exitProcess
import kotlinx.coroutines.Dispatchers
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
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
    }

    private val inputs = ConcurrentLinkedQueue<Input>()
    private val heldKeys = mutableSetOf<Int>()
    @Volatile private var frameImage: BufferedImage? = null
    @Volatile private var toastText: String? = null
    @Volatile private var windowClosed = false

    @OptIn(InternalComposeUiApi::class, ExperimentalComposeUiApi::class)
    @Test
    fun run() {
        System.setProperty("java.awt.headless", "false")
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val looper = shadowOf(Looper.getMainLooper())
        var focusManager: FocusManager? = null
        val scene = ImageComposeScene(WIDTH, HEIGHT, Density(DENSITY), coroutineContext = Dispatchers.Main) {
            focusManager = LocalFocusManager.current
            activity.content?.invoke()
        }
        val frame = openWindow()
        var shownToast: android.widget.Toast? = null
        var toastUntil = 0L
        while (!activity.isFinishing && !windowClosed) {
            val started = System.currentTimeMillis()
            while (true) {
                when (val input = inputs.poll() ?: break) {
                    is Input.KeyInput -> {
                        val consumed = scene.sendKeyEvent(KeyEvent(input.key, input.type))
                        val direction = DIRECTIONS[input.key]
                        if (!consumed && input.type == KeyEventType.KeyDown && direction != null) {
                            // As on a TV, focus lands on the innermost focusable: the clickable
                            // inside a focusable row takes OK.
                            focusManager?.let { fm ->
                                if (fm.moveFocus(direction) || fm.moveFocus(FocusDirection.Next)) {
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
                }
                looper.idle()
            }
            looper.idleFor(Duration.ofMillis(FRAME_MS))
            val toast = ShadowToast.getLatestToast()
            if (toast != null && toast !== shownToast) {
                shownToast = toast
                toastText = ShadowToast.getTextOfLatestToast()
                toastUntil = SystemClock.uptimeMillis() + 2500
                frame.repaint()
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

    private fun openWindow(): JFrame {
        val panel = object : JPanel() {
            override fun paintComponent(g: Graphics) {
                super.paintComponent(g)
                frameImage?.let { g.drawImage(it, 0, 0, null) }
                toastText?.let { text ->
                    g.font = Font(Font.SANS_SERIF, Font.PLAIN, 22)
                    val w = g.fontMetrics.stringWidth(text) + 40
                    g.color = Color(50, 50, 50)
                    g.fillRoundRect((WIDTH - w) / 2, HEIGHT - 110, w, 44, 22, 22)
                    g.color = Color.WHITE
                    g.drawString(text, (WIDTH - w) / 2 + 20, HEIGHT - 80)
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
