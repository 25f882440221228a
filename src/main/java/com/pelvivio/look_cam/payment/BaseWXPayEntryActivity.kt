/*
 * Receives WeChat SDK callbacks. On create or on a new intent it gives the intent to a WeChat API
 * built with the configured app id, and the SDK then calls onReq or onResp on this activity. Only
 * responses of the pay command type are forwarded. The activity finishes after every response, and
 * finishes at once if the app id is blank or there is no intent.
 */
package com.pelvivio.look_cam.payment

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.tencent.mm.opensdk.constants.ConstantsAPI
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.tencent.mm.opensdk.openapi.WXAPIFactory

/**
 * Base callback entry point for WeChat Pay.
 *
 * Pay results from the SDK are forwarded to [CloudPaymentCoordinator].
 */
abstract class BaseWXPayEntryActivity : Activity(), IWXAPIEventHandler {
    private var api: IWXAPI? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        handleIntent(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the stored intent so that later getIntent calls see this redelivered one rather
        // than the first launch intent.
        setIntent(intent)
        handleIntent(intent)
    }

    override fun onReq(req: BaseReq?) {}

    override fun onResp(resp: BaseResp?) {
        // Non-pay responses and null responses are dropped here, but the activity still finishes
        // below.
        if (resp != null && resp.type == ConstantsAPI.COMMAND_PAY_BY_WX) {
            CloudPaymentCoordinator.dispatchWeChatPayResult(resp.errCode)
        }
        finish()
    }

    private fun handleIntent(intent: Intent?) {
        val appId = CloudPaymentConfig.weChatAppId()
        if (appId.isBlank() || intent == null) {
            finish()
            return
        }
        api = WXAPIFactory.createWXAPI(this, appId, false).also { wxApi ->
            wxApi?.handleIntent(intent, this)
        }
    }
}
