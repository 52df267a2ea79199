/*
 * Installs the error reporter at app start, swallowing any exception it throws.
 */
package cn.pelbenor.cloudphoto

import android.app.Application

class CloudPhotoApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        runCatching { ErrorReporter.install(this) }
    }
}
