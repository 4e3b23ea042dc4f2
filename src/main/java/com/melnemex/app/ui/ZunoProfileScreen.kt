/*
 * Draws the profile screen and runs its account, membership, device, referral and payment loads.
 * The screen keeps every value in remembered MutableStates and hands them to top-level helpers,
 * which launch coroutines on the screen's scope and write results back into those states.
 * Membership and profile loads each take a number from a generation counter, and a late result
 * whose number no longer matches is dropped. A plan purchase saves a pending payment before the
 * browser opens. Each resume of the lifecycle then runs the reconcile action, and
 * reconcilePendingPayment reloads the membership once the server reports the payment approved.
 */
package com.melnemex.app.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.melnemex.app.data.account.ZunoDeviceLicenseCacheStore
import com.melnemex.app.data.account.ZunoEntitlementCacheStore
import com.melnemex.app.data.account.ZunoNotificationPreferenceStore
import com.melnemex.app.data.account.ZunoPendingPayment
import com.melnemex.app.data.account.ZunoPendingPaymentStore
import com.melnemex.app.data.account.ZunoSessionStore
import com.melnemex.app.data.account.ZunoTechnicalIncidentConsentStore
import com.melnemex.app.data.remote.ZUNO_QA_PURCHASE_UNAVAILABLE_MESSAGE
import com.melnemex.app.data.remote.ZunoAccountResponse
import com.melnemex.app.data.remote.ZunoApiClient
import com.melnemex.app.data.remote.ZunoApiException
import com.melnemex.app.data.remote.ZunoDeviceInfo
import com.melnemex.app.data.remote.ZunoEntitlementResponse
import com.melnemex.app.data.remote.ZunoExpiryNoticeSession
import com.melnemex.app.data.remote.ZunoPlan
import com.melnemex.app.data.remote.ZunoQaMembershipSimulationStore
import com.melnemex.app.data.remote.ZunoReferralSummary
import com.melnemex.app.data.remote.ZunoRemoteProfile
import com.melnemex.app.data.remote.effectiveRemainingSeconds
import com.melnemex.app.data.remote.expiryNoticeRemainingLabel
import com.melnemex.app.data.remote.shouldShowProfileCompletionCard
import com.melnemex.app.data.remote.shouldStartZunoCheckout
import com.melnemex.app.data.remote.zunoPurchaseConfirmationMessage
import com.melnemex.app.data.repository.ZunoAuthRepository
import com.melnemex.app.data.repository.ZunoPaymentsRepository
import com.melnemex.app.data.repository.ZunoPlansRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The profile: signed out, sign-in by e-mail code; signed in, the membership with its plans and
 * payment, the account, the devices and their licences, referrals, the news and incident-report
 * preferences, the profile completion and logout. [onSessionChanged] runs after a sign-in or a
 * logout, [profileAccessNotice] is what a refused playback asked the user to do.
 */
