/*
 * Lists the two kinds of device: MOBILE and TV.
 */
package com.melnemex.app.data.account

enum class ZunoDeviceType {
    MOBILE,
    TV
}
