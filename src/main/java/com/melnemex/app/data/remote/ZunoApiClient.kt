/*
 * Wraps the Zuno HTTP JSON API: library and playlists, profile and onboarding, referrals, store,
 * cart and orders, notifications, playback progress, releases, push tokens, support tickets,
 * technical reports and incidents, and email OTP sign-in and sessions. Each public suspend method
 * switches to Dispatchers.IO and hands its arguments to a blocking *Io helper. supportRequest and
 * getPlaybackHistoryRequest show the request pattern: they append a relative path to BASE_URL,
 * send a Bearer token with 10-second timeouts, read the success or error stream, and turn non-2xx
 * replies into ZunoApiException. The *FromJson functions map org.json objects into model types,
 * using defaults for missing fields. The object holds no mutable fields; BASE_URL is recomputed
 * from a system property on every read.
 */
package com.melnemex.app.data.remote

import com.melnemex.app.data.PlaybackHistoryItem
import com.melnemex.app.data.TechnicalIncidentDeviceSnapshot
import com.melnemex.app.data.ZunoUserPlaylist
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale

/**
 * Implements the library and playlist transport interfaces through the override methods.
 * createPlaylist, addPlaylistItem, removePlaylistItem and the other methods are declared without
 * override, so they are called on ZunoApiClient itself.
 */
object ZunoApiClient : ZunoLibraryTransport, ZunoPlaylistMutationTransport {
    /**
     * Relative paths have no leading slash, because they are appended directly to BASE_URL, which
     * ends in one.
     */
    const val ACCOUNT_ONBOARDING_PATH = "account/onboarding"

    const val ACCOUNT_PROFILE_PATH = "account/profile"

    /**
     * The trailing slash is required, because paths are appended without a leading one. For
     * example, BASE_URL + ACCOUNT_PROFILE_PATH. The setting zuno.api.base_url (a system
     * property) points it at another server.
     */
    val BASE_URL: String
        get() = System.getProperty("zuno.api.base_url") ?: "https://api.streaming.example/api/v1/"

    /**
     * Serves both as the default argument of completeOnboarding and as the fallback that
     * onboardingProfilePayload substitutes for any unknown gender value.
     */
    const val ZUNO_DEFAULT_ONBOARDING_GENDER = "PREFER_NOT_TO_SAY"

    /**
     * Membership is an exact, case-sensitive string match. For example, "FEMALE" passes unchanged,
     * but "female" or " FEMALE" is replaced by ZUNO_DEFAULT_ONBOARDING_GENDER.
     */
    private val ZUNO_ONBOARDING_GENDER_VALUES = setOf(
        "MALE",
        "FEMALE",
        "NON_BINARY",
        "OTHER",
        ZUNO_DEFAULT_ONBOARDING_GENDER
    )

    /**
     * Holds normalized onboarding fields. birthDate is copied from the caller unchanged and gets
     * no format check on the way into this payload.
     */
    data class ZunoOnboardingProfilePayload(
        val preferredName: String,
        val birthDate: String,
        val genderIdentity: String,
        val referralCode: String?,
    )

    /**
     * The library and playlist wrappers below only change dispatcher, so that the network-blocking
     * *Io helper never runs on the caller's thread.
     */
    override suspend fun getLibrary(accessToken: String): ZunoLibrarySnapshot =
        withContext(Dispatchers.IO) { getLibraryIo(accessToken) }

    override suspend fun bootstrapLibrary(
        accessToken: String,
        likes: List<PlaybackHistoryItem>,
        saved: List<PlaybackHistoryItem>,
        playlists: List<ZunoUserPlaylist>,
    ): ZunoLibrarySnapshot = withContext(Dispatchers.IO) {
        bootstrapLibraryIo(accessToken, likes, saved, playlists)
    }

    override suspend fun addLibraryLike(
        accessToken: String,
        item: PlaybackHistoryItem,
    ): ZunoLibrarySnapshot = withContext(Dispatchers.IO) { addLibraryLikeIo(accessToken, item) }

    override suspend fun removeLibraryLike(accessToken: String, videoId: String): Boolean =
        withContext(Dispatchers.IO) { removeLibraryLikeIo(accessToken, videoId) }

    override suspend fun addLibrarySaved(
        accessToken: String,
        item: PlaybackHistoryItem,
    ): ZunoLibrarySnapshot = withContext(Dispatchers.IO) { addLibrarySavedIo(accessToken, item) }

    override suspend fun removeLibrarySaved(accessToken: String, videoId: String): Boolean =
        withContext(Dispatchers.IO) { removeLibrarySavedIo(accessToken, videoId) }

    /**
     * legacyId is forwarded as-is alongside the name.
     */
    suspend fun createPlaylist(
        accessToken: String,
        name: String,
        legacyId: String,
    ): ZunoUserPlaylist =
        withContext(Dispatchers.IO) { createPlaylistIo(accessToken, name, legacyId) }

    override suspend fun renamePlaylist(
        accessToken: String,
        playlistId: String,
        name: String,
    ) {
        withContext(Dispatchers.IO) { renamePlaylistIo(accessToken, playlistId, name) }
    }

    override suspend fun deletePlaylist(accessToken: String, playlistId: String) {
        withContext(Dispatchers.IO) { deletePlaylistIo(accessToken, playlistId) }
    }

    suspend fun addPlaylistItem(
        accessToken: String,
        playlistId: String,
        item: PlaybackHistoryItem,
    ) {
        withContext(Dispatchers.IO) { addPlaylistItemIo(accessToken, playlistId, item) }
    }

    suspend fun removePlaylistItem(accessToken: String, playlistId: String, videoId: String) {
        withContext(Dispatchers.IO) { removePlaylistItemIo(accessToken, playlistId, videoId) }
    }

