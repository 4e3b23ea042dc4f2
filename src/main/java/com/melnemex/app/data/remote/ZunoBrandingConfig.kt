/*
 * Configures the splash, player-loading and onboarding screens, each with an enabled flag, an
 * optional URL and an optional asset revision, under one overall Int revision.
 */
package com.melnemex.app.data.remote

data class ZunoBrandingConfig(
    val revision: Int,
    val splashAssetRevision: String?,
    val splashEnabled: Boolean,
    val splashUrl: String?,
    val playerLoadingAssetRevision: String?,
    val playerLoadingEnabled: Boolean,
    val playerLoadingUrl: String?,
    val splashDisplayDurationMs: Long = 5_000L,
    val splashAction: ZunoAction = ZunoAction(),
    val playerLoadingDisplayDurationMs: Long = 5_000L,
    val playerLoadingAction: ZunoAction = ZunoAction(),
    val onboardingAssetRevision: String? = null,
    val onboardingEnabled: Boolean = true,
    val onboardingUrl: String? = null,
)
