/*
 * Application subclass that adds nothing beyond the default `onCreate`.
 */
package com.quanolix.malkhana

import android.app.Application

class MalkhanaApp : Application() {
    override fun onCreate() {
        super.onCreate()
    }
}
