/*
 * Server endpoints for routed connections, each holding the JSON InitString that is passed to the
 * SDK's connect-by-server call.
 */
package com.pelvivio.look_cam.ppcs.session

enum class PpcsServerEndpoint(val serverString: String) {
    Ppcs(
        "{\"InitString\":\"EBGAEIBIKHJJGFJKEOGCFAEPHPMAHONDGJFPBKCPAJJMLFKBDBAGCJPBGOLKIKLKAJMJKFDOOFMOBECEJIMM\"}"
    ),
    Mykj(
        "{\"InitString\":\"EEGDFHBBKAIEGEJLEPHFFPEBGJNLHOMIHOFOANDNANIFKNKHCJBFCBOHHMKFJFKGBBNMLACNPPMN\"}"
    )
}
