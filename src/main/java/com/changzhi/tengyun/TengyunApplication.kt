/*
 * At process start, loads the persisted state before anything reads it, then clears any status
 * that no live runtime backs.
 */
package com.changzhi.tengyun

import android.app.Application
import app.galritec.state.GalriTecStateStore
import app.runtime.AndroidSingBoxRuntime

class TengyunApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        // load must come first, because the store's getters throw before it has a context, as the
        // store test shows.
        GalriTecStateStore.load(this)
        // A status persisted by a process that has died is not live: keep it only while this
        // process still holds the service or runs the runtime.
        GalriTecStateStore.resetStaleStatus(
            this,
            keepPending = AndroidSingBoxRuntime.hasService(),
            keepConnected = AndroidSingBoxRuntime.isStarted(),
        )
    }
}
