/*
 * Drives the dialog stack through Robolectric: each test posts a request to DialogService, drains
 * the main looper so the dialog's views attach, then finds and clicks them by their visible text
 * in the test activity's window. setUp builds a new service and a resumed activity for every test.
 * findText searches only that activity's decor view, so a dialog counts as shown only once its
 * views are attached and visible there.
 */
package com.pelvivio.look_cam.ui.dialog

import android.app.Activity
import android.app.Application
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.pelvivio.dialog.dialogx.DialogXDialogsFactory
import com.pelvivio.look_cam.common.log.NoOpLogger
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The app's dialog service as ServiceLocator joins it: DialogService over LegacyDialogServiceAdapter over DialogX. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class DialogServiceTest {
    private lateinit var service: DialogService
    private lateinit var activity: Activity

    @Before
    fun setUp() {
        val dialogs = DialogXDialogsFactory.create(RuntimeEnvironment.getApplication())
        service = DialogService(LegacyDialogServiceAdapter(dialogs, NoOpLogger), NoOpLogger)
        // setup() takes the activity through create, start and resume, so it is the resumed
        // activity before any dialog is requested.
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    }

    @Test
    fun confirmRunsTheCallbackOfTheButtonPressed() {
        val pressed = mutableListOf<String>()
        service.showConfirm(
            ConfirmDialogRequest(
                message = "Reboot the camera?",
                positiveText = "Reboot",
                negativeText = "Not now",
                onPositive = { pressed += "positive" },
                onNegative = { pressed += "negative" },
            ),
        )
        // Showing is posted to the main looper; without idling, the dialog views do not exist yet,
        // findText returns null and the !! throws.
        idle()
        findText("Not now")!!.performClick()
        idle()
        assertEquals(listOf("negative"), pressed)
        // The message text being gone proves the click also dismissed the dialog, not only that it
        // ran onNegative.
        assertNull(findText("Reboot the camera?"))
    }

    @Test
    fun waitControllerUpdatesOneDialogInsteadOfStackingAnother() {
        val controller = AppWaitDialogController(service, "Connecting")
        controller.show()
        idle()
        // A second show with new text must retitle the dialog already up; if a second dialog
        // stacked on top, "Connecting" would still be found.
        controller.show("Logging in")
        idle()
        assertNull(findText("Connecting"))
        assertNotNull(findText("Logging in"))
        controller.dismiss()
        idle()
        assertNull(findText("Logging in"))
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun findText(text: String): TextView? {
        fun walk(v: View): TextView? = when {
            // isShown is true only when the view and all its ancestors are visible and attached,
            // so views of a dismissed dialog do not match.
            v is TextView && v.text.toString() == text && v.isShown -> v
            // Depth-first over the children in index order; the first match wins, and later
            // duplicates are never reached.
            v is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { walk(v.getChildAt(it)) }
            else -> null
        }
        return walk(activity.window.decorView)
    }
}
