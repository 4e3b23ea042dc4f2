/*
 * States the profile gate moves through while it resolves a profile.
 */
package com.melnemex.app

internal enum class ZunoProfileGateState {
    LOADING,
    ONBOARDING,
    READY,
    ERROR
}
