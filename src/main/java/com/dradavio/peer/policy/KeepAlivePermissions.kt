package com.dradavio.peer.policy

import android.app.Activity
import android.content.Context

object KeepAlivePermissions {
    enum class Status { Ok, Missing, Unknown }
    enum class Kind { Notifications, BatteryOptimization, OemManual }

    data class Item(
        val id: String,
        val kind: Kind,
        val allowManualAck: Boolean,
        val titleRes: Int,
        val bodyRes: Int,
        val actionRes: Int,
        val stepsRes: Int?,
        val status: Status,
    )

    fun items(ctx: Context): List<Item> = TODO()
    fun effectiveStatus(item: Item, acks: Set<String>): Status = TODO()
    fun blockingIds(ctx: Context, acks: Set<String>): List<String> = TODO()
    /** Opens the system screen that fixes [item], or asks for its runtime permission. */
    fun fix(activity: Activity, item: Item) {}
}
