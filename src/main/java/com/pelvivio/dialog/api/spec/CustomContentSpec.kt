/*
 * A sealed set of custom dialog bodies; its only variant wraps a view factory.
 */
package com.pelvivio.dialog.api.spec

sealed interface CustomContentSpec {
    data class ViewContent(val factory: DialogViewFactory) : CustomContentSpec
}
