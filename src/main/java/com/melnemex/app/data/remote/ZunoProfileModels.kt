/*
 * Turns a raw field map into a ZunoRemoteProfile, then derives profile-screen decisions and
 * Spanish display text from it. parseZunoRemoteProfile throws ZunoProfileContractException only
 * when provisioningVersion or onboardingRequired is missing or malformed, and turns other bad
 * fields into null. The predicates read the parsed profile, and onboarding readiness is simply the
 * negation of authoritativeOnboardingRequired. Greeting and label helpers fall back to fixed text
 * on null, blank or unparseable input.
 */
package com.melnemex.app.data.remote

import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale

internal val zunoPositiveGreetingMessages: List<String> = listOf(
    "Hoy es un gran día para disfrutar tu música.",
    "Vamos con toda, que lo mejor del día apenas comienza.",
    "Tu energía se siente mejor con buena música.",
    "Respira, sonríe y dale play a algo increíble.",
    "Hoy puedes convertir un momento normal en algo genial.",
    "La mejor vibra empieza con lo que escuchas.",
    "Haz que este momento suene tan bien como se siente.",
    "Cada canción puede darle un mejor ritmo a tu día.",
    "Estás a un play de una gran experiencia.",
    "Que hoy te acompañe la mejor energía de ZUNO.",
)

internal fun shouldShowProfileCompletionCard(profile: ZunoRemoteProfile): Boolean =
    !profile.isComplete

/**
 * All three must hold: the profile is incomplete, it has no attribution, and eligibility is
 * exactly ELIGIBLE, so a null eligibility from an unknown server value hides the input.
 */
internal fun shouldShowReferralCodeInput(profile: ZunoRemoteProfile): Boolean =
    !profile.isComplete &&
        profile.referralAttribution == null &&
        profile.referralEligibility == ZunoReferralEligibility.ELIGIBLE

internal fun referralCodeForProfileSave(
    profile: ZunoRemoteProfile,
    input: String,
): String? = input.takeIf {
    // Returns the input untrimmed, or null when it is blank or the field would be hidden, so a
    // hidden field never submits a leftover code.
    it.isNotBlank() && shouldShowReferralCodeInput(profile)
}

internal fun zunoHomeGreeting(preferredName: String?): String {
    // Trimming makes a whitespace-only name fall back to the nameless greeting, e.g. three spaces
    // give Hola!.
    val cleanName = preferredName?.trim()?.takeIf { it.isNotEmpty() }
    return if (cleanName == null) "Hola!" else "Hola, $cleanName!"
}

/**
 * Same rule as the home greeting, but with the Spanish opening exclamation mark.
 */
internal fun zunoStartupGreeting(preferredName: String?): String {
    val cleanName = preferredName?.trim()?.takeIf { it.isNotEmpty() }
    return if (cleanName == null) "¡Hola!" else "¡Hola, $cleanName!"
}

internal fun parseZunoRemoteProfile(fields: Map<String, Any?>): ZunoRemoteProfile {
    // Treats blank strings and the literal text null, in any case, as absent.
    fun optionalString(name: String): String? =
        fields[name]?.toString()?.takeIf { it.isNotBlank() && !it.equals("null", ignoreCase = true) }

    // Accepts a number only when it is a whole value in Int range. A Long 5 gives 5, a Long 2^40
    // fails the round-trip check, a Double 1.0 gives 1 and 1.5 gives null; any null here throws.
    val provisioningVersion = when (val value = fields["provisioningVersion"]) {
        is Int -> value
        is Long -> value.toInt().takeIf { it.toLong() == value }
        is Number -> value.toInt().takeIf { it.toDouble() == value.toDouble() }
        else -> null
    } ?: throw ZunoProfileContractException("PROFILE_PROVISIONING_VERSION_INVALID")
    // Must be an actual Boolean, so a string true is rejected and throws.
    val onboardingRequired = fields["onboardingRequired"] as? Boolean
        ?: throw ZunoProfileContractException("PROFILE_ONBOARDING_REQUIRED_INVALID")
    // Attribution is all-or-nothing: a non-map value, or any missing or blank code, boundAt or
    // status, makes the whole attribution null.
    val attribution = (fields["referralAttribution"] as? Map<*, *>)?.let { raw ->
        val code = raw["code"]?.toString()?.takeIf(String::isNotBlank)
        val boundAt = raw["boundAt"]?.toString()?.takeIf(String::isNotBlank)
        val status = raw["status"]?.toString()?.takeIf(String::isNotBlank)
        if (code == null || boundAt == null || status == null) null else {
            ZunoReferralAttribution(code, boundAt, status)
        }
    }
    // An absent userId becomes an empty string rather than null, and an unrecognised eligibility
    // string maps to null.
    return ZunoRemoteProfile(
        userId = optionalString("userId").orEmpty(),
        preferredName = optionalString("preferredName"),
        birthDate = optionalString("birthDate"),
        genderIdentity = optionalString("genderIdentity"),
        onboardingCompletedAt = optionalString("onboardingCompletedAt"),
        referralCode = optionalString("referralCode"),
        provisioningVersion = provisioningVersion,
        onboardingRequired = onboardingRequired,
        referralAttribution = attribution,
        referralEligibility = when (optionalString("referralEligibility")) {
            "ELIGIBLE" -> ZunoReferralEligibility.ELIGIBLE
            "BOUND" -> ZunoReferralEligibility.BOUND
            "CLOSED" -> ZunoReferralEligibility.CLOSED
            else -> null
        },
    )
}

/**
 * && binds tighter than ||, so this reads as onboardingRequired or (version at least 1 and no
 * completion time). With the flag false and no completion time, version 0 gives false and version
 * 1 gives true.
 */
internal fun authoritativeOnboardingRequired(profile: ZunoRemoteProfile): Boolean =
    profile.onboardingRequired ||
        profile.provisioningVersion >= 1 &&
        profile.onboardingCompletedAt == null

internal fun onboardingReadyAfterProfileRefresh(profile: ZunoRemoteProfile): Boolean =
    !authoritativeOnboardingRequired(profile)

/**
 * Maps stored enum names to Spanish labels, and null or any other value reads as not recorded.
 */
internal fun zunoGenderDisplayLabel(value: String?): String = when (value) {
    "FEMALE" -> "Mujer"
    "MALE" -> "Hombre"
    "NON_BINARY" -> "No binario"
    "OTHER" -> "Otro"
    "PREFER_NOT_TO_SAY" -> "Prefiero no indicarlo"
    else -> "No registrado"
}

/**
 * Expects an ISO yyyy-MM-dd string. Null becomes an empty string that fails parsing, so null,
 * blank and malformed dates all produce the fallback, and valid ones print day, month name and
 * year in es-CO.
 */
internal fun zunoBirthDateDisplayLabel(value: String?): String = try {
    LocalDate.parse(value.orEmpty()).format(
        DateTimeFormatter.ofPattern("d 'de' MMMM 'de' yyyy", Locale("es", "CO")),
    )
} catch (_: Throwable) {
    "No registrado"
}
