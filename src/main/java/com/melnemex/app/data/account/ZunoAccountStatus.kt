/*
 * The three states a ZunoAccount can carry: active, suspended, deleted.
 */
package com.melnemex.app.data.account

enum class ZunoAccountStatus { ACTIVE, SUSPENDED, DELETED }
