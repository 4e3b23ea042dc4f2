/*
 * Downloads and decodes thumbnail bitmaps on the calling thread. Results are kept in a 60-entry
 * least-recently-used memory cache, and callers that ask for a URL already being fetched wait for
 * that fetch instead of starting another. In load, one lock over the cache and the in-flight map
 * picks one of three paths: return the cached bitmap, become the owner that downloads, or wait on
 * the owner's future. The owner completes the future with the bitmap, with null, or with the
 * thrown error, and waiters get the same outcome. Failed or empty results are not cached, so a
 * later call tries again.
 */
package com.melnemex.app.ui.search

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Log
import java.io.IOException
import java.io.InterruptedIOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.CancellationException
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ExecutionException

/**
 * Loads thumbnail bitmaps over HTTP, keeping an in-memory LRU cache and sharing
 * a single download between concurrent requests for the same URL.
 */
object ThumbnailLoader {
    private const val TAG = "MelneMexThumbnail"
    private const val CACHE_SIZE = 60

    /**
     * With access order set to true, reads also reorder entries, so eviction drops the least
     * recently read bitmap. Inserting a 61st entry removes the eldest. Because a get changes the
     * order, every read here must also hold stateLock.
     */
    private val memoryCache = object : LinkedHashMap<String, Bitmap>(
        CACHE_SIZE,
        0.75f,
        true
    ) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, Bitmap>?): Boolean {
            return size > CACHE_SIZE
        }
    }

    private val stateLock = Any()
    /**
     * Each entry maps a URL to the future its owning thread will complete, and it exists only
     * while that download runs.
     */
    private val inFlight = mutableMapOf<String, CompletableFuture<Bitmap?>>()

    fun load(thumbnailUrl: String): Bitmap? {
        val cleanUrl = thumbnailUrl.trim()
        if (cleanUrl.isEmpty()) return null

        // The cache check and the in-flight registration share one lock, so two threads asking for
        // the same uncached URL cannot both become owners.
        val loadDecision = synchronized(stateLock) {
            val cached = memoryCache[cleanUrl]
            if (cached != null) {
                LoadDecision.Cached(cached)
            } else {
                val existing = inFlight[cleanUrl]
                if (existing != null) {
                    LoadDecision.Pending(existing, owner = false)
                } else {
                    val created = CompletableFuture<Bitmap?>()
                    inFlight[cleanUrl] = created
                    LoadDecision.Pending(created, owner = true)
                }
            }
        }

        return when (loadDecision) {
            is LoadDecision.Cached -> {
                Log.d(TAG, "THUMBNAIL_CACHE_HIT")
                loadDecision.bitmap
            }
            is LoadDecision.Pending -> {
                if (loadDecision.owner) {
                    runOwnedLoad(cleanUrl, loadDecision.future)
                } else {
                    awaitInFlight(loadDecision.future)
                }
            }
        }
    }

    private fun runOwnedLoad(
        cleanUrl: String,
        future: CompletableFuture<Bitmap?>
    ): Bitmap? {
        try {
            val bitmap = download(cleanUrl)
            // A null result from a non-2xx response or a failed decode is still passed to waiters
            // as a normal completion.
            future.complete(bitmap)
            return bitmap
        } catch (throwable: Throwable) {
            future.completeExceptionally(throwable)
            throw throwable
        } finally {
            synchronized(stateLock) {
                // The identity check ensures that only this owner's own registration is removed,
                // and never an entry registered by someone else.
                if (inFlight[cleanUrl] === future) {
                    inFlight.remove(cleanUrl)
                }
            }
        }
    }

    private fun awaitInFlight(future: CompletableFuture<Bitmap?>): Bitmap? {
        return try {
            // This blocks until the owner finishes. An interrupt while waiting returns null and
            // restores the thread's interrupt flag. An owner failure is unwrapped so waiters throw
            // the owner's original exception.
            future.get()
        } catch (_: InterruptedException) {
            Thread.currentThread().interrupt()
            null
        } catch (throwable: ExecutionException) {
            throw throwable.cause ?: throwable
        }
    }

    private sealed class LoadDecision {
        data class Cached(val bitmap: Bitmap) : LoadDecision()
        data class Pending(
            val future: CompletableFuture<Bitmap?>,
            val owner: Boolean
        ) : LoadDecision()
    }

    private fun putCached(url: String, bitmap: Bitmap) {
        synchronized(stateLock) {
            memoryCache[url] = bitmap
        }
    }

    private fun download(thumbnailUrl: String): Bitmap? {
        val start = System.currentTimeMillis()
        var connection: HttpURLConnection? = null

        return try {
            val url = URL(thumbnailUrl)
            connection = url.openConnection() as HttpURLConnection
            connection.requestMethod = "GET"
            connection.instanceFollowRedirects = true
            connection.connectTimeout = 4000
            connection.readTimeout = 4000
            connection.setRequestProperty("User-Agent", "Mozilla/5.0")
            connection.connect()

            val code = connection.responseCode
            // A non-2xx response returns null without caching, so the next load for this URL
            // downloads again.
            if (code !in 200..299) {
                Log.d(TAG, "THUMBNAIL_HTTP_ERROR code=${connection.responseCode}")
                return null
            }

            val bitmap = connection.inputStream.use { input ->
                BitmapFactory.decodeStream(input)
            }
            if (bitmap != null) {
                // The bitmap is cached before runOwnedLoad removes the in-flight entry. A later
                // caller therefore finds it either in flight or cached, never in neither.
                putCached(thumbnailUrl, bitmap)
                val duration = System.currentTimeMillis() - start
                Log.d(TAG, "THUMBNAIL_LOADED width=${bitmap.width} height=${bitmap.height} ms=$duration")
            }
            bitmap
        } catch (exception: InterruptedIOException) {
            // A 4000 ms connect or read timeout raises SocketTimeoutException, which is an
            // InterruptedIOException. Without the thread's interrupt flag set, that case is logged
            // as recoverable and returns null. Only a real interrupt is rethrown.
            if (Thread.currentThread().isInterrupted) {
                Thread.currentThread().interrupt()
                Log.e(TAG, "THUMBNAIL_CANCELLED", exception)
                throw exception
            }
            Log.e(TAG, "THUMBNAIL_RECOVERABLE_ERROR", exception)
            null
        } catch (exception: IOException) {
            Log.e(TAG, "THUMBNAIL_RECOVERABLE_ERROR", exception)
            null
        } catch (exception: CancellationException) {
            Log.e(TAG, "THUMBNAIL_CANCELLED", exception)
            throw exception
        } catch (exception: Exception) {
            Log.e(TAG, "THUMBNAIL_ERROR", exception)
            throw exception
        } finally {
            connection?.disconnect()
        }
    }
}
