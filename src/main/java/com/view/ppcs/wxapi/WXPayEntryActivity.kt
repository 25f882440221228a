package com.view.ppcs.wxapi

import com.pelvivio.look_cam.payment.BaseWXPayEntryActivity

/**
 * WeChat delivers pay results to <application id>.wxapi.WXPayEntryActivity; the handling lives in
 * [BaseWXPayEntryActivity].
 */
class WXPayEntryActivity : BaseWXPayEntryActivity()
