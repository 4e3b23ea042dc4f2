package com.melnemex.app

/**
 * What Android's build writes for the release build of com.melnemex.app (this build has no Gradle
 * to generate it). Push token sync stays off: the build carries no Firebase project configuration.
 */
object BuildConfig {
    const val DEBUG = false
    const val APPLICATION_ID = "com.melnemex.app"
    const val BUILD_TYPE = "release"
    const val VERSION_CODE = 1
    const val VERSION_NAME = "1.0"
    const val ZUNO_ENABLE_PUSH = false
}
