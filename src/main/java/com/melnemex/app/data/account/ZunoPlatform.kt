/*
 * Names the two platform values, ANDROID and ANDROID_TV.
 */
package com.melnemex.app.data.account

enum class ZunoPlatform {
    ANDROID,
    ANDROID_TV,
}
