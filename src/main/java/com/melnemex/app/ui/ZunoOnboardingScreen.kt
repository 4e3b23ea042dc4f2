/*
 * Collects a new user's name, birth date, identity option and an optional invite code, then
 * submits them once and calls onCompleted when the server accepts. The top-level helpers convert
 * between the ISO text held in birthDate and the UTC-midnight milliseconds the Material date
 * picker works in, so the stored text and the picker always agree on the same calendar day. All
 * form values live in Compose state inside the screen, and every edit clears the shared error
 * message. The save button stays disabled until the name and date are filled and no submission is
 * running.
 */
package com.melnemex.app.ui

import android.content.pm.ApplicationInfo
import android.util.Log
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SelectableDates
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import com.melnemex.app.R
import com.melnemex.app.data.ZunoBrandingStore
import com.melnemex.app.data.remote.ZunoApiException
import com.melnemex.app.data.remote.onboardingReadyAfterProfileRefresh
import com.melnemex.app.data.remote.zunoGenderDisplayLabel
import com.melnemex.app.data.repository.ZunoAuthRepository
import java.io.IOException
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset
import kotlinx.coroutines.launch

/**
 * Returns null for blank or malformed text, because the parse exception is swallowed, so an empty
 * birthDate gives the picker no initial selection.
 */
internal fun parseZunoBirthDate(value: String): LocalDate? = runCatching {
    LocalDate.parse(value)
}.getOrNull()

/**
 * The ISO text of a birth date that parses and is not after today (UTC), else null.
 */
internal fun zunoBirthDateStringOrNull(text: String): String? =
    parseZunoBirthDate(text.trim())?.takeIf { !it.isAfter(LocalDate.now(ZoneOffset.UTC)) }?.toString()

/**
 * The identity choices the server accepts, keyed as sent and labelled as shown.
 */
internal val PROFILE_IDENTITY_OPTIONS: List<Pair<String, String>> =
    listOf("FEMALE", "MALE", "NON_BINARY", "OTHER", "PREFER_NOT_TO_SAY").map { it to zunoGenderDisplayLabel(it) }

/**
 * Produces the UTC-midnight millis the date picker expects; for example, the day after the epoch
 * gives 86,400,000.
 */
internal fun zunoBirthDateToUtcMillis(date: LocalDate): Long = date
    .atStartOfDay(ZoneOffset.UTC)
    .toInstant()
    .toEpochMilli()

/**
 * Inverse of zunoBirthDateToUtcMillis: 86,400,000 becomes the ISO text of the day after the epoch.
 * Because both use UTC, the round trip never shifts the day, whatever the device zone.
 */
internal fun formatZunoBirthDateFromUtcMillis(millis: Long): String = Instant
    .ofEpochMilli(millis)
    .atZone(ZoneOffset.UTC)
    .toLocalDate()
    .toString()

/**
 * Today defaults to the UTC date so it is compared on the same UTC day boundary as the picker's
 * millis; a parameter lets callers fix the date.
 */
internal fun isZunoBirthDateSelectable(
    millis: Long,
    today: LocalDate = LocalDate.now(ZoneOffset.UTC),
): Boolean {
    // Any time within a day maps to that UTC day, so the rule works per calendar day rather than
    // per instant.
    val selectedDate = Instant.ofEpochMilli(millis).atZone(ZoneOffset.UTC).toLocalDate()
    // Today itself is allowed; only days strictly after it are rejected.
    return !selectedDate.isAfter(today)
}

