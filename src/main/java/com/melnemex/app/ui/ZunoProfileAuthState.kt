/*
 * Names the profile authentication states, covering one-time-code sign-in, logout, offline and
 * error.
 */
package com.melnemex.app.ui

enum class ZunoProfileAuthState { IDLE, SENDING_OTP, WAITING_CODE, VERIFYING, LOGGING_OUT, AUTHENTICATED, OFFLINE, ERROR }