    suspend fun getProfile(accessToken: String): ZunoRemoteProfile =
        withContext(Dispatchers.IO) { getProfileIo(accessToken) }

    /**
     * Named arguments are used because updateProfileIo takes accessToken last, unlike this method.
     * Any of the profile fields may be null.
     */
    suspend fun updateProfile(
        accessToken: String,
        preferredName: String?,
        birthDate: String?,
        genderIdentity: String?,
        referralCode: String? = null,
    ) {
        withContext(Dispatchers.IO) {
            updateProfileIo(
                preferredName = preferredName,
                birthDate = birthDate,
                genderIdentity = genderIdentity,
                referralCode = referralCode,
                accessToken = accessToken,
            )
        }
    }

    /**
     * genderIdentity defaults to ZUNO_DEFAULT_ONBOARDING_GENDER, so callers that do not ask for
     * gender still send an allowed value.
     */
    suspend fun completeOnboarding(
        accessToken: String,
        preferredName: String,
        birthDate: String,
        referralCode: String?,
        genderIdentity: String = ZUNO_DEFAULT_ONBOARDING_GENDER,
    ) {
        withContext(Dispatchers.IO) {
            completeOnboardingIo(
                preferredName = preferredName,
                birthDate = birthDate,
                genderIdentity = genderIdentity,
                referralCode = referralCode,
                accessToken = accessToken,
            )
        }
    }

    /**
     * Normalizes fields without rejecting anything. For example, name "  Ana ", gender "male" and
     * referral " zuno-ab12 " become "Ana", "PREFER_NOT_TO_SAY" and "ZUNO-AB12". A referral that is
     * all spaces trims to "" and becomes null. Format validation is separate, in
     * isValidOnboardingReferralCode.
     */
    internal fun onboardingProfilePayload(
        preferredName: String,
        birthDate: String,
        genderIdentity: String,
        referralCode: String?,
    ): ZunoOnboardingProfilePayload {
        // Any value outside ZUNO_ONBOARDING_GENDER_VALUES, including an empty string, falls back
        // to the default.
        val cleanGender = genderIdentity.takeIf { it in ZUNO_ONBOARDING_GENDER_VALUES }
            ?: ZUNO_DEFAULT_ONBOARDING_GENDER
        return ZunoOnboardingProfilePayload(
            preferredName = preferredName.trim(),
            birthDate = birthDate,
            genderIdentity = cleanGender,
            referralCode = referralCode
                ?.let(::normalizeOnboardingReferralCode)
                ?.takeIf(String::isNotEmpty),
        )
    }

    /**
     * Locale.ROOT keeps uppercasing independent of the device locale. For example, " zuno-x1 "
     * becomes "ZUNO-X1".
     */
    internal fun normalizeOnboardingReferralCode(input: String): String =
        input.trim().uppercase(Locale.ROOT)

    /**
     * Regex.matches requires the whole string to match, so it must be "ZUNO-" followed by at least
     * one A–Z or 0–9 character, and be at most 16 characters long. "ZUNO-ABC123" (11 characters)
     * passes. "zuno-abc" fails unless it is normalized first. "ZUNO-ABCDEFGHIJKL" (17 characters)
     * fails on length.
     */
    internal fun isValidOnboardingReferralCode(input: String): Boolean =
        input.length in 1..16 && Regex("ZUNO-[A-Z0-9]+").matches(input)

    suspend fun getReceiveNewsPreference(accessToken: String): Boolean =
        withContext(Dispatchers.IO) { getReceiveNewsPreferenceIo(accessToken) }

    suspend fun setReceiveNewsPreference(accessToken: String, enabled: Boolean): Boolean =
        withContext(Dispatchers.IO) { setReceiveNewsPreferenceIo(accessToken, enabled) }

    /**
     * Defaults to true whenever the preference cannot be read. For example,
     * {"preferences":{"receiveNews":false}} gives false, while {}, {"preferences":{}} or a
     * non-boolean receiveNews give true.
     */
    internal fun parseReceiveNewsPreference(data: JSONObject): Boolean =
        data.optJSONObject("preferences")
            ?.let { preferences ->
                if (preferences.has("receiveNews")) {
                    // The fallback of true also covers a present value that optBoolean cannot
                    // coerce to a boolean.
                    preferences.optBoolean("receiveNews", true)
                } else {
                    true
                }
            } ?: true

    /**
     * Builds a loose key/value map and passes it to parseZunoRemoteProfile. A missing key and an
     * explicit JSON null both arrive there as null.
     */
    internal fun profileFromJson(data: JSONObject): ZunoRemoteProfile {
        // JSON nulls are reported as absent values.
        fun value(key: String): Any? = data.opt(key).takeIf { it != JSONObject.NULL }

        // Null when referralAttribution is absent or not an object. Inside it, a missing code,
        // boundAt or status becomes an empty string through optString.
        val attribution = data.optJSONObject("referralAttribution")?.let { nested ->
            mapOf(
                "code" to nested.optString("code"),
                "boundAt" to nested.optString("boundAt"),
                "status" to nested.optString("status"),
            )
        }
        return parseZunoRemoteProfile(
            mapOf(
                "userId" to value("userId"),
                "preferredName" to value("preferredName"),
                "birthDate" to value("birthDate"),
                "genderIdentity" to value("genderIdentity"),
                "onboardingCompletedAt" to value("onboardingCompletedAt"),
                "referralCode" to value("referralCode"),
                "referralEligibility" to value("referralEligibility"),
                "provisioningVersion" to value("provisioningVersion"),
                "onboardingRequired" to value("onboardingRequired"),
                "referralAttribution" to attribution,
            ),
        )
    }

