/*
 * Lambda entry points: each makes a fresh builder, applies the block, then calls build, so build's
 * checks throw here.
 */
package com.pelvivio.dialog.api.spec

fun AlertSpec(block: AlertSpecBuilder.() -> Unit): AlertSpec =
    AlertSpecBuilder().apply(block).build()

fun InputSpec(block: InputSpecBuilder.() -> Unit): InputSpec =
    InputSpecBuilder().apply(block).build()

fun ActionSheetSpec(block: ActionSheetSpecBuilder.() -> Unit): ActionSheetSpec =
    ActionSheetSpecBuilder().apply(block).build()
