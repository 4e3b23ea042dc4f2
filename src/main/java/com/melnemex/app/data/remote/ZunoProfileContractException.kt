/*
 * Carries a profile contract error code, which also serves as the exception message.
 */
package com.melnemex.app.data.remote

class ZunoProfileContractException(
    val code: String,
) : IllegalStateException(code)
