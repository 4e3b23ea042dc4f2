/*
 * Builds and runs the close action for a profile form dialog. The action wrapper captures the
 * keyboard, focus, callback and three shared flags, and each call goes to the plain function. That
 * function does nothing while a save is flagged busy.
 */
package com.melnemex.app.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.SoftwareKeyboardController

/**
 * The returned lambda re-reads the state holders on every call, so it always sees the current busy
 * flag.
 */
internal fun dismissWithoutSavingAction(
    keyboardController: SoftwareKeyboardController?,
    focusManager: FocusManager,
    onDismiss: () -> Unit,
    busy: MutableState<Boolean>,
    showDatePicker: MutableState<Boolean>,
    genderExpanded: MutableState<Boolean>,
): () -> Unit = {
    dismissWithoutSaving(
        keyboardController,
        focusManager,
        onDismiss,
        busy,
        showDatePicker,
        genderExpanded,
    )
}

/**
 * Closes the dialog without saving. Blocked while a save is running, so callbacks never fire after
 * the dialog is gone.
 */
internal fun dismissWithoutSaving(
    keyboardController: SoftwareKeyboardController?,
    focusManager: FocusManager,
    onDismiss: () -> Unit,
    busy: MutableState<Boolean>,
    showDatePicker: MutableState<Boolean>,
    genderExpanded: MutableState<Boolean>,
) {
    if (busy.value) return
    // The date picker, gender menu, keyboard and focus are all cleared before onDismiss runs, so
    // no overlay state is still set once the dialog is removed.
    showDatePicker.value = false
    genderExpanded.value = false
    keyboardController?.hide()
    focusManager.clearFocus()
    onDismiss()
}
