/*
 * Starts the app by requesting camera access, then shows a composable root that gates every screen
 * on a stored pairing. `AppRoot` loads the pairing from `PairingStore` and shows a splash until
 * that finishes. It then shows either the pairing screen or a navigation graph of dashboard, scan,
 * search and entry detail. Screens hand item codes to the entry route URL-encoded, and that route
 * decodes them before passing the code and pairing to the detail screen. Saving or clearing the
 * pairing changes remembered state, so the root recomposes into the other branch.
 */
package com.quanolix.malkhana

import android.Manifest
import android.content.pm.PackageManager
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.core.content.ContextCompat
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import com.quanolix.malkhana.ui.DashboardScreen
import com.quanolix.malkhana.ui.EntryDetailScreen
import com.quanolix.malkhana.ui.PairScreen
import com.quanolix.malkhana.ui.ScanScreen
import com.quanolix.malkhana.ui.SearchScreen
import com.quanolix.malkhana.ui.SplashScreen
import kotlinx.coroutines.launch
import java.net.URLDecoder
import java.net.URLEncoder

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Ask for the camera permission when the app opens.
        val launcher = registerForActivityResult(ActivityResultContracts.RequestPermission()) { }
        // The request is only launched when the permission is not already granted.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
            != PackageManager.PERMISSION_GRANTED
        ) {
            launcher.launch(Manifest.permission.CAMERA)
        }

        setContent {
            MaterialTheme {
                AppRoot(this)
            }
        }
    }
}

@Composable
fun AppRoot(activity: ComponentActivity) {
    // This scope is tied to the composition and runs the suspend `PairingStore` calls from click
    // callbacks.
    val scope = rememberCoroutineScope()
    var loaded by remember { mutableStateOf(false) }
    var pairing by remember { mutableStateOf<Pairing?>(null) }

    // Keyed on `Unit`, so the stored pairing is read once when `AppRoot` enters composition.
    LaunchedEffect(Unit) {
        pairing = PairingStore.get(activity)
        loaded = true
    }

    // Until the read completes, nothing else renders, which avoids flashing the pair screen for a
    // device that is already paired.
    if (!loaded) {
        SplashScreen(); return
    }
    if (pairing == null) {
        // The pairing is persisted first, and then state is set, which recomposes into the
        // navigation graph.
        PairScreen { url, token, ip ->
            scope.launch { PairingStore.save(activity, url, token, ip); pairing = Pairing(url, token, ip) }
        }
        return
    }

    val nav = rememberNavController()
    // `pairing` was checked for null just above. `p` captures that value for the route lambdas.
    val p = pairing!!
    NavHost(navController = nav, startDestination = "dash") {
        composable("dash") {
            DashboardScreen(
                p,
                onScan = { nav.navigate("scan") },
                onSearch = { nav.navigate("search") },
                onOpenCode = { code -> nav.navigate("entry/" + URLEncoder.encode(code, "UTF-8")) },
                onLogout = { scope.launch { PairingStore.clear(activity); pairing = null } }
            )
        }
        composable("scan") {
            ScanScreen(
                onCode = { code ->
                    nav.popBackStack()
                    nav.navigate("entry/" + URLEncoder.encode(code, "UTF-8"))
                },
                onBack = { nav.popBackStack() }
            )
        }
        composable("search") {
            SearchScreen(
                p,
                onOpenCode = { code -> nav.navigate("entry/" + URLEncoder.encode(code, "UTF-8")) },
                onBack = { nav.popBackStack() }
            )
        }
        composable("entry/{code}") { bs ->
            val raw = bs.arguments?.getString("code").orEmpty()
            // If the argument is not valid percent-encoding, the raw string is used as the code.
            val code = try { URLDecoder.decode(raw, "UTF-8") } catch (e: Exception) { raw }
            EntryDetailScreen(p, code, onBack = { nav.popBackStack() })
        }
    }
}
