/*
 * Robolectric tests of the DialogX-backed Dialogs, driven the way a screen would drive them. A
 * suspending dialog call is started on the main dispatcher, and the test idles the main looper so
 * the dialog shows. It then finds the dialog's views by walking the activity's decor view, clicks
 * them, idles again and checks the deferred result. The back test uses a separate back dispatcher,
 * which consumes back only while a wait dialog is up.
 */
package com.pelvivio.dialog

import android.app.Activity
import android.app.Application
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.pelvivio.dialog.api.Dialogs
import com.pelvivio.dialog.api.UiText
import com.pelvivio.dialog.api.alert
import com.pelvivio.dialog.api.input
import com.pelvivio.dialog.api.result.AlertResult
import com.pelvivio.dialog.api.result.InputResult
import com.pelvivio.dialog.api.spec.ActionSpec
import com.pelvivio.dialog.api.spec.AlertSpec
import com.pelvivio.dialog.api.spec.InputFieldSpec
import com.pelvivio.dialog.api.spec.InputSpec
import com.pelvivio.dialog.api.spec.ValidationMessage
import com.pelvivio.dialog.api.spec.WaitSpec
import com.pelvivio.dialog.dialogx.DialogXDialogsFactory
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class DialogsTest {
    /**
     * Built from the application context, yet the dialog views are later found under the
     * activity's window.
     */
    private lateinit var dialogs: Dialogs
    private lateinit var activity: Activity

    @Before
    fun setUp() {
        dialogs = DialogXDialogsFactory.create(RuntimeEnvironment.getApplication())
        // setup() takes the activity through create, start and resume, so there is a live window
        // for the dialogs and the view walks.
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    }

    @Test
    fun alertIsRenderedAndConfirmResumesTheCaller() {
        // UNDISPATCHED runs the block on the test thread until alert() first suspends, so the
        // dialog request is made before idle() is called. Resuming after the click goes through
        // Dispatchers.Main, which only runs when the main looper is idled.
        @OptIn(kotlinx.coroutines.DelicateCoroutinesApi::class)
        val result = GlobalScope.async(Dispatchers.Main, CoroutineStart.UNDISPATCHED) {
            dialogs.alert(
                AlertSpec(
                    title = UiText.Raw("Delete camera"),
                    message = UiText.Raw("Remove it from the list?"),
                    confirm = ActionSpec("ok", UiText.Raw("Delete")),
                    cancel = ActionSpec("cancel", UiText.Raw("Keep")),
                ),
            )
        }
        // Runs the posted work that builds and shows the dialog, so its text can be found.
        idle()
        assertNotNull(findText("Remove it from the list?"))
        // findText needs an exact match, so "Delete" picks the confirm button and not the title
        // "Delete camera". The !! fails the test if no such button is shown.
        findText("Delete")!!.performClick()
        // The click resumes the coroutine through the main dispatcher; without this idle,
        // isCompleted would still be false.
        idle()
        assertTrue(result.isCompleted)
        assertEquals(AlertResult.Confirmed, result.getCompleted())
    }

    @Test
    fun inputStaysOpenWhileTheValidatorRejectsTheValue() {
        // Receives the text of each ValidationMessage that the dialog passes to onValidationError,
        // in order.
        val errors = mutableListOf<String>()
        @OptIn(kotlinx.coroutines.DelicateCoroutinesApi::class)
        val result = GlobalScope.async(Dispatchers.Main, CoroutineStart.UNDISPATCHED) {
            dialogs.input(
                InputSpec(
                    title = UiText.Raw("Camera password"),
                    field = InputFieldSpec(
                        validator = { if (it.length < 6) ValidationMessage(UiText.Raw("too short")) else null },
                    ),
                    confirm = ActionSpec("ok", UiText.Raw("Save")),
                ),
                onValidationError = { errors += (it.text as UiText.Raw).value },
            )
        }
        idle()
        val field = findEditText()
        field.setText("123")
        findText("Save")!!.performClick()
        idle()
        // The rejection is reported exactly once, and the deferred stays open, so the same field
        // and the same Save button are used again below.
        assertEquals(listOf("too short"), errors)
        assertFalse(result.isCompleted)
        field.setText("123456")
        findText("Save")!!.performClick()
        idle()
        // getCompleted throws unless the deferred has finished, so this also checks that the valid
        // value closed the dialog.
        assertEquals(InputResult.Confirmed("123456"), result.getCompleted())
    }

    @Test
    fun backPressIsSwallowedByAWaitDialogAndPassedOnWithoutOne() {
        // The dispatcher is not tied to the dialogs instance. With no dialog showing it returns
        // false, which leaves back to the caller.
        val dispatcher = DialogXDialogsFactory.createBackDispatcher()
        assertFalse(dispatcher.handleBackPressed(activity))
        val wait = dialogs.showWait(WaitSpec(message = UiText.Raw("Connecting")))
        idle()
        assertNotNull(findText("Connecting"))
        // True means back was consumed. The next line shows that consuming it did not close the
        // wait dialog.
        assertTrue(dispatcher.handleBackPressed(activity))
        assertTrue(wait.isShowing)
        wait.dismiss()
        // Hiding the dialog is only checked after the looper has run.
        idle()
        assertFalse(wait.isShowing)
    }

    /**
     * Returns the first shown EditText in depth-first order. The !! throws if the dialog has none
     * on screen.
     */
    private fun findEditText(): EditText {
        fun walk(v: View): EditText? = when {
            v is EditText && v.isShown -> v
            v is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { walk(v.getChildAt(it)) }
            else -> null
        }
        return walk(activity.window.decorView)!!
    }

    /**
     * Runs every task that is due now on the main looper, without moving its clock forward.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun findText(text: String): TextView? {
        fun walk(v: View): TextView? = when {
            // EditTexts are excluded, so a typed value can never be mistaken for a label. Hidden
            // views are skipped, so a closed dialog's text is not found.
            v is TextView && v !is EditText && v.text.toString() == text && v.isShown -> v
            v is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { walk(v.getChildAt(it)) }
            else -> null
        }
        return walk(activity.window.decorView)
    }
}