// QA builds show diagnostic details; other builds get a generic message.
internal fun onboardingSubmitErrorMessage(error: Throwable?, isQa: Boolean): String {
    // Non-QA builds never inspect the error, so every failure gets the same text.
    if (!isQa) return "No se pudo guardar. Revisa el código y los datos e inténtalo de nuevo."
    // Walks the cause chain so an API error wrapped in other exceptions is still reported with its
    // HTTP details.
    var cause: Throwable? = error
    while (cause != null) {
        if (cause is ZunoApiException) {
            val status = cause.statusCode
            // A null or blank error code is shown as UNKNOWN, so status 404 with no code gives
            // "Error QA HTTP 404: UNKNOWN".
            val code = cause.errorCode?.takeIf(String::isNotBlank) ?: "UNKNOWN"
            return "Error QA HTTP $status: $code"
        }
        cause = cause.cause
    }
    // Reached only when no API error is in the chain; any I/O exception in the chain marks a
    // network failure, and anything else, including a null error, counts as a client error.
    val hasIoCause = error is IOException || generateSequence(error) { it.cause }.any { it is IOException }
    return if (hasIoCause) "Error QA NETWORK_ERROR" else "Error QA_CLIENT_ERROR"
}

/**
 * The date picker and exposed dropdown APIs used here need the experimental Material 3 opt-in.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ZunoOnboardingScreen(onCompleted: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // These fields use plain remember, so they reset when the activity is recreated; only
    // showDatePicker is saveable.
    var name by remember { mutableStateOf("") }
    var birthDate by remember { mutableStateOf("") }
    var genderKey by remember { mutableStateOf("PREFER_NOT_TO_SAY") }
    var inviteCode by remember { mutableStateOf("") }
    var expanded by remember { mutableStateOf(false) }
    var inviteError by remember { mutableStateOf<String?>(null) }
    var isSubmitting by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    // Saveable, so an open date dialog reopens after a configuration change.
    var showDatePicker by rememberSaveable { mutableStateOf(false) }
    // Read once when the screen enters composition; null selects the bundled drawable below.
    val cachedBitmap = remember { ZunoBrandingStore.onboardingBitmap(context) }
    val scrollState = rememberScrollState()
    val inviteBringIntoViewRequester = remember { BringIntoViewRequester() }
    val keyboardController = LocalSoftwareKeyboardController.current
    // The debuggable flag decides both the date-picker logging and whether submit errors show QA
    // detail.
    val debugBuild = (context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0

    if (showDatePicker) {
        // Keyed on birthDate so a changed date is parsed again; an empty or invalid value leaves
        // the picker with no selection.
        val initialBirthDate = remember(birthDate) { parseZunoBirthDate(birthDate) }
        val initialBirthDateMillis = initialBirthDate?.let(::zunoBirthDateToUtcMillis)
        // The picker state is created when the dialog enters composition, so each reopening is
        // seeded from the current birthDate.
        val datePickerState = rememberDatePickerState(
            initialSelectedDateMillis = initialBirthDateMillis,
            selectableDates = object : SelectableDates {
                // Greys out future days in the calendar, using the same rule the confirm button
                // checks again.
                override fun isSelectableDate(utcTimeMillis: Long): Boolean =
                    isZunoBirthDateSelectable(utcTimeMillis)
            },
        )
        // Keyed on Unit, so the log entry is written once each time the dialog appears, not on
        // every recomposition.
        LaunchedEffect(Unit) {
            if (debugBuild) Log.d("ZUMI_DATE_PICKER", "phase=dialog_shown")
        }
        DatePickerDialog(
            onDismissRequest = { showDatePicker = false },
            confirmButton = {
                TextButton(
                    enabled = datePickerState.selectedDateMillis != null,
                    onClick = {
                        datePickerState.selectedDateMillis
                            ?.takeIf(::isZunoBirthDateSelectable)
                            ?.let { millis ->
                                birthDate = formatZunoBirthDateFromUtcMillis(millis)
                                // A new date clears the form error, like every other field edit.
                                error = null
                                // The dialog closes only when a selectable date was accepted;
                                // otherwise the confirm tap does nothing.
                                showDatePicker = false
                                if (debugBuild) Log.d("ZUMI_DATE_PICKER", "phase=date_selected")
                            }
                    },
                ) { Text("OK") }
            },
            dismissButton = {
                TextButton(onClick = { showDatePicker = false }) { Text("Cancelar") }
            },
        ) {
            // Hiding the mode toggle keeps the user in calendar mode, so no typed date input is
            // offered.
            DatePicker(
                state = datePickerState,
                title = { Text("Fecha de nacimiento") },
                showModeToggle = false,
            )
        }
    }

    // The keyboard and navigation-bar insets are applied before verticalScroll so the scroll
    // viewport shrinks above the keyboard; the padding after it applies to the scrolled content.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xFF100D18))
            .imePadding()
            .navigationBarsPadding()
            .verticalScroll(scrollState)
            .padding(24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.Start,
    ) {
        // Uses the cached image when the store has one, otherwise the bundled loading image, both
        // as a cropped square.
        if (cachedBitmap != null) {
            Image(
                bitmap = cachedBitmap.asImageBitmap(),
                contentDescription = "Zumi",
                modifier = Modifier
                    .fillMaxWidth()
                    .aspectRatio(1f),
                contentScale = ContentScale.Crop,
            )
        } else {
            Image(
                painter = painterResource(R.drawable.zuno_zumi_loading),
                contentDescription = "Zumi",
                modifier = Modifier
                    .fillMaxWidth()
                    .aspectRatio(1f),
                contentScale = ContentScale.Crop,
            )
        }
        Spacer(Modifier.height(20.dp))
        Text(
            "¡Hola! Soy Zumi 👋",
            color = Color.White,
            style = MaterialTheme.typography.headlineMedium,
        )
        Text(
            "Quiero darte la bienvenida a ZUNO.\nAntes de empezar, quiero conocerte un poquito mejor.",
            Modifier.padding(top = 10.dp),
            color = Color(0xFFD4C9E8),
        )
        // Input is capped at 160 characters, so pasting 200 keeps only the first 160.
        OutlinedTextField(
            value = name,
            onValueChange = { name = it.take(160); error = null },
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 18.dp),
            label = { Text("¿Cómo te llamas?") },
            placeholder = { Text("Tu nombre") },
            supportingText = { Text("Así te llamará Zumi.") },
            singleLine = true,
        )
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 10.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = "¿Cuál es tu fecha de nacimiento?",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelMedium,
            )
            // Read-only field that opens the date dialog; birthDate is set only through the
            // picker, so it is either empty or ISO text.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 6.dp)
                    .heightIn(min = 52.dp, max = 60.dp)
                    .border(
                        width = 1.dp,
                        color = MaterialTheme.colorScheme.outline,
                        shape = RoundedCornerShape(12.dp),
                    )
                    .clickable(role = Role.Button) {
                        if (debugBuild) Log.d("ZUMI_DATE_PICKER", "phase=click_received")
                        showDatePicker = true
                    }
                    .semantics {
                        role = Role.Button
                        contentDescription = "Seleccionar fecha de nacimiento"
                    }
                    .padding(horizontal = 16.dp, vertical = 14.dp),
            ) {
                // Placeholder text and the muted colour are shown while no date has been chosen.
                Text(
                    text = birthDate.ifBlank { "Selecciona tu fecha" },
                    style = MaterialTheme.typography.bodyLarge,
                    color = if (birthDate.isBlank()) {
                        MaterialTheme.colorScheme.onSurfaceVariant
                    } else {
                        MaterialTheme.colorScheme.onSurface
                    },
                )
            }
            Text(
                text = "Esta fecha es importante porque Zumi tiene regalos, sorpresas y beneficios especiales para ti.",
                modifier = Modifier.padding(top = 6.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }

        // The field is the menu anchor; tapping it toggles the menu, and picking an item stores
        // that option's key.
        ExposedDropdownMenuBox(
            expanded = expanded,
            onExpandedChange = { expanded = !expanded },
            modifier = Modifier.padding(top = 10.dp),
        ) {
            // Shows the label whose key matches genderKey, falling back to the default label when
            // no option matches.
            OutlinedTextField(
                value = PROFILE_IDENTITY_OPTIONS.firstOrNull { it.first == genderKey }?.second
                    ?: "Prefiero no indicarlo",
                onValueChange = {},
                modifier = Modifier
                    .menuAnchor()
                    .fillMaxWidth(),
                readOnly = true,
                label = { Text("Identidad") },
                trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded) },
            )
            ExposedDropdownMenu(expanded, { expanded = false }) {
                PROFILE_IDENTITY_OPTIONS.forEach { (key, label) ->
                    DropdownMenuItem(
                        text = { Text(label) },
                        onClick = { genderKey = key; expanded = false; error = null },
                    )
                }
            }
        }

        // An edit clears both the invite-specific error and the general one.
        OutlinedTextField(
            value = inviteCode,
            onValueChange = { inviteCode = it; inviteError = null; error = null },
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 10.dp)
                .bringIntoViewRequester(inviteBringIntoViewRequester)
                .onFocusChanged { focusState ->
                    if (focusState.isFocused) {
                        // When the field gains focus it is scrolled into view, so the keyboard
                        // does not cover it.
                        scope.launch { inviteBringIntoViewRequester.bringIntoView() }
                    }
                },
            label = { Text("Código de invitación (opcional)") },
            placeholder = { Text("Código") },
            isError = inviteError != null,
            supportingText = {
                Text(
                    text = inviteError
                        ?: "Si alguien te invitó, escribe su código para reconocer su recomendación.",
                )
            },
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
            keyboardActions = KeyboardActions(
                onDone = { keyboardController?.hide() },
            ),
            singleLine = true,
        )
        // General submit errors appear here; invite-code problems appear under the invite field
        // instead.
        error?.let { Text(it, color = MaterialTheme.colorScheme.error, modifier = Modifier.padding(top = 10.dp)) }
        // The date check is only a yyyy-MM-dd shape match: "2001-3-4" fails, while any picker
        // value passes. A name of only spaces counts as empty.
        val canSave = !isSubmitting &&
            name.trim().isNotBlank() &&
            Regex("\\d{4}-\\d{2}-\\d{2}").matches(birthDate)
        Button(
            onClick = {
                scope.launch {
                    // Drops a second tap that launches before recomposition has disabled the
                    // button.
                    if (isSubmitting) return@launch
                    error = null
                    inviteError = null
                    // Spaces-only or empty invite codes are sent as null, meaning no invite.
                    val normalizedInviteCode = inviteCode.trim().ifBlank { null }
                    isSubmitting = true
                    runCatching {
                        ZunoAuthRepository(context).completeCurrentOnboarding(
                            preferredName = name,
                            birthDate = birthDate,
                            genderIdentity = genderKey,
                            referralCode = normalizedInviteCode,
                        )
                    }.onSuccess { profile ->
                        // The server must no longer ask for onboarding in the profile it returns.
                        if (onboardingReadyAfterProfileRefresh(profile)) {
                            onCompleted()
                        } else {
                            error = "No pudimos actualizar tu perfil. Intenta nuevamente."
                        }
                    }.onFailure { failure ->
                        if ((failure as? ZunoApiException)?.errorCode == "REFERRAL_ALREADY_CLOSED") {
                            // A rejected invite code is shown on its field and the screen
                            // stays open so the user can edit or clear it.
                            inviteError = "Este código de invitación no es válido o ya no está disponible."
                        } else {
                            error = onboardingSubmitErrorMessage(failure, debugBuild)
                        }
                    }
                    // Runs after success, rejection and failure alike, so the button is enabled
                    // again unless the screen has already been left.
                    isSubmitting = false
                }
            },
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 18.dp),
            enabled = canSave,
        ) { Text(if (isSubmitting) "Guardando…" else "Guardar y continuar") }
    }
}