    suspend fun referralSummary(accessToken: String): ZunoReferralSummary =
        withContext(Dispatchers.IO) { referralSummaryIo(accessToken) }

    /**
     * Converts the response into a map and reuses parseZunoReferralSummary, so the JSON path and
     * any map-based input share the same defaults.
     */
    internal fun referralSummaryFromJson(data: JSONObject): ZunoReferralSummary {
        // Non-object entries, such as JSONObject.NULL or strings, are dropped. A reward missing
        // planLabel, amountCoins or enabled gets "", 0 or false.
        val rewards = data.optJSONArray("rewards").orEmpty().mapNotNull { item ->
            val reward = item as? JSONObject ?: return@mapNotNull null
            ZunoReferralReward(
                reward.optString("planLabel"),
                reward.optInt("amountCoins"),
                reward.optBoolean("enabled"),
            )
        }
        // optString returns "" for a missing referralCode, which parseZunoReferralSummary then
        // turns into null. The counters become 0 when they are absent.
        return parseZunoReferralSummary(
            mapOf(
                "referralCode" to data.optString("referralCode"),
                "invitedCount" to data.optInt("invitedCount"),
                "freeCount" to data.optInt("freeCount"),
                "paidCount" to data.optInt("paidCount"),
                "coinsEarned" to data.optInt("coinsEarned"),
                "rewards" to rewards,
            ),
        )
    }

    /**
     * Accepts values of any type. A blank or missing referralCode becomes null, non-Number
     * counters become 0, and rewards keeps only ZunoReferralReward elements. For example,
     * {"invitedCount":"3"} gives invitedCount 0, because a String is not a Number.
     */
    internal fun parseZunoReferralSummary(fields: Map<String, Any?>): ZunoReferralSummary =
        ZunoReferralSummary(
            fields["referralCode"]?.toString()?.takeIf { it.isNotBlank() },
            (fields["invitedCount"] as? Number)?.toInt() ?: 0,
            (fields["freeCount"] as? Number)?.toInt() ?: 0,
            (fields["paidCount"] as? Number)?.toInt() ?: 0,
            (fields["coinsEarned"] as? Number)?.toInt() ?: 0,
            (fields["rewards"] as? List<*>)?.mapNotNull { it as? ZunoReferralReward } ?: emptyList(),
        )

    suspend fun storeProducts(accessToken: String): List<ZunoStoreProduct> =
        withContext(Dispatchers.IO) { storeProductsIo(accessToken) }

    suspend fun storeCategories(accessToken: String): List<ZunoStoreCategory> =
        withContext(Dispatchers.IO) { storeCategoriesIo(accessToken) }

    suspend fun activeStoreHero(accessToken: String): ZunoStoreHero? =
        withContext(Dispatchers.IO) { activeStoreHeroIo(accessToken) }

    suspend fun storeProduct(accessToken: String, id: String): ZunoStoreProduct =
        withContext(Dispatchers.IO) { storeProductIo(accessToken, id) }

    /**
     * requestedCoins defaults to 0 here, while checkoutQuote and createStoreOrder default it to
     * null.
     */
    suspend fun storeEligibility(accessToken: String, id: String, requestedCoins: Int = 0): ZunoStoreEligibility =
        withContext(Dispatchers.IO) { storeEligibilityIo(accessToken, id, requestedCoins) }

    /**
     * checkoutQuoteIo takes useCoins before items, the reverse of this method's order. Keep the
     * positional call in line with that helper if either signature changes.
     */
    suspend fun checkoutQuote(
        accessToken: String,
        items: List<ZunoStoreOrderRequestItem>,
        useCoins: Boolean,
        requestedCoins: Int? = null,
    ): ZunoStoreCheckoutQuote =
        withContext(Dispatchers.IO) { checkoutQuoteIo(accessToken, useCoins, items, requestedCoins) }

    /**
     * The caller-supplied key is passed last to createStoreOrderIo, after useCoins and
     * requestedCoins.
     */
    suspend fun createStoreOrder(
        accessToken: String,
        items: List<ZunoStoreOrderRequestItem>,
        delivery: ZunoStoreDelivery,
        key: String,
        useCoins: Boolean,
        requestedCoins: Int? = null,
    ): ZunoStoreOrder =
        withContext(Dispatchers.IO) { createStoreOrderIo(accessToken, items, delivery, useCoins, requestedCoins, key) }

    suspend fun setStoreRating(accessToken: String, productId: String, rating: Int): ZunoStoreRatingSummary =
        withContext(Dispatchers.IO) { setStoreRatingIo(accessToken, productId, rating) }

    suspend fun storeFavorites(accessToken: String): List<ZunoStoreProduct> =
        withContext(Dispatchers.IO) { storeFavoritesIo(accessToken) }

    /**
     * setStoreFavoriteIo takes enabled before productId, the reverse of this method's parameters.
     */
    suspend fun setStoreFavorite(accessToken: String, productId: String, enabled: Boolean): Boolean =
        withContext(Dispatchers.IO) { setStoreFavoriteIo(accessToken, enabled, productId) }

    suspend fun storeCart(accessToken: String): ZunoStoreCartResponse =
        withContext(Dispatchers.IO) { storeCartIo(accessToken) }

    suspend fun updateStoreCartItem(accessToken: String, productId: String, quantity: Int): ZunoStoreCartResponse =
        withContext(Dispatchers.IO) { updateStoreCartItemIo(accessToken, productId, quantity) }

    suspend fun removeStoreCartItem(accessToken: String, productId: String): ZunoStoreCartResponse =
        withContext(Dispatchers.IO) { removeStoreCartItemIo(accessToken, productId) }