@Composable
fun ZunoProfileScreen(profileAccessNotice: MutableState<String?>, onSessionChanged: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val authRepository = remember { ZunoAuthRepository(context) }
    val paymentsRepository = remember { ZunoPaymentsRepository(context) }
    val plansRepository = remember { ZunoPlansRepository(context) }
    // Read only once, because of remember. After that, sign-in and logout move the screen through
    // authState, not through this value.
    val initialSession = remember { ZunoSessionStore.loadSession(context) }
    // A stored session starts the screen signed in. No session starts it at the e-mail form.
    val authState = remember { mutableStateOf(if (initialSession == null) ZunoProfileAuthState.IDLE else ZunoProfileAuthState.AUTHENTICATED) }
    val errorMessage = remember { mutableStateOf<String?>(null) }
    val email = remember { mutableStateOf("") }
    val challengeId = remember { mutableStateOf<String?>(null) }
    val code = remember { mutableStateOf("") }
    val entitlement = remember { mutableStateOf<ZunoEntitlementResponse?>(null) }
    // Each loadEntitlement call raises this counter and keeps its own copy. If load A takes 1 and
    // load B takes 2, A's late reply sees 2 and changes nothing.
    val entitlementRequestGeneration = remember { mutableStateOf(0L) }
    // Works like the membership counter, but for profile loads. The completion dialog also
    // compares against it to tell whether its request is still current.
    val profileRequestGeneration = remember { mutableStateOf(0L) }
    // Together with the next field, this guards reconcilePendingPayment: only one request at a
    // time, and at least 5 seconds between attempts.
    val reconcileInProgress = remember { mutableStateOf(false) }
    val lastReconcileAttemptAt = remember { mutableStateOf(0L) }
    val purchaseMessage = remember { mutableStateOf<String?>(null) }
    val account = remember { mutableStateOf<ZunoAccountResponse?>(null) }
    // Null means the devices were never loaded. The list treats it as empty.
    val devices = remember { mutableStateOf<List<ZunoDeviceInfo>?>(null) }
    val devicesOffline = remember { mutableStateOf(false) }
    val devicesError = remember { mutableStateOf<String?>(null) }
    val remoteProfile = remember { mutableStateOf<ZunoRemoteProfile?>(null) }
    val profileLoadError = remember { mutableStateOf<String?>(null) }
    val onboardingName = remember { mutableStateOf("") }
    val onboardingBirthDate = remember { mutableStateOf("") }
    val onboardingGender = remember { mutableStateOf("PREFER_NOT_TO_SAY") }
    val onboardingMessage = remember { mutableStateOf<String?>(null) }
    val showPlans = remember { mutableStateOf(false) }
    val plans = remember { mutableStateOf(emptyList<ZunoPlan>()) }
    val plansLoading = remember { mutableStateOf(false) }
    val plansError = remember { mutableStateOf<String?>(null) }
    val referralLoading = remember { mutableStateOf(false) }
    val referralError = remember { mutableStateOf<String?>(null) }
    val referral = remember { mutableStateOf<ZunoReferralSummary?>(null) }
    val receiveNews = remember { mutableStateOf(ZunoNotificationPreferenceStore.isRewardsAndNewsEnabled(context, initialSession?.userId)) }
    val incidentConsent = remember {
        // Without a stored session the let yields null, and comparing with true turns that into
        // false.
        mutableStateOf(initialSession?.let { ZunoTechnicalIncidentConsentStore.isEnabled(context, it.userId, it.deviceId) } == true)
    }
    val showCompletion = remember { mutableStateOf(false) }
    val expiryNotice = remember { mutableStateOf<String?>(null) }
    // Remembered, so the same instance answers shouldPresent for every membership refresh this
    // screen sees.
    val expiryNoticeSession = remember { ZunoExpiryNoticeSession() }
    val showSupport = remember { mutableStateOf(false) }
    val onEntitlementRefreshed: (ZunoEntitlementResponse) -> Unit = { response ->
        if (expiryNoticeSession.shouldPresent(response)) {
            // A null remaining time is labelled as 0 seconds.
            expiryNotice.value = "Tu acceso ZUNO vence en ${expiryNoticeRemainingLabel(effectiveRemainingSeconds(response) ?: 0L)}."
        }
    }
    // This is not remembered, so it is rebuilt on each recomposition. Every instance gets the same
    // remembered state objects, so the copy held by the resume observer works on current values.
    val reconcile = ReconcilePaymentAction(
        context, scope, reconcileInProgress, lastReconcileAttemptAt, paymentsRepository, purchaseMessage, entitlement,
        entitlementRequestGeneration, authRepository, onEntitlementRefreshed, errorMessage, authState,
    )
    // OFFLINE and LOGGING_OUT keep the signed-in layout on screen. IDLE, SENDING_OTP,
    // WAITING_CODE, VERIFYING and ERROR show the sign-in form.
    val signedIn = authState.value in setOf(
        ZunoProfileAuthState.AUTHENTICATED, ZunoProfileAuthState.OFFLINE, ZunoProfileAuthState.LOGGING_OUT,
    )

    // Everything the signed-in profile shows, each part on its own so one failure leaves the rest.
    fun loadSignedIn() {
        // Returns before any counter moves, so with no session nothing is loaded or marked stale.
        val session = ZunoSessionStore.loadSession(context) ?: return
        // With auto set, a failed load shows no error text. The reconcile action runs only after a
        // current, successful load, so a pending payment is checked against fresh membership data.
        loadEntitlement(
            context, scope, entitlementRequestGeneration, authRepository, onEntitlementRefreshed, entitlement, errorMessage, authState,
            auto = true, reconcileAfterLoad = reconcile,
        )
        // The counter is raised and read before launching, so the coroutine compares the live
        // value against its own number.
        profileRequestGeneration.value += 1
        val generation = profileRequestGeneration.value
        scope.launch {
            loadZunoProfile(
                context, authRepository, generation, profileRequestGeneration, remoteProfile, profileLoadError,
                onboardingName, onboardingBirthDate, onboardingGender,
            )
        }
        // A failure is ignored and the account shown before stays.
        scope.launch { runCatching { authRepository.getMyAccount() }.onSuccess { account.value = it } }
        scope.launch {
            runCatching { authRepository.getMyDevices() }
                .onSuccess {
                    devices.value = it
                    devicesOffline.value = false
                    devicesError.value = null
                    // The list is saved under the user's id. The failure branch below falls back
                    // to it.
                    ZunoDeviceLicenseCacheStore.save(context, session.userId, it)
                }
                .onFailure {
                    // With a cache, its devices show and the offline flag is set. Without one,
                    // devices becomes null and the list is empty. The error text shows in both
                    // cases.
                    val cached = ZunoDeviceLicenseCacheStore.load(context, session.userId)
                    devices.value = cached?.devices
                    devicesOffline.value = cached != null
                    devicesError.value = "No pudimos actualizar tus dispositivos."
                }
        }
        // The loader object is built and then called right away.
        ZunoReferralSummaryLoader(scope, context, referralLoading, referralError, referral)()
        // The local value shows first. After the remote answer is merged into the store, the store
        // is read again, so the switch shows the store's result.
        receiveNews.value = ZunoNotificationPreferenceStore.isRewardsAndNewsEnabled(context, session.userId)
        scope.launch {
            runCatching { authRepository.getReceiveNewsPreference(session) }.onSuccess { remote ->
                ZunoNotificationPreferenceStore.applyRemoteReceiveNews(context, session.userId, remote)
                receiveNews.value = ZunoNotificationPreferenceStore.isRewardsAndNewsEnabled(context, session.userId)
            }
        }
        // This consent lives only in local storage, keyed by user and device. No server request is
        // made for it.
        incidentConsent.value = ZunoTechnicalIncidentConsentStore.isEnabled(context, session.userId, session.deviceId)
    }

    // Runs once, on first composition. A sign-in later in this screen's life loads through the
    // verify callback instead.
    LaunchedEffect(Unit) { if (signedIn) loadSignedIn() }
    // Back from the payment page, a pending plan payment is asked for again.
    val lifecycleOwner = LocalLifecycleOwner.current
    // The effect restarts if the lifecycle owner changes. The value the block returns, built from
    // the owner and the observer, is the effect's dispose result.
    DisposableEffect(lifecycleOwner) {
        // Every resume runs the action, including the first. Repeats within 5 seconds are cut off
        // by the throttle in reconcilePendingPayment.
        val observer = LifecycleEventObserver { _, event -> if (event == Lifecycle.Event.ON_RESUME) reconcile() }
        lifecycleOwner.lifecycle.addObserver(observer)
        ZunoProfileScreenDisposable(lifecycleOwner, observer)
    }

    // Support replaces the whole screen. The early return skips the list and the dialogs, but the
    // effects above are already registered.
    if (showSupport.value) {
        ZunoSupportScreen(onBack = { showSupport.value = false })
        return
    }
    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(20.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        item { Text("Perfil", color = Color.White, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.headlineSmall) }
        // Shown in both layouts. The only place in this screen that clears it is the successful
        // verify callback.
        profileAccessNotice.value?.let { notice -> item { Text(notice, color = Color(0xFFFFC857)) } }
        if (!signedIn) {
            item {
                Text("Inicia sesión con tu correo. Te enviaremos un código de acceso.", color = Color.White.copy(alpha = 0.8f))
                OutlinedTextField(
                    value = email.value,
                    onValueChange = { email.value = it },
                    label = { Text("Correo electrónico") },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
                    modifier = Modifier.fillMaxWidth(),
                )
            }
            item {
                Button(
                    onClick = {
                        if (email.value.isBlank()) {
                            errorMessage.value = "Escribe tu correo electrónico."
                            return@Button
                        }
                        authState.value = ZunoProfileAuthState.SENDING_OTP
                        errorMessage.value = null
                        scope.launch {
                            // email.value is read and trimmed when the coroutine runs, not when
                            // the button was tapped.
                            runCatching { authRepository.requestEmailOtp(email.value.trim()) }
                                .onSuccess {
                                    // A new challenge clears any code typed for the previous one.
                                    challengeId.value = it.challengeId
                                    code.value = ""
                                    authState.value = ZunoProfileAuthState.WAITING_CODE
                                }
                                .onFailure {
                                    // ERROR is not a signed-in state, so the form stays. A
                                    // challengeId from an earlier request is kept, so its code
                                    // field stays too.
                                    errorMessage.value = otpErrorMessage(it)
                                    authState.value = ZunoProfileAuthState.ERROR
                                }
                        }
                    },
                    enabled = authState.value != ZunoProfileAuthState.SENDING_OTP,
                ) { Text(if (challengeId.value == null) "Enviar código" else "Reenviar código") }
            }
            // The code field appears only after a challenge exists. From then on, the button above
            // reads as a resend.
            if (challengeId.value != null) item {
                OutlinedTextField(
                    value = code.value,
                    onValueChange = { code.value = it.filter(Char::isDigit).take(6) },
                    label = { Text("Código de 6 dígitos") },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
                    modifier = Modifier.fillMaxWidth(),
                )
                // Enabled only with exactly 6 digits and no verification running.
                Button(
                    onClick = {
                        scope.launch {
                            // The lambda passed here clears the access notice, tells the caller
                            // the session changed, and loads the signed-in data.
                            submitEmailOtp(
                                scope, authState, errorMessage, authRepository, code.value, challengeId,
                                {
                                    profileAccessNotice.value = null
                                    onSessionChanged()
                                    loadSignedIn()
                                },
                                code, context, reconcileInProgress, lastReconcileAttemptAt, paymentsRepository, purchaseMessage,
                                entitlement, entitlementRequestGeneration, onEntitlementRefreshed,
                            )
                        }
                    },
                    enabled = code.value.length == 6 && authState.value != ZunoProfileAuthState.VERIFYING,
                ) { Text("Verificar") }
            }
        } else {
            item {
                val current = account.value
                // The name falls back from the remote profile's preferredName, to the account's
                // displayName, to a generic label.
                Text(remoteProfile.value?.preferredName ?: current?.displayName ?: "Tu cuenta", color = Color.White, fontWeight = FontWeight.Bold)
                current?.email?.let { Text(it, color = Color.White.copy(alpha = 0.7f)) }
                // loadEntitlement sets OFFLINE only when it falls back to a cached membership.
                if (authState.value == ZunoProfileAuthState.OFFLINE) Text("Sin conexión: mostramos tus datos guardados.", color = Color(0xFFFFC857))
            }
            item { OutlinedButton(onClick = { showSupport.value = true }) { Text("Soporte") } }
            item { ZunoMembershipSection(entitlement.value, purchaseMessage.value) }
            item {
                // openPlansAction is called on each recomposition and returns the click handler.
                Button(onClick = openPlansAction(scope, showPlans, plans, plansLoading, plansError, plansRepository)) { Text("Ver planes") }
            }
            if (showPlans.value) {
                // The order matters: loading wins over an error, and an error wins over the list.
                // An empty plan list shows nothing.
                when {
                    plansLoading.value -> item { CircularProgressIndicator() }
                    plansError.value != null -> item { Text(plansError.value.orEmpty(), color = MaterialTheme.colorScheme.error) }
                    else -> items(plans.value.size) { index ->
                        val plan = plans.value[index]
                        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                            Column(Modifier.weight(1f)) {
                                Text(plan.name, color = Color.White, fontWeight = FontWeight.SemiBold)
                                // The first $ is a literal sign before the template. An amount of
                                // 4.99 in USD over 30 days reads "$4.99 USD · 30 días".
                                Text("$${plan.priceAmount} ${plan.currency} · ${plan.durationDays} días", color = Color.White.copy(alpha = 0.7f))
                            }
                            OutlinedButton(onClick = { scope.launch { startPlanCheckout(context, paymentsRepository, plan, purchaseMessage) } }) {
                                Text("Comprar")
                            }
                        }
                    }
                }
            }
            // The button shows only once a remote profile has loaded and
            // shouldShowProfileCompletionCard accepts it.
            remoteProfile.value?.takeIf { shouldShowProfileCompletionCard(it) }?.let {
                item { OutlinedButton(onClick = { showCompletion.value = true }) { Text("Completar perfil") } }
            }
            item { Text("Dispositivos", color = Color.White, fontWeight = FontWeight.Bold) }
            // The error appears above the list, even when a cached list is shown below it.
            devicesError.value?.let { item { Text(it, color = MaterialTheme.colorScheme.error) } }
            items(devices.value.orEmpty().size) { index ->
                val device = devices.value.orEmpty()[index]
                Column {
                    Text(
                        "${device.model ?: device.platform}${if (device.isCurrent) " (este dispositivo)" else ""}",
                        color = Color.White,
                    )
                    Text(
                        device.license?.let { "Licencia ${it.planName}: ${it.status} hasta ${it.accessUntil}" } ?: "Sin licencia",
                        color = Color.White.copy(alpha = 0.7f),
                    )
                }
            }
            item {
                Text("Invita a tus amigos", color = Color.White, fontWeight = FontWeight.Bold)
                val summary = referral.value
                // With no loading, no error and no referral code, only the heading shows.
                when {
                    referralLoading.value -> CircularProgressIndicator()
                    referralError.value != null -> Text(referralError.value.orEmpty(), color = MaterialTheme.colorScheme.error)
                    summary?.referralCode != null -> Column {
                        Text("Tu código: ${summary.referralCode}", color = Color.White)
                        Text("Invitados: ${summary.invitedCount} · Zumi Coins ganadas: ${summary.coinsEarned}", color = Color.White.copy(alpha = 0.7f))
                        // ZunoReferralShareAction returns the click handler for this code.
                        TextButton(onClick = ZunoReferralShareAction(summary.referralCode, context)) { Text("Compartir código") }
                    }
                }
            }
            item {
                ZunoSwitchRow("Recibir novedades y recompensas", receiveNews.value) { enabled ->
                    val session = ZunoSessionStore.loadSession(context) ?: return@ZunoSwitchRow
                    // The screen and the local store change first, and the server is told
                    // afterwards. Only a success marks the value synced. A failure leaves the
                    // local value in place.
                    receiveNews.value = enabled
                    ZunoNotificationPreferenceStore.setRewardsAndNewsEnabled(context, session.userId, enabled)
                    scope.launch {
                        runCatching { authRepository.setReceiveNewsPreference(enabled, session) }
                            .onSuccess { ZunoNotificationPreferenceStore.markReceiveNewsSynced(context, session.userId, it) }
                    }
                }
                ZunoSwitchRow("Enviar reportes técnicos automáticos", incidentConsent.value) { enabled ->
                    val session = ZunoSessionStore.loadSession(context) ?: return@ZunoSwitchRow
                    incidentConsent.value = enabled
                    ZunoTechnicalIncidentConsentStore.setEnabled(context, session.userId, session.deviceId, enabled)
                }
            }
            item {
                OutlinedButton(
                    onClick = {
                        scope.launch {
                            // Both generation counters go in with the state to reset. As the
                            // loadEntitlement comment notes, a logout makes results still in
                            // flight stale.
                            logoutAndResetProfile(
                                context, authRepository, entitlementRequestGeneration, profileRequestGeneration, authState, errorMessage,
                                onSessionChanged, entitlement, devices, devicesOffline, devicesError, purchaseMessage, account,
                                remoteProfile, onboardingName, onboardingBirthDate, onboardingGender, onboardingMessage, challengeId, code,
                            )
                        }
                    },
                    enabled = authState.value != ZunoProfileAuthState.LOGGING_OUT,
                ) { Text("Cerrar sesión") }
            }
        }
        // Shown at the end of the list in both layouts.
        errorMessage.value?.let { item { Text(it, color = MaterialTheme.colorScheme.error) } }
    }

    val profile = remoteProfile.value
    if (showCompletion.value && profile != null) {
        // The generation is read when the dialog is composed. isRequestCurrent compares a number
        // against the live counter, so a profile load or logout started later can be recognised.
        val generation = profileRequestGeneration.value
        ZunoProfileCompletionDialog(
            profile = profile,
            requestGeneration = generation,
            isRequestCurrent = { it == profileRequestGeneration.value },
            onDismiss = { showCompletion.value = false },
            onSaved = {
                remoteProfile.value = it
                showCompletion.value = false
            },
        )
    }
    // "Ver planes" first closes the notice, then opens the plan list through the same action as
    // the button.
    expiryNotice.value?.let { notice ->
        AlertDialog(
            onDismissRequest = { expiryNotice.value = null },
            title = { Text("Tu acceso está por vencer") },
            text = { Text(notice) },
            confirmButton = {
                Button(onClick = {
                    expiryNotice.value = null
                    openPlansAction(scope, showPlans, plans, plansLoading, plansError, plansRepository)()
                }) { Text("Ver planes") }
            },
            dismissButton = { TextButton(onClick = { expiryNotice.value = null }) { Text("Más tarde") } },
        )
    }
}

