/*
 * Bundles the cloud service phase, current plan, pending-plan details, upload and action flags,
 * retention estimate and download count into one read-only value; currentPlan and
 * remainingServiceDays may be null.
 */
package com.pelvivio.look_cam.repository.cloud

data class CloudServiceSnapshot(
    val phase: CloudServicePhase,
    val currentPlan: CloudVideoPlanSnapshot?,
    val pendingPlanCount: Int,
    val nextPendingBeginTime: String,
    val hasContinuousPendingPlan: Boolean,
    val uploadEnabled: Boolean,
    val uploadMutable: Boolean,
    val cloudActionsEnabled: Boolean,
    val estimatedRetentionUntil: String,
    val remainingServiceDays: Int?,
    val localDownloadCount: Int
)