    suspend fun clearStoreCart(accessToken: String): ZunoStoreCartResponse =
        withContext(Dispatchers.IO) { clearStoreCartIo(accessToken) }

    suspend fun reconcileStoreOrder(accessToken: String, id: String): ZunoStoreOrder =
        withContext(Dispatchers.IO) { reconcileStoreOrderIo(accessToken, id) }

    suspend fun retryStorePayment(accessToken: String, id: String): ZunoStoreOrder =
        withContext(Dispatchers.IO) { retryStorePaymentIo(accessToken, id) }

    /**
     * Nullable, unlike the other store order calls.
     */
    suspend fun storeOrder(accessToken: String, id: String): ZunoStoreOrder? =
        withContext(Dispatchers.IO) { storeOrderIo(accessToken, id) }

    suspend fun storeOrders(accessToken: String): List<ZunoStoreOrder> =
        withContext(Dispatchers.IO) { storeOrdersIo(accessToken) }

    /**
     * Defaults request the first page of 25 entries with type and status both "ALL".
     */
    suspend fun commerceHistory(
        accessToken: String,
        type: String = "ALL",
        status: String = "ALL",
        page: Int = 1,
        limit: Int = 25,
    ): ZunoCommerceHistoryPage =
        withContext(Dispatchers.IO) { commerceHistoryIo(accessToken, type, status, page, limit) }

    suspend fun planPurchaseDetail(accessToken: String, paymentId: String): ZunoPlanPurchaseDetail? =
        withContext(Dispatchers.IO) { planPurchaseDetailIo(accessToken, paymentId) }

    suspend fun notifications(
        accessToken: String,
        page: Int = 1,
        pageSize: Int = 25,
    ): ZunoNotificationPage =
        withContext(Dispatchers.IO) { notificationsIo(accessToken, page, pageSize) }

    suspend fun markNotificationRead(accessToken: String, id: String): ZunoNotification =
        withContext(Dispatchers.IO) { markNotificationReadIo(accessToken, id) }

    suspend fun pointsWallet(accessToken: String): ZunoPointsWallet =
        withContext(Dispatchers.IO) { pointsWalletIo(accessToken) }

    suspend fun updatePlaybackProgress(
        accessToken: String,
        progress: UserPlaybackProgress,
    ): Boolean =
        withContext(Dispatchers.IO) { updatePlaybackProgressIo(accessToken, progress) }

    suspend fun getPlaybackProgress(accessToken: String): List<UserPlaybackProgressRecord> =
        withContext(Dispatchers.IO) { getPlaybackProgressIo(accessToken) }

    suspend fun getPlaybackHistory(accessToken: String): List<UserPlaybackProgressRecord> =
        withContext(Dispatchers.IO) { getPlaybackHistoryIo(accessToken) }

    /**
     * Performs a GET on BASE_URL + path and returns the parsed entries of the top-level "data"
     * array. Non-2xx replies become ZunoApiException carrying error.code, and a 2xx reply without
     * an array under "data" becomes ZunoApiException with a null errorCode.
     */
    internal fun getPlaybackHistoryRequest(accessToken: String, path: String): List<UserPlaybackProgressRecord> {
        val connection = URL(BASE_URL + path).openConnection() as HttpURLConnection

        try {
            connection.apply {
                requestMethod = "GET"
                connectTimeout = 10_000
                readTimeout = 10_000
                setRequestProperty("Accept", "application/json")
                setRequestProperty("Authorization", "Bearer $accessToken")
            }
            // Reading responseCode sends the request, so every request property must be set before
            // this point.
            val statusCode = connection.responseCode
            // Error bodies come from errorStream. It can be null, in which case the body becomes
            // an empty string.
            val stream = if (statusCode in 200..299) connection.inputStream else connection.errorStream
            val body = stream?.use { input ->
                BufferedReader(InputStreamReader(input, Charsets.UTF_8)).readText()
            }.orEmpty()
            // Parsed before the status check, so an empty or non-JSON body throws org.json's
            // JSONException here instead of a ZunoApiException.
            val json = JSONObject(body)

            if (statusCode !in 200..299) {
                throw ZunoApiException(
                    statusCode = statusCode,
                    errorCode = json.optJSONObject("error")?.optString("code"),
                )
            }

            val data = json.optJSONArray("data")
                ?: throw ZunoApiException(statusCode = statusCode, errorCode = null)
            // Entries that are not objects, or whose contentId is blank, map to null and are
            // removed. For example, [{"contentId":"a"},null,{"contentId":""}] yields one record.
            return List(data.length()) { index ->
                data.optJSONObject(index)?.let(::playbackProgressFromJson)
            }.filterNotNull()
        } finally {
            // Runs on success and on every thrown exception, so the connection is released on each
            // path.
            connection.disconnect()
        }
    }