@Composable
private fun ZunoMembershipSection(entitlement: ZunoEntitlementResponse?, purchaseMessage: String?) {
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text("Membresía", color = Color.White, fontWeight = FontWeight.Bold)
        val summary = entitlement?.subscriptionSummary
        Text(
            when {
                // loadEntitlement leaves this null when a load fails with no cache, so that case
                // also shows the "checking" text.
                entitlement == null -> "Consultando tu membresía…"
                // The plan name falls back to "activa". The end date falls back to expiresAt, and
                // then to empty text.
                entitlement.allowed -> "Membresía ${summary?.planName ?: "activa"} hasta ${summary?.accessUntil ?: entitlement.expiresAt.orEmpty()}"
                else -> "Sin membresía activa"
            },
            color = Color.White.copy(alpha = 0.8f),
        )
        purchaseMessage?.let { Text(it, color = Color(0xFFFFC857)) }
    }
}

@Composable
private fun ZunoSwitchRow(label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(label, color = Color.White, modifier = Modifier.weight(1f))
        Switch(checked = checked, onCheckedChange = onChange)
    }
}

/**
 * Starts a plan's payment: the pending payment is kept for its reconciliation, then its https page
 * opens in the browser. The QA build never starts one.
 */
private suspend fun startPlanCheckout(
    context: Context,
    paymentsRepository: ZunoPaymentsRepository,
    plan: ZunoPlan,
    purchaseMessage: MutableState<String?>,
) {
    // The check uses the app's package name. A blocked build only shows the QA message.
    if (!shouldStartZunoCheckout(context.packageName)) {
        purchaseMessage.value = ZUNO_QA_PURCHASE_UNAVAILABLE_MESSAGE
        return
    }
    // Without a session, no checkout starts and no message is shown.
    val session = ZunoSessionStore.loadSession(context) ?: return
    // The pending payment is saved before the browser opens, so the resume check finds it. It is
    // saved even when the URL is unusable. Its userId is checked again in reconcilePendingPayment.
    runCatching { paymentsRepository.createCheckout(plan.planId) }
        .onSuccess { checkout ->
            ZunoPendingPaymentStore.save(
                context,
                ZunoPendingPayment(checkout.paymentId, plan.planId, System.currentTimeMillis(), session.userId, checkout.checkoutUrl),
            )
            val url = checkout.checkoutUrl
            // Only an https URL is opened. A null URL or any other scheme shows the failure text
            // instead.
            if (url?.startsWith("https://") == true) {
                context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                purchaseMessage.value = "Completa tu pago en Mercado Pago. Al volver confirmaremos tu acceso."
            } else {
                purchaseMessage.value = "No pudimos abrir el pago. Inténtalo nuevamente."
            }
        }
        .onFailure { purchaseMessage.value = "No pudimos iniciar el pago. Inténtalo nuevamente." }
}

