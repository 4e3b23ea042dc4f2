/*
 * Zero-argument callback that passes the stored value on to onType.
 */
package com.melnemex.app.ui

class DeliveryFormTypeAction(private val onType: (String) -> Unit, private val value: String) : () -> Unit {
    override fun invoke() = onType(value)
}
