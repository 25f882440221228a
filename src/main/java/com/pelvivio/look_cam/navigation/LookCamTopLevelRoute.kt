/*
 * Marks the routes that act as a tab's root, which openTopLevelRoute places at stack index zero.
 */
package com.pelvivio.look_cam.navigation

sealed interface LookCamTopLevelRoute : LookCamRoute
