package com.lormevan.jemrec.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.runtime.produceState
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import com.lormevan.jemrec.calls.VoipApps
import com.lormevan.jemrec.recorder.DaemonClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.util.concurrent.ConcurrentHashMap

/** The icon of the first of the packages that has one, drawn off the UI thread and cached;
 *  null until it is loaded, or when none can be drawn. */
@Composable
fun rememberAppIcon(packages: List<String>, dp: Dp): ImageBitmap? {
    val context = LocalContext.current
    // For example, 24 dp at density 2.75 gives 66 pixels, with the fraction dropped.
    val pixels = (LocalDensity.current.density * dp.value).toInt()
    // The pixel size is part of the key, so the same packages at another size get their own cache
    // entry.
    val key = "${packages.joinToString(",")}@$pixels"
    // Starting from the cached icon shows it at once, with no null first frame.
    return produceState(icons[key], key) {
        icons[key]?.let { value = it; return@produceState }
        value = withContext(iconsLoadOn) {
            // A missing package or failed draw throws and falls through to the next package; zero
            // pixels also fail, giving null.
            packages.firstNotNullOfOrNull { pkg ->
                runCatching {
                    val drawable = context.packageManager.getApplicationIcon(pkg)
                    val image = Bitmap.createBitmap(pixels, pixels, Bitmap.Config.ARGB_8888)
                    // Bounds and drawing on the shared drawable stay together, so parallel loads
                    // at other sizes cannot interleave.
                    synchronized(drawable) {
                        drawable.setBounds(0, 0, pixels, pixels)
                        drawable.draw(Canvas(image))
                    }
                    image.asImageBitmap()
                }.getOrNull()
            }
        }
        // Null is not cached, so a later call tries again.
        value?.let { icons[key] = it }
    }.value
}

private val icons = ConcurrentHashMap<String, ImageBitmap>()
private val iconsLoadOn = Dispatchers.IO

/** Asks the service whether it is alive: true when it answers with a byte within the timeout. */
private fun daemonPing(context: Context, px: Int): Boolean =
    runCatching {
        // A read of -1 at end of stream, or any failure or timeout, counts as not alive.
        DaemonClient.open(context, 69.toByte(), byteArrayOf(px.toByte()), timeoutMs = 1_500)
            .use { it.getInputStream().read() >= 0 }
    }.getOrDefault(false)

/** The packages behind a tag. */
fun packagesForTag(tag: String): List<String> =
    VoipApps.KNOWN.filter { it.tag == tag }.map { it.pkg }
