/*
 * Content-type function that returns null for every item, so all rows report the same type.
 */
package com.melnemex.app.ui

val ZunoNotificationNoContentType: (Any?) -> Any? = { null }
