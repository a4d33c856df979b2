/*
 * Hosts the app's single activity and its top-level Compose flow, where a loggedIn flag picks
 * between the sign-in form and the signed-in session. The session side fetches the master from
 * /me, signs out on 401 or 404, themes the app with the brand color, registers the device for push
 * once per master, and publishes the master through LocalSession. It then shows either the trial
 * lock screen or the shell. In the shell, bottom tabs sit under a stack of pushed screens, and
 * each stack key keeps its own saveable state. Every sign-out path leads to the one callback built
 * in onCreate, which unregisters push before clearing the token.
 */
package com.syrelor.velora

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import kotlinx.coroutines.launch
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.syrelor.velora.shared.BusinessType
import com.syrelor.velora.shared.Master
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import kotlinx.serialization.serializer

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // One Api is built per activity creation, from the application context rather than the
        // activity itself.
        val api = Api(applicationContext)
        setContent {
            // The app starts signed in when the Api already holds a token; plain remember means
            // recreation re-reads the token instead of restoring the flag.
            var loggedIn by remember { mutableStateOf(api.token != null) }
            val scope = rememberCoroutineScope()
            if (loggedIn) {
                // SessionGate receives the only logout lambda; the dead-session check, the trial
                // lock screen and the shell all call this one.
                SessionGate(api) {
                    // Cierre de sesión: primero se da de baja el push, luego se borra el token.
                    scope.launch {
                        unregisterPush(applicationContext, api)
                        api.token = null
                        // Flipping the flag removes SessionGate from composition, which discards
                        // the loaded master and the pushed-screen stack held inside it.
                        loggedIn = false
                    }
                }
            } else {
                VeloraTheme {
                    Surface(modifier = Modifier.fillMaxSize()) {
                        // A successful sign-in or registration only flips the flag; SessionGate
                        // then fetches the master from scratch.
                        AuthScreen(api) { loggedIn = true }
                    }
                }
            }
        }
    }
}

// --- Root ---

/** Shown while signed in: loads the master and opens the app. */
@Composable
private fun SessionGate(api: Api, onLogout: () -> Unit) {
    // Fetched once: trial state, subscription and branding travel with it.
    // Edits to the profile refresh via Session.reload.
    val me = rememberLoad { api.call("GET", "/me", null, serializer<Master>()) }
    // 401 and 404 mean the session is gone: sign in again. Other failures
    // keep the retry screen.
    val dead = (me.state as? Load.Failed)?.status in setOf(401, 404)
    // A loading or loaded state has no status, so it never counts as dead, and a failure with the
    // default status 0 keeps the retry screen; LaunchedEffect(Unit) fires the logout once when the
    // dead state appears, not on each recomposition.
    if (dead) LaunchedEffect(Unit) { onLogout() }
    // The master's brand color themes the app; null falls back to the default.
    VeloraTheme((me.state as? Load.Ok<Master>)?.value?.brandColor) {
        Surface(Modifier.fillMaxSize()) {
        Box(Modifier.safeDrawingPadding()) {
        // The block receives the loaded master, so everything below works with a master in hand.
        LoadBox(me, "su cuenta") { master ->
            // Once per session: register this device for push notifications.
            val appContext = LocalContext.current
            // Keyed on master.id, so registration runs again only when a different master loads;
            // recompositions and profile reloads of the same master do not repeat it.
            LaunchedEffect(master.id) {
                // Any exception from registration is caught and dropped, so the session carries on
                // without push rather than failing.
                runCatching {
                    registerSessionServices(appContext, api)
                }
            }
            // Screens under AppShell and TrialEnded read the master through LocalSession instead
            // of taking it as a parameter.
            CompositionLocalProvider(
                LocalSession provides Session(master, me.reload),
            ) {
                // No subscription and the trial over: lock the app.
                val active = master.subscriptionActive ||
                    Instant.parse(master.trialEndsAt) > Instant.now()
                // Example: with no subscription and trialEndsAt one hour in the past, active is
                // false and the lock screen shows. trialEndsAt must be an ISO-8601 instant string,
                // or Instant.parse throws.
                if (!active) {
                    // The lock screen gets only the logout callback and offers no way into the
                    // app.
                    TrialEnded(onLogout = onLogout)
                } else {
                    AppShell(api, onLogout)
                }
            }
        }
        }
        }
    }
}

