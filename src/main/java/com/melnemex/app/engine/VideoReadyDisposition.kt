package com.melnemex.app.engine

/**
 * Assigned by MelneMexVideoReadyPolicy.classify and checked again at delivery.
 */
enum class VideoReadyDisposition { CURRENT, EXTERNAL, STALE }
