package start

import com.soltanex.neon.NeonActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import testutil.AppHarness
import java.io.File

/**
 * The README's start command (`mvn -B -q -Pstart test`): brings up the backend stand-in, launches
 * NeonActivity under Robolectric as Android would, prints what the screen shows and saves a PNG.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test
    fun start() {
        AppHarness.setUp()
        val activity = Robolectric.buildActivity(NeonActivity::class.java).setup().get()
        AppHarness.settle(4000)
        println("=== NeonActivity shows:")
        AppHarness.texts(activity).forEach { println("  $it") }
        val png = File("target/neon-start.png")
        AppHarness.savePng(activity, png)
        println("=== screenshot: ${png.absolutePath}")
    }
}
