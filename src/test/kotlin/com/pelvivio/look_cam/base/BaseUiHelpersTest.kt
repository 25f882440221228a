/*
 * Robolectric tests of two helpers from the base layer. The first checks that a loading host swaps
 * between a loading message and the wrapped content. The second checks that a permission requester
 * reports Granted only when every requested permission is held, asks the system only for the
 * missing ones, and reports the ones that were denied.
 */
package com.pelvivio.look_cam.base

import android.Manifest
import android.widget.FrameLayout
import android.widget.TextView
import androidx.activity.ComponentActivity
import com.pelvivio.look_cam.base.loading.LoadingStateHostFactory
import com.pelvivio.look_cam.base.permission.AppPermission
import com.pelvivio.look_cam.base.permission.PermissionRequesterFactory
import com.pelvivio.look_cam.base.permission.PermissionResult
import android.content.pm.PackageManager
import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Loading-state views and permission requests that screens get from the base layer. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class BaseUiHelpersTest {
    /**
     * JUnit makes a new test instance for each method, so every test gets its own resumed
     * activity.
     */
    private val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()

    @Test
    fun loadingHostCoversTheContentWhileLoading() {
        val content = TextView(activity).apply { text = "devices" }
        // decorate is given a view that already sits inside a parent layout.
        FrameLayout(activity).addView(content)
        val host = LoadingStateHostFactory.decorate(content)
        activity.setContentView(host.rootView)

        host.showLoading()
        assertEquals(View.GONE, content.visibility)
        assertEquals(
            activity.getString(R.string.base_loading),
            host.rootView.findViewById<TextView>(R.id.message)!!.text.toString(),
        )
        host.showContent()
        assertEquals(View.VISIBLE, content.visibility)
        // The view two levels above the message is the one that gets hidden once content is shown.
        assertEquals(View.GONE, (host.rootView.findViewById<TextView>(R.id.message)!!.parent.parent as View).visibility)
    }

    @Test
    fun requestReportsGrantedOnlyWhenNothingIsDenied() {
        // CAMERA is held in advance. The first request can then resolve without a system prompt,
        // and the second asks only for RECORD_AUDIO.
        shadowOf(activity.application).grantPermissions(Manifest.permission.CAMERA)
        val results = mutableListOf<PermissionResult>()
        val requester = PermissionRequesterFactory.create()

        requester.request(activity, listOf(AppPermission.Camera)) { results += it }
        requester.request(activity, listOf(AppPermission.Camera, AppPermission.RecordAudio)) { results += it }
        // This is the last permission request that Robolectric recorded. Only the second call
        // needed one.
        val asked = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.RECORD_AUDIO), asked.requestedPermissions.toList())
        // Robolectric does not answer the request itself, so the denial is delivered by hand.
        activity.onRequestPermissionsResult(
            asked.requestCode,
            asked.requestedPermissions,
            intArrayOf(PackageManager.PERMISSION_DENIED),
        )

        assertEquals(PermissionResult.Granted, results[0])
        // Only RecordAudio is listed as denied; the Camera permission, which was held, is left
        // out.
        val denied = results[1] as PermissionResult.Denied
        assertEquals(listOf(AppPermission.RecordAudio), denied.deniedPermissions)
        assertTrue(denied.neverAskAgain)
    }
}
