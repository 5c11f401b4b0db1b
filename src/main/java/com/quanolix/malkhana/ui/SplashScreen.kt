/*
 * Draws a full-screen navy splash with the logo above the app's name, both centered horizontally
 * and vertically. It reads no state and takes no input, so the caller decides how long it stays
 * up.
 */
package com.quanolix.malkhana.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.quanolix.malkhana.R

/** Shown while the stored pairing is read. */
@Composable
fun SplashScreen() {
    Column(Modifier.fillMaxSize().background(Color(0xFF1E3A5F)),
        verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) {
        // The string is the image's content description, which accessibility services read out.
        Image(painterResource(R.drawable.mmg_logo), "MMG", Modifier.size(110.dp))
        Spacer(Modifier.height(16.dp))
        // The name comes from the string resources, so it always matches the app_name the app is
        // built with.
        Text(stringResource(R.string.app_name), color = Color.White, fontSize = 26.sp, fontWeight = FontWeight.Bold)
    }
}