    /**
     * Each field first reads its current key and falls back to an older key when the current one
     * is absent. For example, {"name":"Cap","pointsCost":50} yields the display name "Cap" and 50
     * points. Blank strings become null for the optional fields.
     */
    internal fun productFromJson(j: JSONObject): ZunoStoreProduct {
        // category is categoryName if present, otherwise category, otherwise "".
        val category = j.optString("categoryName", j.optString("category"))
        val gallery = j.optJSONArray("gallery").orEmpty().mapNotNull { entry ->
            (entry as? String)?.takeIf { it.isNotBlank() }
        }
        // optDouble returns NaN for a non-numeric value, which is mapped to null so that a missing
        // average differs from 0.0.
        val ratingAverage = if (!j.isNull("ratingAverage") && j.has("ratingAverage")) {
            j.optDouble("ratingAverage").takeIf { !it.isNaN() }
        } else {
            null
        }
        val myRating = if (!j.isNull("myRating") && j.has("myRating")) {
            // Only 1 to 5 counts as a rating. A stored 0 or 6 becomes null.
            j.optInt("myRating").takeIf { it in 1..5 }
        } else {
            null
        }
        // isNull is true for both a missing key and JSON null, so either case, or a blank string,
        // yields null.
        val catalogImageUrl = if (!j.isNull("catalogImageUrl")) {
            j.optString("catalogImageUrl").takeIf { it.isNotBlank() }
        } else {
            null
        }
        // Arguments are positional, so their order must follow the ZunoStoreProduct constructor.
        // Stock becomes -1 only when both availableStock and stockQuantity are missing, and cash
        // prices are read as strings, so a numeric 25000 becomes "25000". basePoints is null only
        // when the key is absent.
        return ZunoStoreProduct(
            j.optString("productId"),
            j.optString("displayName", j.optString("name")),
            j.optString("shortDescription", j.optString("description")),
            category,
            j.optString("primaryImageUrl", j.optString("imageUrl")).takeIf { it.isNotBlank() },
            gallery,
            j.optString("purchaseMode", j.optString("redemptionType")),
            j.optInt("points", j.optInt("pointsCost")),
            j.optString("cashPriceCop", j.optString("moneyAmount")).takeIf { it.isNotBlank() },
            j.optInt("availableStock", j.optInt("stockQuantity", -1)),
            j.optString("status").takeIf { it.isNotBlank() },
            j.optString("categoryId").takeIf { it.isNotBlank() },
            j.optBoolean("promotionActive"),
            j.optInt("basePoints").takeIf { j.has("basePoints") },
            j.optString("baseCashPriceCop").takeIf { it.isNotBlank() },
            j.optBoolean("featured"),
            j.optString("brand").takeIf { it.isNotBlank() },
            ratingAverage,
            j.optInt("ratingCount"),
            myRating,
            j.optBoolean("isFavorite"),
            j.optString("promotionEndsAt").takeIf { it.isNotBlank() },
            j.optBoolean("coinRedemptionEnabled"),
            catalogImageUrl,
        )
    }

    /**
     * Uses the same rules as productFromJson for the average (NaN becomes null) and for myRating
     * (1 to 5, otherwise null). ratingCount defaults to 0.
     */
    internal fun ratingFromJson(j: JSONObject): ZunoStoreRatingSummary {
        val ratingAverage = if (!j.isNull("ratingAverage") && j.has("ratingAverage")) {
            j.optDouble("ratingAverage").takeIf { !it.isNaN() }
        } else {
            null
        }
        val ratingCount = j.optInt("ratingCount")
        val myRating = if (!j.isNull("myRating") && j.has("myRating")) {
            j.optInt("myRating").takeIf { it in 1..5 }
        } else {
            null
        }
        return ZunoStoreRatingSummary(ratingAverage, ratingCount, myRating)
    }

    /**
     * Parses a checkout quote. Issues become a list of reasons:
     * [{"reason":"OUT_OF_STOCK"},"LIMIT",{}] gives ["OUT_OF_STOCK","LIMIT"], because an object
     * without a reason is neither a reason nor a String.
     */
    internal fun checkoutQuoteFromJson(j: JSONObject): ZunoStoreCheckoutQuote {
        val items = j.optJSONArray("items").orEmpty().mapNotNull { entry ->
            val item = entry as? JSONObject ?: return@mapNotNull null
            val pricing = item.optJSONObject("pricing")
            // quantity defaults to 1, and the cash price is null unless the pricing object exists
            // and contains cashCop, so a missing price differs from 0.
            ZunoCheckoutQuoteItem(
                item.optString("productId"),
                item.optInt("quantity", 1),
                item.optInt("stock"),
                item.optString("purchaseMode").takeIf { it.isNotBlank() },
                pricing?.optInt("cashCop")?.takeIf { pricing.has("cashCop") },
                item.optBoolean("coinRedemptionEnabled"),
                item.optBoolean("canPurchase"),
                item.optString("reason").takeIf { it.isNotBlank() },
            )
        }
        // Issues may be objects carrying a reason or plain strings.
        val issues = j.optJSONArray("issues").orEmpty().mapNotNull { issue ->
            (issue as? JSONObject)?.optString("reason")?.takeIf { it.isNotBlank() } ?: issue as? String
        }
        // All amounts and coin counts default to 0 when absent. Positional order must match the
        // ZunoStoreCheckoutQuote constructor.
        return ZunoStoreCheckoutQuote(
            items,
            j.optInt("subtotalCop"),
            j.optInt("eligibleSubtotalCop"),
            j.optInt("coinBalance"),
            j.optInt("coinValueCop"),
            j.optBoolean("coinRedemptionEnabled"),
            j.optInt("maxUsableCoins"),
            j.optInt("requestedCoins"),
            j.optInt("coinsApplied"),
            j.optInt("coinDiscountCop"),
            j.optInt("cashDueCop"),
            j.optInt("availablePoints"),
            j.optInt("totalPoints"),
            j.optBoolean("canPurchase"),
            j.optString("reason").takeIf { it.isNotBlank() },
            issues,
        )
    }

    /**
     * Cart entries without a nested product object are dropped. Each kept product goes through
     * productFromJson, so it follows the same fallbacks.
     */
    internal fun cartFromJson(root: JSONObject): ZunoStoreCartResponse {
        val items = root.optJSONArray("items").orEmpty().mapNotNull { entry ->
            val item = entry as? JSONObject ?: return@mapNotNull null
            item.optJSONObject("product")?.let { product ->
                ZunoStoreCartItem(productFromJson(product), item.optInt("quantity", 1))
            }
        }
        // optDouble gives NaN when totalCashEstimate is missing or non-numeric, while the points
        // estimate gives 0.
        return ZunoStoreCartResponse(items, root.optInt("totalPointsEstimate"), root.optDouble("totalCashEstimate"))
    }

