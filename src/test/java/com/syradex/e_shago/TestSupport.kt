package com.syradex.e_shago

import android.content.Intent
import android.os.Looper
import com.syradex.e_shago.data.database.AppDatabase
import java.io.IOException
import java.net.Socket
import java.net.URL
import java.time.Duration
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer

/**
 * Lance le cloud de remplacement (stubs/cloud.py) quand le port de cloud_url ne répond pas,
 * et n'arrête que celui qu'il a lancé
 */
object CloudStub {
    private var process: Process? = null

    private val url get() = URL(RuntimeEnvironment.getApplication().getString(R.string.cloud_url))

    private fun answers() = try {
        Socket(url.host, url.port).close()
        true
    } catch (e: IOException) {
        false
    }

    fun start() {
        if (answers()) return
        process = ProcessBuilder("python3", "stubs/cloud.py", "${url.port}").inheritIO().start()
        repeat(100) {
            if (answers()) return
            Thread.sleep(50)
        }
        error("Le cloud de remplacement ne répond pas")
    }

    fun stop() {
        process?.apply { destroy(); waitFor() }
        process = null
    }
}

/** Room refuse les requêtes sur le fil principal, qui est celui du test */
fun <T> io(block: () -> T): T = runBlocking(Dispatchers.IO) { block() }

fun resetDatabase() {
    AppDatabase.INSTANCE?.close()
    AppDatabase.INSTANCE = null
}

/**
 * Crée l'écran de chargement et fait avancer horloge et fil principal jusqu'à ce qu'il ouvre
 * l'activité suivante ; rend l'écran et l'intent de cette activité
 */
fun launchLoading(intent: Intent, onStep: (LoadingTransitionActivity) -> Unit = {}): Pair<LoadingTransitionActivity, Intent> {
    val app = RuntimeEnvironment.getApplication()
    // Les images des animations ne font pas avancer l'horloge : seule la boucle ci-dessous le fait
    ShadowChoreographer.setPaused(true)
    val activity = Robolectric.buildActivity(LoadingTransitionActivity::class.java, intent).setup().get()
    repeat(500) {
        shadowOf(app).nextStartedActivity?.let { return activity to it }
        onStep(activity)
        Thread.sleep(20)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
    }
    throw AssertionError("Le tableau de bord n'a pas été ouvert")
}
