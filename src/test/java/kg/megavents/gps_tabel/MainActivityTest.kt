/*
 * Checks under Robolectric that the package's launcher intent resolves to MainActivity, whose
 * manifest entry declares LaunchTheme, and that once the activity is built and resumed it runs on
 * NormalTheme instead.
 */
package kg.megavents.gps_tabel

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun launcherStartsMainActivityAndMovesFromLaunchToNormalTheme() {
        val app = RuntimeEnvironment.getApplication()
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        assertEquals(MainActivity::class.java.name, launch.component!!.className)
        val info = app.packageManager.getActivityInfo(launch.component!!, 0)
        assertEquals(R.style.LaunchTheme, info.theme)

        // setup() drives create, start and resume, so the theme checked below reflects any
        // setTheme done during onCreate.
        val activity = Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()
        assertTrue(activity.isResumed)
        assertEquals(R.style.NormalTheme, activity.themeResId)
    }
}