    /**
     * Order-level fields come first, followed by the line items. Positional arguments must keep
     * the ZunoStoreOrder constructor order.
     */
    internal fun orderFromJson(j: JSONObject): ZunoStoreOrder {
        val items = j.optJSONArray("items").orEmpty().mapNotNull { entry ->
            val item = entry as? JSONObject ?: return@mapNotNull null
            // Unit prices prefer the effective values and fall back to unitPoints or
            // unitCashAmountCop. For example, {"unitPoints":40} gives 40 points, and quantity
            // defaults to 1.
            ZunoStoreOrderItem(
                item.optString("productId"),
                item.optString("productNameSnapshot"),
                item.optString("brandSnapshot").takeIf { it.isNotBlank() },
                item.optInt("quantity", 1),
                item.optInt("effectivePoints", item.optInt("unitPoints")),
                item.optString("effectiveCashAmountCop", item.optString("unitCashAmountCop")),
                item.optInt("subtotalPoints"),
                item.optString("subtotalCashAmountCop"),
            )
        }
        return ZunoStoreOrder(
            j.optString("orderId"),
            j.optString("productId"),
            j.optString("purchaseMode"),
            j.optInt("pointsAmount"),
            j.optString("cashAmountCop"),
            j.optString("status"),
            j.optString("paymentStatus"),
            j.optString("checkoutUrl").takeIf { it.isNotBlank() },
            j.optString("paymentId").takeIf { it.isNotBlank() },
            items,
            j.optInt("coinsApplied"),
            j.optInt("coinValueCopSnapshot").takeIf { j.has("coinValueCopSnapshot") },
            j.optString("coinDiscountCop").takeIf { it.isNotBlank() },
            j.optString("cashDueCop").takeIf { it.isNotBlank() },
            j.optBoolean("paymentRetryAvailable"),
        )
    }

    /**
     * Returns null for entries without a usable contentId. Positions and durations default to -1
     * when missing, so callers can tell an unknown value from 0.
     */
    private fun playbackProgressFromJson(json: JSONObject): UserPlaybackProgressRecord? {
        // The return inside ifBlank leaves playbackProgressFromJson itself, not just the lambda.
        val contentId = json.optString("contentId").ifBlank { return null }
        return UserPlaybackProgressRecord(
            contentId = contentId,
            lastPositionMs = json.optLong("lastPositionMs", -1L),
            durationMs = json.optLong("durationMs", -1L),
            completed = json.optBoolean("completed"),
            lastPlayedAt = json.optString("lastPlayedAt").takeIf { it.isNotBlank() },
            updatedAt = json.optString("updatedAt").takeIf { it.isNotBlank() },
            title = json.optString("title").takeIf { it.isNotBlank() },
            thumbnailUrl = json.optString("thumbnailUrl").takeIf { it.isNotBlank() },
        )
    }

    /**
     * recordAnalyticsIo takes eventName and metadata before accessToken. Metadata defaults to
     * empty, and no idempotency key is sent unless one is given.
     */
    suspend fun recordAnalytics(
        accessToken: String,
        eventName: String,
        metadata: Map<String, String> = emptyMap(),
        idempotencyKey: String? = null,
    ): Boolean =
        withContext(Dispatchers.IO) {
            recordAnalyticsIo(eventName, metadata, accessToken, idempotencyKey)
        }

    /**
     * Needs no access token. deviceId is optional and only becomes a header through
     * applyReleaseCheckHeaders.
     */
    suspend fun checkRelease(
        versionCode: Long,
        abi: ZunoReleaseAbi,
        deviceId: String? = null,
    ): ZunoReleaseCheck =
        withContext(Dispatchers.IO) { checkReleaseIo(versionCode, abi, deviceId) }

    /**
     * Values are concatenated without URL encoding. For example, versionCode 42 gives BASE_URL
     * followed by "releases/check?surface=MOBILE&channel=stable&versionCode=42&abi=" and the ABI's
     * apiValue.
     */
    internal fun releaseCheckUrl(versionCode: Long, abi: ZunoReleaseAbi): String =
        "${BASE_URL}releases/check" +
            "?surface=MOBILE&channel=stable" +
            "&versionCode=$versionCode" +
            "&abi=${abi.apiValue}"

    /**
     * Adds X-ZUNO-Device-Id only for a non-null, non-blank deviceId. Otherwise the connection is
     * left untouched.
     */
    internal fun applyReleaseCheckHeaders(connection: HttpURLConnection, deviceId: String?) {
        deviceId?.takeIf { it.isNotBlank() }?.let {
            connection.setRequestProperty("X-ZUNO-Device-Id", it)
        }
    }

    suspend fun getBranding(): ZunoBrandingConfig =
        withContext(Dispatchers.IO) { getBrandingIo() }

    suspend fun syncDeviceHeartbeat(accessToken: String, appVersionName: String, appVersionCode: String, deviceModel: String? = null): Boolean =
        withContext(Dispatchers.IO) { syncDeviceHeartbeatIo(accessToken, appVersionName, appVersionCode, deviceModel) }

    /**
     * platform defaults to "ANDROID", and registerPushTokenIo receives it before appVersion, the
     * reverse of this method's order.
     */
    suspend fun registerPushToken(accessToken: String, deviceId: String, token: String, appVersion: String, platform: String = "ANDROID"): Boolean =
        withContext(Dispatchers.IO) { registerPushTokenIo(accessToken, deviceId, token, platform, appVersion) }

