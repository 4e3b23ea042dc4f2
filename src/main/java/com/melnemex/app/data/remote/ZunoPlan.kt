/*
 * Describes a purchasable plan's duration, price, currency and reward points; licenseType defaults
 * to MOBILE.
 */
package com.melnemex.app.data.remote

data class ZunoPlan(
    val planId: String,
    val code: String,
    val name: String,
    val durationDays: Int,
    val priceAmount: String,
    val currency: String,
    val rewardPoints: Int,
    val licenseType: String = "MOBILE",
)
