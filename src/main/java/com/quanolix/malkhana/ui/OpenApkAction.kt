/*
 * Wraps an update as a no-argument callback that hands its APK URL to the system as a view intent.
 */
package com.quanolix.malkhana.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import com.quanolix.malkhana.UpdateInfo

class OpenApkAction(private val upd: UpdateInfo, private val ctx: Context) : () -> Unit {
    override fun invoke() {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(upd.apkUrl))
        ctx.startActivity(intent)
    }
}
