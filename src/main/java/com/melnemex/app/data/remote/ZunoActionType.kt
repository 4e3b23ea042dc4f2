/*
 * Action kinds checked by ZunoActionValidator; NONE always sanitizes to an empty action.
 */
package com.melnemex.app.data.remote

enum class ZunoActionType {
    NONE, APP_SECTION, STORE_HOME, STORE_PRODUCT, STORE_CATEGORY, EXTERNAL_HTTPS
}