    /**
     * unregisterPushTokenIo takes deviceId before accessToken. token is optional.
     */
    suspend fun unregisterPushToken(accessToken: String, deviceId: String, token: String? = null): Boolean =
        withContext(Dispatchers.IO) { unregisterPushTokenIo(deviceId, accessToken, token) }

    suspend fun createSupportTicket(
        accessToken: String,
        category: String,
        subject: String,
        message: String,
    ): ZunoSupportTicket =
        withContext(Dispatchers.IO) { createSupportTicketIo(accessToken, category, subject, message) }

    /**
     * Named arguments pass the already computed SHA-256 and gzip/Base64 payload through unchanged;
     * accessToken goes last to the helper.
     */
    suspend fun createTechnicalReport(
        accessToken: String,
        reportId: String,
        schemaVersion: Int,
        description: String?,
        appVersion: String,
        appBuild: String,
        capturedAt: Long,
        payloadSha256: String,
        payloadGzipBase64: String,
    ): ZunoTechnicalReportResult =
        withContext(Dispatchers.IO) {
            createTechnicalReportIo(
                reportId = reportId,
                schemaVersion = schemaVersion,
                description = description,
                appVersion = appVersion,
                appBuild = appBuild,
                capturedAt = capturedAt,
                payloadSha256 = payloadSha256,
                payloadGzipBase64 = payloadGzipBase64,
                accessToken = accessToken,
            )
        }

    /**
     * Passed positionally in the same order as this method's parameters, so adding a parameter
     * means updating both signatures together.
     */
    suspend fun createTechnicalIncident(
        accessToken: String,
        incidentId: String,
        kind: String,
        schemaVersion: Int,
        appVersion: String,
        appBuild: String,
        capturedAt: Long,
        consentVersion: Int,
        deviceSnapshot: TechnicalIncidentDeviceSnapshot,
    ): ZunoTechnicalIncidentResult =
        withContext(Dispatchers.IO) {
            createTechnicalIncidentIo(
                accessToken, incidentId, kind, schemaVersion, appVersion, appBuild, capturedAt, consentVersion, deviceSnapshot,
            )
        }

    suspend fun listTechnicalIncidentRequests(accessToken: String): List<ZunoTechnicalIncidentRequest> =
        withContext(Dispatchers.IO) { listTechnicalIncidentRequestsIo(accessToken) }

    suspend fun uploadTechnicalIncidentSnapshot(
        accessToken: String,
        incidentId: String,
        schemaVersion: Int,
        capturedAt: Long,
        payloadSha256: String,
        payloadGzipBase64: String,
    ): ZunoTechnicalIncidentResult =
        withContext(Dispatchers.IO) {
            uploadTechnicalIncidentSnapshotIo(
                accessToken, incidentId, schemaVersion, capturedAt, payloadSha256, payloadGzipBase64,
            )
        }

    /**
     * Missing fields become empty strings through optString, not null.
     */
    internal fun incidentResult(data: JSONObject) = ZunoTechnicalIncidentResult(
        incidentId = data.optString("incidentId"),
        status = data.optString("status"),
        requestStatus = data.optString("requestStatus"),
        payloadStatus = data.optString("payloadStatus"),
    )

    suspend fun listSupportTickets(accessToken: String): List<ZunoSupportTicket> =
        withContext(Dispatchers.IO) { listSupportTicketsIo(accessToken) }

    suspend fun getSupportTicket(accessToken: String, ticketId: String): ZunoSupportTicketDetail =
        withContext(Dispatchers.IO) { getSupportTicketIo(accessToken, ticketId) }

    suspend fun replySupportTicket(
        accessToken: String,
        ticketId: String,
        body: String,
    ): ZunoSupportTicket =
        withContext(Dispatchers.IO) { replySupportTicketIo(accessToken, ticketId, body) }

    suspend fun supportUnreadCount(accessToken: String): Int =
        withContext(Dispatchers.IO) { supportUnreadCountIo(accessToken) }

    /**
     * Only lastMessageAt becomes null when blank. The other string fields fall back to "", and
     * unread defaults to false.
     */
    internal fun supportTicketFromJson(data: JSONObject) = ZunoSupportTicket(
        ticketId = data.optString("ticketId"),
        ticketNumber = data.optString("ticketNumber"),
        subject = data.optString("subject"),
        category = data.optString("category"),
        status = data.optString("status"),
        lastMessageAt = data.optString("lastMessageAt").takeIf { it.isNotBlank() },
        unread = data.optBoolean("unread"),
    )

    /**
     * Returns an empty list for a null array. Elements are returned raw, JSONObject.NULL included,
     * so callers filter them with as? casts.
     */
    internal fun JSONArray?.orEmpty(): List<Any> =
        this?.let { array -> (0 until array.length()).map { index -> array.get(index) } }.orEmpty()