/**
 * Loads the membership. A newer load or a logout makes this one's result stale. When the server
 * can't be reached, the cached membership shows offline; [auto] loads keep quiet about it.
 */
internal fun loadEntitlement(
    context: Context,
    scope: CoroutineScope,
    entitlementRequestGeneration: MutableState<Long>,
    authRepository: ZunoAuthRepository,
    onEntitlementRefreshed: (ZunoEntitlementResponse) -> Unit,
    entitlement: MutableState<ZunoEntitlementResponse?>,
    errorMessage: MutableState<String?>,
    authState: MutableState<ZunoProfileAuthState>,
    auto: Boolean = false,
    reconcileAfterLoad: () -> Unit = {},
) {
    // With no session this returns before raising the counter, so any load already running stays
    // current.
    val session = ZunoSessionStore.loadSession(context) ?: return
    entitlementRequestGeneration.value += 1
    val generation = entitlementRequestGeneration.value
    scope.launch {
        // The QA simulation store transforms the server's response before anything else reads it.
        runCatching { ZunoQaMembershipSimulationStore.apply(context, authRepository.getCurrentEntitlement()) }
            .onSuccess { response ->
                if (entitlementRequestGeneration.value != generation) return@onSuccess
                entitlement.value = response
                // Saved under the user's id for the offline fallback below.
                ZunoEntitlementCacheStore.save(context, session.userId, response)
                // A successful load sets AUTHENTICATED, which ends an earlier OFFLINE state.
                authState.value = ZunoProfileAuthState.AUTHENTICATED
                onEntitlementRefreshed(response)
                // Runs only after a success that is still current.
                reconcileAfterLoad()
            }
            .onFailure {
                if (entitlementRequestGeneration.value != generation) return@onFailure
                val cached = ZunoEntitlementCacheStore.load(context, session.userId)
                entitlement.value = cached
                // With no cache the user stays AUTHENTICATED, and the entitlement stays null.
                authState.value = if (cached != null) ZunoProfileAuthState.OFFLINE else ZunoProfileAuthState.AUTHENTICATED
                if (!auto) errorMessage.value = "No pudimos cargar tu membresía. Revisa tu conexión."
            }
    }
}

