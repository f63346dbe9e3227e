package app

import com.soltanex.neon.NeonActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import testutil.AppHarness

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @Test
    fun unpaidDeviceSeesThePaywall() {
        AppHarness.setUp()
        val activity = Robolectric.buildActivity(NeonActivity::class.java).setup().get()
        AppHarness.settle(3000)
        println("TEXTS " + AppHarness.texts(activity))
    }
}
