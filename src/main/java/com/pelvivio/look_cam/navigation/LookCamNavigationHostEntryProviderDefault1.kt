/*
 * Rejects every key by throwing IllegalStateException whose message names that key.
 */
package com.pelvivio.look_cam.navigation

private object LookCamNavigationHostEntryProviderDefault1 : (Any) -> Nothing
{
    override fun invoke(p1: Any): Nothing = error(message = ("Unknown screen $p1"))
}
