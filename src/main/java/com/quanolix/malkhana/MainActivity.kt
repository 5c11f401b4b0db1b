package com.quanolix.malkhana

import android.Manifest
import android.content.pm.PackageManager
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.material3.MaterialTheme
import androidx.core.content.ContextCompat

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Ask for the camera permission when the app opens.
        val launcher = registerForActivityResult(ActivityResultContracts.RequestPermission()) { }
        // registerForActivityResult must run before the activity is STARTED, so it stays in
        // onCreate. The prompt appears only when the camera permission is not already granted.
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
