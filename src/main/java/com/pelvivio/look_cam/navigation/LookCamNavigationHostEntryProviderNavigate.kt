/*
 * Adapts a LookCamNavigator's navigate method into a function taking a LookCamRoute.
 */
package com.pelvivio.look_cam.navigation

import kotlin.jvm.internal.FunctionReferenceImpl

private class LookCamNavigationHostEntryProviderNavigate(receiver: Any) : FunctionReferenceImpl(1, receiver, LookCamNavigator::class.java, "navigate", "navigate(Lcom/pelvivio/look_cam/navigation/LookCamRoute;)V", 0), Function1<LookCamRoute, Unit>
{
    /**
     * The cast throws ClassCastException if the receiver is not a LookCamNavigator.
     */
    override fun invoke(p1: LookCamRoute) = (receiver as com.pelvivio.look_cam.navigation.LookCamNavigator).navigate(p1)
}
