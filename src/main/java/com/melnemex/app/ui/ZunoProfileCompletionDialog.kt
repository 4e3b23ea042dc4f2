/*
 * Shows a dialog that collects a preferred name, a birth date, an optional gender identity and,
 * when the profile allows it, a referral code, then sends them in one call to
 * ZunoAuthRepository.completeCurrentOnboarding. The session stored when the dialog opens for a
 * given profile and request generation is the baseline. isCurrentRequest compares it with the
 * session stored now and with the caller's isRequestCurrent before the save and again after it, so
 * a result is not handed on once a mismatch is seen. After a successful save the profile is
 * reloaded and passed to onSaved, and failures stay in the dialog as error text. Closing without
 * saving goes through dismissWithoutSavingAction, which receives the busy, picker and dropdown
 * states.
 */
package com.melnemex.app.ui

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SelectableDates
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogProperties
import com.melnemex.app.data.account.ZunoSessionStore
import com.melnemex.app.data.account.ZunoStoredSession
import com.melnemex.app.data.remote.ZunoReferralEligibility
import com.melnemex.app.data.remote.ZunoRemoteProfile
import com.melnemex.app.data.remote.shouldShowReferralCodeInput
import com.melnemex.app.data.remote.zunoBirthDateDisplayLabel
import com.melnemex.app.data.repository.ZunoAuthRepository
import java.time.LocalDate
import java.time.ZoneOffset
import java.util.Locale
import kotlinx.coroutines.launch

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ZunoProfileCompletionDialog(
    profile: ZunoRemoteProfile,
    requestGeneration: Long,
    isRequestCurrent: (Long) -> Boolean,
    onDismiss: () -> Unit,
    onSaved: (ZunoRemoteProfile) -> Unit
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The repository is built again only when the composition's Context changes, so every save and
    // reload in this dialog uses the same instance.
    val repository = remember(context) { ZunoAuthRepository(context) }
    // Keyed on userId and preferredName, so a different profile or a changed stored name resets
    // the edited text. It is plain remember, so edits are kept across recompositions but not
    // across activity recreation.
    var name by remember(profile.userId, profile.preferredName) { mutableStateOf(profile.preferredName.orEmpty()) }
    var birthDateText by remember(profile.userId, profile.birthDate) { mutableStateOf(profile.birthDate.orEmpty()) }
    var genderIdentity by remember(profile.userId, profile.genderIdentity) { mutableStateOf(profile.genderIdentity) }
    // The referral field always starts empty, even when the profile already carries an
    // attribution, and it resets whenever the user, the attribution or the eligibility changes.
    var referralCode by remember(
        profile.userId,
        profile.referralAttribution,
        profile.referralEligibility
    ) {
        mutableStateOf("")
    }
    // The MutableState object is kept, not only its delegate, so this same state can be handed to
    // dismissWithoutSavingAction below. The dropdown and picker flags are kept the same way.
    val busyState = remember { mutableStateOf(false) }
    var busy by busyState
    var error by remember { mutableStateOf<String?>(null) }
    val genderExpandedState = remember { mutableStateOf(false) }
    var genderExpanded by genderExpandedState
    // rememberSaveable keeps the picker open across configuration changes, and the userId and
    // requestGeneration keys close it again when a new request arrives.
    val showDatePickerState = rememberSaveable(profile.userId, requestGeneration) { mutableStateOf(false) }
    var showDatePicker by showDatePickerState
    // Read once per profile and generation, this is the session every later isCurrentRequest call
    // compares against. When it is null, Save stays disabled and its onClick returns before
    // launching anything.
    val storedSession = remember(profile.userId, requestGeneration) { ZunoSessionStore.loadSession(context) }
    // Controls only whether Save is enabled. LocalDate.parse takes ISO text such as "1990-05-14".
    // Text like "1990-02-30" or an empty string throws and gives false. Today's UTC date passes
    // because isAfter is false for an equal date, and tomorrow's fails.
    val birthDateValid = remember(birthDateText) {
        val parsedDate = runCatching { LocalDate.parse(birthDateText) }.getOrNull()
        parsedDate != null && !parsedDate.isAfter(LocalDate.now(ZoneOffset.UTC))
    }
    val focusManager = LocalFocusManager.current
    val keyboardController = LocalSoftwareKeyboardController.current

    if (showDatePicker) {
        // Seeds the picker from the current text, and a null result opens it with no date
        // selected.
        val initialDate = remember(birthDateText) { parseZunoBirthDate(birthDateText) }
        val datePickerState = rememberDatePickerState(
            initialSelectedDateMillis = initialDate?.let(::zunoBirthDateToUtcMillis),
            selectableDates = object : SelectableDates {
                // The same check greys out days in the calendar and is applied again when Aceptar
                // is pressed.
                override fun isSelectableDate(utcTimeMillis: Long): Boolean =
                    isZunoBirthDateSelectable(utcTimeMillis)
            }
        )

        // Dismissing the picker only closes it, so a date chosen earlier stays in birthDateText.
        DatePickerDialog(
            onDismissRequest = { showDatePicker = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        datePickerState.selectedDateMillis
                            ?.takeIf { isZunoBirthDateSelectable(it) }
                            ?.let { selectedMillis ->
                                birthDateText = formatZunoBirthDateFromUtcMillis(selectedMillis)
                                // Picking a date clears any earlier error. If the selection fails
                                // the check, this block is skipped and the picker stays open.
                                error = null
                                showDatePicker = false
                            }
                    },
                    enabled = datePickerState.selectedDateMillis != null
                ) {
                    Text("Aceptar")
                }
            },
            dismissButton = {
                TextButton(onClick = { showDatePicker = false }) {
                    Text("Cancelar")
                }
            }
        ) {
            // With the mode toggle hidden, the date can only be chosen from the calendar and not
            // typed.
            DatePicker(
                state = datePickerState,
                title = { Text("Fecha de nacimiento") },
                showModeToggle = false
            )
        }
    }

    // One action serves both the dialog's onDismissRequest and the Cancel button, so both ways of
    // closing behave the same.
    val dismissWithoutSaving = dismissWithoutSavingAction(
        keyboardController,
        focusManager,
        onDismiss,
        busyState,
        showDatePickerState,
        genderExpandedState,
    )

    AlertDialog(
        onDismissRequest = dismissWithoutSaving,
        title = { Text("Completa tu perfil") },
        text = {
            Column(modifier = Modifier.verticalScroll(rememberScrollState()).imePadding()) {
                Text("Puedes hacerlo ahora o continuar y retomarlo desde Perfil.")
                // The name is cut to 160 characters as it is typed, and each edit clears the
                // error. Only the trimmed text decides whether Save is enabled, but the untrimmed
                // name is what gets saved.
                OutlinedTextField(
                    value = name,
                    onValueChange = { name = it.take(160); error = null },
                    label = { Text("Nombre preferido") },
                    modifier = Modifier.fillMaxWidth().padding(top = 10.dp),
                    singleLine = true
                )
                // The field is disabled so taps reach the surrounding Box and open the picker.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 8.dp)
                        .clickable {
                            keyboardController?.hide()
                            focusManager.clearFocus()
                            showDatePicker = true
                        }
                ) {
                    // Shows the formatted label, not the stored ISO text. A blank value becomes an
                    // empty string, so the placeholder shows instead.
                    OutlinedTextField(
                        value = birthDateText.takeIf { it.isNotBlank() }
                            ?.let { zunoBirthDateDisplayLabel(it) }
                            .orEmpty(),
                        onValueChange = {},
                        label = { Text("Fecha de nacimiento (AAAA-MM-DD)") },
                        placeholder = { Text("Toca para elegir una fecha") },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = false,
                        readOnly = true
                    )
                }
                // Focus is cleared before the menu toggles, so the name or referral keyboard does
                // not stay open over the menu.
                ExposedDropdownMenuBox(
                    expanded = genderExpanded,
                    onExpandedChange = {
                        focusManager.clearFocus()
                        genderExpanded = !genderExpanded
                    }
                ) {
                    // A null identity, or a value not found among the option values, shows as "No
                    // indicado".
                    val genderLabel = PROFILE_IDENTITY_OPTIONS
                        .firstOrNull { it.first == genderIdentity }
                        ?.second ?: "No indicado"
                    OutlinedTextField(
                        value = genderLabel,
                        onValueChange = {},
                        label = { Text("Identidad de género") },
                        trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(genderExpanded) },
                        modifier = Modifier.menuAnchor().fillMaxWidth().padding(top = 8.dp),
                        readOnly = true
                    )
                    ExposedDropdownMenu(
                        expanded = genderExpanded,
                        onDismissRequest = { genderExpanded = false }
                    ) {
                        // "No indicado" stores null, so the profile is saved without a gender
                        // identity.
                        DropdownMenuItem(
                            text = { Text("No indicado") },
                            onClick = { genderIdentity = null; genderExpanded = false }
                        )
                        PROFILE_IDENTITY_OPTIONS.forEach { (value, label) ->
                            DropdownMenuItem(
                                text = { Text(label) },
                                onClick = { genderIdentity = value; genderExpanded = false }
                            )
                        }
                    }
                }
                when {
                    // Branch order matters. An existing attribution or BOUND eligibility shows
                    // only a note, even when shouldShowReferralCodeInput would also be true. The
                    // unconfirmed notice appears only for a null eligibility that no earlier
                    // branch caught, and in any other case nothing is shown.
                    profile.referralAttribution != null ||
                        profile.referralEligibility == ZunoReferralEligibility.BOUND -> {
                        Text("Referido registrado", modifier = Modifier.padding(top = 10.dp))
                    }
                    shouldShowReferralCodeInput(profile) -> {
                        // Input is cut to 16 characters and uppercased with Locale.ROOT, so "ab1i"
                        // becomes "AB1I" whatever the device language is.
                        OutlinedTextField(
                            value = referralCode,
                            onValueChange = {
                                referralCode = it.take(16).uppercase(Locale.ROOT)
                                error = null
                            },
                            label = { Text("Código de referido") },
                            modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
                            singleLine = true
                        )
                        Text(
                            "El código de referido solo puede registrarse al completar tu perfil por primera vez",
                            modifier = Modifier.padding(top = 6.dp)
                        )
                    }
                    profile.referralEligibility == null -> {
                        Text(
                            "La elegibilidad del código de referido aún no está confirmada.",
                            modifier = Modifier.padding(top = 10.dp)
                        )
                    }
                }
                // The single error line sits at the bottom of the scrolling column, so it shows
                // below the fields.
                error?.let { Text(it, modifier = Modifier.padding(top = 8.dp)) }
            }
        },
        confirmButton = {
            Button(
                onClick = {
                    val expectedStoredSession = storedSession ?: return@Button
                    scope.launch {
                        // This check runs before busy is set. When the session or generation no
                        // longer matches, the dialog only shows the message and sends nothing.
                        if (!isCurrentRequest(
                                expectedSession = expectedStoredSession,
                                context = context,
                                isRequestCurrent = isRequestCurrent,
                                requestGeneration = requestGeneration
                            )
                        ) {
                            error = "La sesión cambió. Inicia sesión para continuar."
                            busy = false
                            return@launch
                        }
                        busy = true
                        // A null from zunoBirthDateStringOrNull makes requireNotNull throw, which
                        // turns into the failure handled just below.
                        val birthDateResult = runCatching {
                            requireNotNull(zunoBirthDateStringOrNull(birthDateText))
                        }
                        if (birthDateResult.isFailure) {
                            error = "Ingresa una fecha de nacimiento válida anterior a hoy."
                            busy = false
                            return@launch
                        }
                        val birthDate = birthDateResult.getOrThrow()
                        // These flags start false and are set together only after the save call
                        // returns. A throw inside completeCurrentOnboarding leaves all three
                        // false.
                        var remoteChanged = false
                        var remoteSaved = false
                        var referralSaved = false
                        val saveResult = runCatching {
                            // One onboarding save carries the profile fields and the referral
                            // code; the session must still be the one the dialog opened with.
                            repository.completeCurrentOnboarding(
                                preferredName = name,
                                birthDate = birthDate,
                                genderIdentity = genderIdentity,
                                referralCode = referralCode.takeIf { it.isNotBlank() },
                                expectedSession = expectedStoredSession,
                            )
                            // Set only after the save returns, so it means the server now holds
                            // this dialog's data.
                            remoteChanged = true
                            remoteSaved = true
                            // True only when a non-blank code went out with a save that returned.
                            // With a blank code it stays false even after a successful save.
                            referralSaved = referralCode.isNotBlank()
                        }
                        // The session changed after at least one remote write. The profile it would
                        // load now belongs to the new session, so none is handed to onSaved.
                        if (remoteChanged &&
                            !isCurrentRequest(
                                expectedSession = expectedStoredSession,
                                context = context,
                                isRequestCurrent = isRequestCurrent,
                                requestGeneration = requestGeneration
                            )
                        ) {
                            error = "La sesión cambió. Inicia sesión para continuar."
                            busy = false
                            return@launch
                        }
                        // Reached when the save returned and the session still matched. On a
                        // successful reload, onSaved gets the fresh profile and the coroutine ends
                        // with busy still true.
                        if (saveResult.isSuccess) {
                            // The save stands even when the reload fails; the dialog then says so.
                            runCatching { repository.getProfile() }
                                .onSuccess { onSaved(it); return@launch }
                            // The save has already stood on the server, so this message says so
                            // rather than reporting a failed save. busy is reset so the user can
                            // act again.
                            error = "Tu perfil se guardó, pero no pudimos cargarlo. Revisa tu conexión."
                            busy = false
                            return@launch
                        }
                        // Reached only when the save threw. A reload happens only if remoteChanged
                        // is set, and its result is kept only while the request is still current.
                        val remoteProfile = if (remoteChanged) repository.getProfile() else null
                        val refreshedProfile = remoteProfile?.takeIf {
                            isCurrentRequest(
                                expectedSession = expectedStoredSession,
                                context = context,
                                isRequestCurrent = isRequestCurrent,
                                requestGeneration = requestGeneration
                            )
                        }
                        if (refreshedProfile != null) onSaved(refreshedProfile)
                        // Chooses the partial-save message when the profile fields saved but no
                        // referral was recorded. Otherwise it shows the exception's message, or a
                        // generic text when that message is null.
                        error = if (remoteSaved && !referralSaved) {
                            "El perfil principal se guardó, pero el código de referido no se pudo registrar. Reintenta desde Perfil."
                        } else {
                            saveResult.exceptionOrNull()?.message ?: "No pudimos guardar tu perfil."
                        }
                        busy = false
                    }
                },
                enabled = !busy && name.trim().isNotEmpty() && birthDateValid && storedSession != null
            ) {
                // The label switches while busy, and the button is disabled then, so a second tap
                // cannot start a second save.
                Text(if (busy) "Guardando…" else "Guardar y continuar")
            }
        },
        dismissButton = {
            TextButton(onClick = dismissWithoutSaving, enabled = !busy) {
                Text("Cancelar")
            }
        },
        properties = DialogProperties(
            dismissOnClickOutside = false
        )
    )
}

/**
 * Returns true only when a baseline session exists, a session is stored now, its userId, sessionId
 * and deviceId all equal the baseline's, and the caller still treats requestGeneration as current.
 * For example, the same user logged in again under a new sessionId gives false.
 */
private fun isCurrentRequest(
    expectedSession: ZunoStoredSession?,
    context: Context,
    isRequestCurrent: (Long) -> Boolean,
    requestGeneration: Long
): Boolean {
    if (expectedSession == null) return false
    // The store is read afresh on every call, so a logout or account switch made while a save is
    // in flight shows up at the next check.
    val currentSession = ZunoSessionStore.loadSession(context) ?: return false
    return currentSession.userId == expectedSession.userId &&
        currentSession.sessionId == expectedSession.sessionId &&
        currentSession.deviceId == expectedSession.deviceId &&
        isRequestCurrent(requestGeneration)
}