/** Lock screen: the trial is over, data kept, purchase pending. */
@Composable
private fun TrialEnded(onLogout: () -> Unit) {
    Centered {
        Text("Su periodo de prueba terminó", style = MaterialTheme.typography.headlineMedium)
        Text(
            "Sus datos se conservan. Para seguir usando la agenda y recibir reservas, " +
                "active su suscripción con Servicios Ejemplo.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        // Online payment is not available yet.
        Text("Pago en línea: próximamente", style = MaterialTheme.typography.labelLarge)
        // The only action here is signing out, which runs the same unregister-then-clear-token
        // sequence as every other logout.
        OutlinedButton(onClick = onLogout) { Text("Cerrar sesión") }
    }
}

// --- Navigation ---

/** Bottom-bar tabs, plus a stack of screens pushed over them. */
@Composable
fun AppShell(api: Api, onLogout: () -> Unit) {
    // The session's master supplies the noun on the clients tab and the data for the trial banner.
    val session = LocalSession.current
    // The open tab and the date the agenda shows survive recreation; the
    // pushed-screen stack does not.
    var tab by rememberSaveable { mutableStateOf(Tab.Agenda) }
    // The date is kept as an epoch-day count so it saves as a plain Long, and LocalDate.ofEpochDay
    // turns it back into a date for the agenda.
    var date by rememberSaveable { mutableLongStateOf(LocalDate.now().toEpochDay()) }
    // An empty stack shows the tab scaffold; otherwise the last element is the only screen
    // composed.
    val stack = remember { mutableStateListOf<Screen>() }
    // The tabs and each pushed screen keep their saveable state while covered; popping drops it.
    val saved = rememberSaveableStateHolder()
    // The key joins the stack depth with the top screen's string form, so the tab scaffold with an
    // empty stack uses "0null". The same screen at another depth, or another screen at the same
    // depth, gets separate saved state.
    val key = "${stack.size}${stack.lastOrNull()}"
    // Pushed screens close by popping themselves off the stack.
    val pop = { saved.removeState(key); stack.removeLastOrNull(); Unit }
    // System back pops the pushed screen before the default behaviour
    // (closing the activity): the detail is a level above the list.
    BackHandler(enabled = stack.isNotEmpty()) { pop() }
    // Pushing changes the key, so the covered screen's saveable state stays in saved under its old
    // key until a pop returns to it.
    val push = { screen: Screen -> stack.add(screen); Unit }
    // Asked only once a master is signed in.
    RequestNotificationPermission()
    // Whatever is shown, pushed screen or tab scaffold, is wrapped in the provider for the current
    // key, so its rememberSaveable values are stored per key.
    saved.SaveableStateProvider(key) { when (val top = stack.lastOrNull()) {
        is Screen.ClientDetail -> ClientDetailScreen(api, top.id, push, pop)
        is Screen.AppointmentForm -> AppointmentFormScreen(api, top.existing, top.day, push, pop)
        is Screen.BlockForm -> BlockFormScreen(api, top.day, pop)
        is Screen.WaitlistForm -> WaitlistFormScreen(api, top.day, push, pop)
        // ContactsImport and ExpenseForm carry no arguments and are matched as single values
        // rather than by type.
        Screen.ContactsImport -> ContactsImportScreen(api, pop)
        is Screen.ClientForm -> ClientFormScreen(api, top.existing, pop)
        is Screen.ServiceForm -> ServiceFormScreen(api, top.existing, pop)
        is Screen.ProductForm -> ProductFormScreen(api, top.existing, pop)
        Screen.ExpenseForm -> ExpenseFormScreen(api, pop)
        is Screen.Settings -> SettingsPageScreen(api, top.page, pop)
        // Empty stack: the tab scaffold, whose saveable state lives under the "0null" key.
        null -> Scaffold(
            bottomBar = {
                NavigationBar {
                    // One bar item per Tab entry, in declaration order; tapping an item only
                    // changes the saved tab.
                    Tab.entries.forEach { t ->
                        NavigationBarItem(
                            selected = tab == t,
                            onClick = { tab = t },
                            icon = { Icon(t.icon, contentDescription = null) },
                            label = {
                                Text(
                                    when (t) {
                                        Tab.Agenda -> "Agenda"
                                        Tab.Clients -> cap(session.clients) // the master's noun
                                        Tab.Services -> "Catálogo"
                                        Tab.Reports -> "Reportes"
                                        Tab.Settings -> "Ajustes"
                                    },
                                )
                            },
                        )
                    }
                }
            },
        ) { padding ->
            Column(Modifier.padding(padding)) {
                // Update notice above every tab.
                UpdateBanner(api)
                // A subscription needs no nudge: the banner only speaks while
                // a trial is running.
                TrialBanner(session.master)
                when (tab) {
                    // The agenda gets the saved date and a setter for it, so the day it moves to
                    // survives recreation through the epoch-day state.
                    Tab.Agenda -> AgendaScreen(
                        api,
                        LocalDate.ofEpochDay(date),
                        { date = it.toEpochDay() },
                        push,
                    )
                    Tab.Clients -> ClientsScreen(api, push)
                    Tab.Services -> ServicesScreen(api, push)
                    Tab.Reports -> StatsScreen(api, push)
                    // Settings receives the logout callback as well as push.
                    Tab.Settings -> SettingsScreen(api, onLogout, push)
                }
            }
        }
    } }
}

/** Trial countdown above every tab; subscribers see nothing. */
@Composable
private fun TrialBanner(master: Master) {
    if (master.subscriptionActive) return
    // Whole hours until the trial ends, truncated toward zero, and negative once the end has
    // passed.
    val left = Duration.between(Instant.now(), Instant.parse(master.trialEndsAt)).toHours()
    // Under 24 hours, including any negative value, reads as ending today. Otherwise the hours
    // round up to days: 25 h gives (25+23)/24 = 2 and 48 h gives 71/24 = 2.
    val label = if (left < 24) "Su prueba gratuita termina hoy"
    else "Prueba gratuita: quedan ${(left + 23) / 24} días"
    Surface(color = MaterialTheme.colorScheme.primaryContainer, modifier = Modifier.fillMaxWidth()) {
        Text(label, Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
            style = MaterialTheme.typography.labelLarge)
    }
}

// --- Auth ---

@Composable
fun AuthScreen(api: Api, onDone: () -> Unit) {
    // The register flag switches this one form between signing in and creating an account.
    var register by rememberSaveable { mutableStateOf(false) }
    var name by rememberSaveable { mutableStateOf("") }
    var lastName by rememberSaveable { mutableStateOf("") }
    // A new account states its business type up front.
    var business by rememberSaveable { mutableStateOf(BusinessType.SPA) }
    var email by rememberSaveable { mutableStateOf("") }
    var phone by rememberSaveable { mutableStateOf("") }
    // The passwords, error and busy flag use plain remember, so they are not written to saved
    // instance state and are lost on recreation.
    var password by remember { mutableStateOf("") }
    var passwordConfirm by remember { mutableStateOf("") }
    var error by remember { mutableStateOf<String?>(null) }
    var working by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    // Confirming the password is part of registering only: signing in types
    // it once, and a mistake there simply fails the credentials.
    val mismatch = register && passwordConfirm.isNotEmpty() && password != passwordConfirm
    // Registering needs a password of at least 8 characters, typed twice.
    val passwordOk = password.length >= 8 && password == passwordConfirm
    // Example: signing in needs only a non-blank email and password. Registering also needs a
    // non-blank name and phone and passwordOk, so eight characters typed twice pass, while seven
    // characters or differing copies keep the button disabled. Last name is never required.
    val canSubmit = email.isNotBlank() && password.isNotBlank() && (
        !register || (name.isNotBlank() && phone.isNotBlank() && passwordOk)
        )

    Column(
        Modifier
            .fillMaxSize()
            .safeDrawingPadding()
            .imePadding() // lift the scrollable content above an open keyboard
            // The register form can exceed the screen: scroll keeps the
            // bottom button reachable.
            .verticalScroll(rememberScrollState())
            .padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // Update notice above both forms.
        UpdateBanner(api)
        Text(
            "Citala",
            color = MaterialTheme.colorScheme.primary,
            style = MaterialTheme.typography.displaySmall.copy(fontFamily = Serif),
            modifier = Modifier.padding(top = 32.dp),
        )
        Text(
            if (register) "Crear cuenta" else "Iniciar sesi\u00f3n",
            style = MaterialTheme.typography.titleLarge,
        )

        // Register-only fields appear only while register is true; their values stay in state
        // while hidden.
        if (register) {
            Text(
                "Prueba gratuita de 5 d\u00edas, sin tarjeta.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            OutlinedTextField(
                name, { name = it }, label = { Text("Nombre") },
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )
            OutlinedTextField(
                lastName, { lastName = it }, label = { Text("Apellido") },
                supportingText = { Text("Opcional") },
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )
            // Business type picker.
            Picker(
                "Giro",
                BusinessType.entries,
                business.name,
                { it.name },
                { it.label },
                { business = BusinessType.valueOf(it) },
            )
        }

        // Each edit is trimmed, so leading or trailing spaces never stay in the address.
        OutlinedTextField(
            email,
            { email = it.trim() },
            label = { Text("Correo electrónico") },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
        )
        if (register) {
            // Phone is required to register.
            OutlinedTextField(
                phone, { phone = it }, label = { Text("Teléfono") },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )
        }
        // The 8-character hint shows only when registering; signing in accepts any non-blank
        // password.
        OutlinedTextField(
            password, { password = it }, label = { Text("Contraseña") },
            supportingText = if (register) {
                { Text("Mínimo 8 caracteres") }
            } else {
                null
            },
            visualTransformation = PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
        )
        if (register) {
            // The mismatch error waits until something is typed in the confirmation, so an empty
            // confirmation shows no error but still blocks submit through passwordOk.
            OutlinedTextField(
                passwordConfirm, { passwordConfirm = it }, label = { Text("Confirmar contraseña") },
                visualTransformation = PasswordVisualTransformation(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                supportingText = if (mismatch) {
                    { Text("Las contraseñas no coinciden.") }
                } else {
                    null
                },
                isError = mismatch,
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )
        }

        // Shows the last message passed to onError; it is cleared when a new submit starts or the
        // mode toggles.
        error?.let { Text(it, color = MaterialTheme.colorScheme.error) }

        Button(
            {
                // Sets the busy flag and clears the old error before launching, so the button
                // disables and the label changes while the request runs.
                working = true; error = null
                // The request runs in the composition's scope and is cancelled if AuthScreen
                // leaves composition.
                scope.launch {
                    // The busy flag stays set until authRequest calls onFinished.
                    authRequest(
                        api = api,
                        register = register,
                        name = name,
                        lastName = lastName,
                        business = business,
                        email = email,
                        phone = phone,
                        password = password,
                        onDone = onDone,
                        onError = { msg -> error = msg },
                        onFinished = { working = false },
                    )
                }
            },
            Modifier
                .fillMaxWidth()
                .heightIn(min = 48.dp), // real touch target
            enabled = !working && canSubmit,
            shape = Radius.element,
        ) {
            Text(
                when {
                    // The busy label takes precedence over both mode labels.
                    working -> "Enviando\u2026"
                    register -> "Crear cuenta y empezar prueba"
                    else -> "Entrar"
                },
            )
        }
        TextButton(
            {
                // Toggling the mode clears the error but keeps every typed field, the password
                // included.
                register = !register; error = null
            },
            Modifier.fillMaxWidth(),
        ) {
            Text(
                if (register) "Ya tengo cuenta: iniciar sesi\u00f3n"
                else "\u00bfNo tiene cuenta? Crear una",
            )
        }
    }
}