/**
 * Asks the server about this user's pending plan payment, at most once at a time and once every 5
 * seconds: approved, the membership is loaded again; refused, the payment is dropped; otherwise it
 * stays pending.
 */
internal fun reconcilePendingPayment(
    context: Context,
    scope: CoroutineScope,
    reconcileInProgress: MutableState<Boolean>,
    lastReconcileAttemptAt: MutableState<Long>,
    paymentsRepository: ZunoPaymentsRepository,
    purchaseMessage: MutableState<String?>,
    entitlement: MutableState<ZunoEntitlementResponse?>,
    entitlementRequestGeneration: MutableState<Long>,
    authRepository: ZunoAuthRepository,
    onEntitlementRefreshed: (ZunoEntitlementResponse) -> Unit,
    errorMessage: MutableState<String?>,
    authState: MutableState<ZunoProfileAuthState>,
) {
    // A pending payment stored for another user is skipped but not cleared.
    val pending = ZunoPendingPaymentStore.load(context) ?: return
    if (ZunoSessionStore.loadSession(context)?.userId != pending.userId) return
    val now = System.currentTimeMillis()
    // If the last attempt was at 10 000 ms, a call at 13 000 ms returns (3 000 < 5 000), while a
    // call at 15 000 ms goes ahead.
    if (reconcileInProgress.value || now - lastReconcileAttemptAt.value < 5_000L) return
    reconcileInProgress.value = true
    // The time is stamped when the attempt starts, so a slow request still blocks a new one for 5
    // seconds.
    lastReconcileAttemptAt.value = now
    scope.launch {
        runCatching { paymentsRepository.reconcilePayment(pending.paymentId) }
            .onSuccess { result ->
                when (result.status) {
                    "APPROVED" -> {
                        // Cleared first, so the next resume doesn't ask again. The reload passes
                        // no reconcileAfterLoad, so it can't trigger another reconcile. Its
                        // callback adds the confirmation message.
                        ZunoPendingPaymentStore.clear(context)
                        loadEntitlement(
                            context, scope, entitlementRequestGeneration, authRepository,
                            { refreshed ->
                                onEntitlementRefreshed(refreshed)
                                purchaseMessage.value = zunoPurchaseConfirmationMessage(refreshed)
                            },
                            entitlement, errorMessage, authState, auto = true,
                        )
                    }
                    "REJECTED", "CANCELLED", "EXPIRED" -> {
                        // These three statuses end the payment. Any other status keeps it pending.
                        ZunoPendingPaymentStore.clear(context)
                        purchaseMessage.value = "El pago no fue aprobado. Puedes intentarlo de nuevo."
                    }
                    else -> purchaseMessage.value = "Tu pago está pendiente de confirmación."
                }
            }
            .onFailure { purchaseMessage.value = "No pudimos confirmar tu pago. Lo intentaremos de nuevo." }
        // Runs after either branch, because runCatching keeps failures from leaving the coroutine.
        reconcileInProgress.value = false
    }
}

