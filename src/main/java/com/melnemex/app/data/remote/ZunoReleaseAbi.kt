package com.melnemex.app.data.remote

/**
 * Pairs each ABI constant with the lowercase apiValue string it carries.
 */
enum class ZunoReleaseAbi(val apiValue: String) {
    ARM64_V8A("arm64-v8a"),
    ARMEABI_V7A("armeabi-v7a"),
    UNIVERSAL("universal"),
}