    /**
     * Sends method to BASE_URL + path with an optional JSON body and returns the "data" field as
     * an object. Non-2xx replies throw ZunoApiException with error.code and an optional
     * Retry-After, and a missing or primitive "data" throws with a null errorCode.
     */
    internal fun supportRequest(
        accessToken: String,
        method: String,
        path: String,
        body: JSONObject?,
    ): JSONObject {
        val connection = URL(BASE_URL + path).openConnection() as HttpURLConnection
        try {
            connection.apply {
                requestMethod = method
                connectTimeout = 10_000
                readTimeout = 10_000
                setRequestProperty("Accept", "application/json")
                setRequestProperty("Authorization", "Bearer $accessToken")
                // doOutput and the body are set only when a body exists, so a GET or DELETE
                // without a body sends no Content-Type.
                if (body != null) {
                    doOutput = true
                    setRequestProperty("Content-Type", "application/json")
                    // The body is written before responseCode is read, because reading the code
                    // sends the request. toByteArray() encodes the text as UTF-8.
                    outputStream.use { it.write(body.toString().toByteArray()) }
                }
            }
            val status = connection.responseCode
            val stream = if (status in 200..299) connection.inputStream else connection.errorStream
            val text = stream?.use { BufferedReader(InputStreamReader(it, Charsets.UTF_8)).readText() }.orEmpty()
            // An empty or non-JSON body throws JSONException here, before the status is examined.
            val json = JSONObject(text)
            if (status !in 200..299) {
                // Only the integer-seconds form of Retry-After is kept. For example, "30" gives
                // 30, while an HTTP-date value gives null.
                val retryAfterSeconds = connection.getHeaderField("Retry-After")?.toLongOrNull()
                throw ZunoApiException(
                    statusCode = status,
                    errorCode = json.optJSONObject("error")?.optString("code"),
                    retryAfterSeconds = retryAfterSeconds,
                )
            }
            // Array payloads are wrapped under "items" so callers always get an object.
            return when (val data = json.opt("data")) {
                is JSONObject -> data
                is JSONArray -> JSONObject().put("items", data)
                else -> throw ZunoApiException(statusCode = status, errorCode = null)
            }
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Reads type and value from an optional action object and passes the result through
     * ZunoActionValidator.sanitize.
     */
    internal fun actionFromJson(json: JSONObject?): ZunoAction {
        // valueOf throws for unknown, empty or differently cased names, and runCatching maps that
        // to NONE. A null json therefore also gives NONE.
        val type = runCatching { ZunoActionType.valueOf(json?.optString("type").orEmpty()) }
            .getOrDefault(ZunoActionType.NONE)
        val value = json?.optString("value")?.takeIf { it.isNotBlank() }
        return ZunoActionValidator.sanitize(ZunoAction(type = type, value = value))
    }

    suspend fun requestEmailOtp(email: String): ZunoEmailOtpResponse =
        withContext(Dispatchers.IO) { requestEmailOtpIo(email) }

    suspend fun verifyEmailOtp(
        challengeId: String,
        code: String,
        device: ZunoAuthDevice,
    ): ZunoEmailOtpVerificationResponse {
        // These checks run on the caller's thread and throw IllegalArgumentException before any
        // network call. For example, "012345" passes the code check, while "12345" or "12 345"
        // fails.
        require(challengeId.isNotBlank()) { "challengeId must not be empty" }
        require(code.matches(Regex("^\\d{6}$"))) { "code must contain exactly 6 digits" }
        require(device.deviceId.isNotBlank()) { "deviceId must not be empty" }
        return withContext(Dispatchers.IO) {
            // verifyEmailOtpIo takes the device first, before challengeId and code.
            verifyEmailOtpIo(device, challengeId, code)
        }
    }

    suspend fun getMyEntitlement(accessToken: String): ZunoEntitlementResponse {
        // A blank token is rejected here before the IO switch. The same check precedes
        // getMyAccount, getMyDevices, getPlans, createCheckout and reconcilePayment.
        require(accessToken.isNotBlank()) { "accessToken must not be empty" }
        return withContext(Dispatchers.IO) {
            getMyEntitlementIo(accessToken)
        }
    }

    suspend fun getMyAccount(accessToken: String): ZunoAccountResponse {
        require(accessToken.isNotBlank()) { "accessToken must not be empty" }
        return withContext(Dispatchers.IO) {
            getMyAccountIo(accessToken)
        }
    }

    suspend fun getMyDevices(accessToken: String): List<ZunoDeviceInfo> {
        require(accessToken.isNotBlank()) { "accessToken must not be empty" }
        return withContext(Dispatchers.IO) {
            getMyDevicesIo(accessToken)
        }
    }

    suspend fun getPlans(accessToken: String): List<ZunoPlan> {
        require(accessToken.isNotBlank()) { "accessToken must not be empty" }
        return withContext(Dispatchers.IO) {
            getPlansIo(accessToken)
        }
    }

    suspend fun createCheckout(
        accessToken: String,
        planId: String,
    ): ZunoCheckoutResponse {
        require(accessToken.isNotBlank()) { "accessToken must not be empty" }
        require(planId.isNotBlank()) { "planId must not be empty" }
        return withContext(Dispatchers.IO) {
            // createCheckoutIo receives planId before accessToken, the reverse of this method's
            // order.
            createCheckoutIo(planId, accessToken)
        }
    }

    suspend fun reconcilePayment(
        accessToken: String,
        paymentId: String,
    ): ZunoReconcileResponse {
        require(accessToken.isNotBlank()) { "accessToken must not be empty" }
        require(paymentId.isNotBlank()) { "paymentId must not be empty" }
        return withContext(Dispatchers.IO) {
            // reconcilePaymentIo takes paymentId before accessToken, the same order as
            // createCheckoutIo.
            reconcilePaymentIo(paymentId, accessToken)
        }
    }

    suspend fun logout(accessToken: String) {
        withContext(Dispatchers.IO) {
            logoutIo(accessToken)
        }
    }

    suspend fun refreshSession(refreshToken: String): ZunoRefreshResponse {
        // Works from the refresh token alone, with no access token, and rejects a blank one before
        // any request.
        require(refreshToken.isNotBlank()) { "refreshToken must not be empty" }
        return withContext(Dispatchers.IO) {
            refreshSessionIo(refreshToken)
        }
    }

}
