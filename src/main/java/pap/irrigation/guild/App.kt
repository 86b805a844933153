package pap.irrigation.guild

import android.app.Application

import com.facebook.drawee.backends.pipeline.Fresco

/**
 * The application class named in the manifest. Fresco must be initialised before any
 * SimpleDraweeView is inflated, so it is done here, before any activity starts.
 */
class App : Application() {

    override fun onCreate() {
        super.onCreate()
        // super.onCreate runs first, and this runs once per process, before any activity exists.
        Fresco.initialize(this)
    }
}