/**
 * Only a ZunoApiException carries a code. Any other error, or an unknown code, gets the generic
 * message.
 */
internal fun otpErrorMessage(error: Throwable): String = when ((error as? ZunoApiException)?.errorCode) {
    "OTP_INVALID" -> "El código no es correcto."
    "OTP_EXPIRED_OR_USED" -> "El código venció o ya se usó. Pide uno nuevo."
    "OTP_TOO_MANY_ATTEMPTS" -> "Demasiados intentos. Pide un código nuevo."
    "OTP_RESEND_TOO_SOON" -> "Espera un momento antes de pedir otro código."
    "EMAIL_INVALID" -> "Revisa tu correo electrónico."
    "DEVICE_OWNERSHIP_CONFLICT" -> "Este dispositivo pertenece a otra cuenta."
    "DEVICE_TRIAL_LIMIT_REACHED" -> "Este dispositivo ya usó su periodo de prueba."
    "DEVICE_REVOKED" -> "Este dispositivo fue desactivado."
    "USER_SUSPENDED" -> "Tu cuenta está suspendida."
    "EMAIL_ALREADY_IN_USE" -> "Este correo ya está en uso."
    else -> "No pudimos verificar el código. Intenta nuevamente."
}

internal fun openPlans(
    scope: CoroutineScope,
    showPlans: MutableState<Boolean>,
    plans: MutableState<List<ZunoPlan>>,
    plansLoading: MutableState<Boolean>,
    plansError: MutableState<String?>,
    plansRepository: ZunoPlansRepository,
) {
    // The section opens at once with a spinner. The plans are fetched again on each call.
    showPlans.value = true
    plansLoading.value = true
    plansError.value = null
    scope.launch {
        runCatching { plansRepository.getPlans() }
            .onSuccess { plans.value = it }
            .onFailure { plansError.value = "No pudimos cargar los planes." }
        // Runs after success or failure. On a failure the earlier plans stay stored, but the error
        // text is shown in their place.
        plansLoading.value = false
    }
}

internal fun loadSummary(
    scope: CoroutineScope,
    context: Context,
    loading: MutableState<Boolean>,
    error: MutableState<String?>,
    summary: MutableState<ZunoReferralSummary?>,
) {
    // Without a session nothing starts, and the loading flag keeps its current value.
    val session = ZunoSessionStore.loadSession(context) ?: return
    loading.value = true
    error.value = null
    scope.launch {
        // Uses the access token of the session read when this call began.
        runCatching { ZunoApiClient.referralSummary(session.accessToken) }
            .onSuccess { summary.value = it }
            .onFailure { error.value = "No pudimos cargar tus referidos." }
        loading.value = false
    }
}

/** Shares the referral code through the system's share sheet. */
internal fun share(code: String, context: Context) {
    val send = Intent(Intent.ACTION_SEND)
        .setType("text/plain")
        .putExtra(Intent.EXTRA_TEXT, "Únete a ZUNO con mi código $code")
    val chooser = Intent.createChooser(send, "Compartir código")
    // Android needs the new-task flag when an activity is started from a context that is not an
    // Activity.
    if (context !is Activity) chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    context.startActivity(chooser)
}
