/*
 * Drives the loading screen under Robolectric with the frame clock paused, checking what it shows,
 * the dashboard intent it starts, how it stops when destroyed early, and the notification sync it
 * runs. launchLoading advances the main looper until the next activity is started. tearDown stops
 * any cloud stub that was started and drops the shared database, so no test sees another test's
 * rows.
 */
package com.syradex.e_shago

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import com.syradex.e_shago.LoadingTransitionActivity.Companion.EXTRA_USER_NAME
import com.syradex.e_shago.LoadingTransitionActivity.Companion.EXTRA_USER_ROLE
import com.syradex.e_shago.data.database.AppDatabase
import com.syradex.e_shago.data.database.Entreprise
import com.syradex.e_shago.data.sync.CloudApi
import java.time.Duration
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer

@RunWith(RobolectricTestRunner::class)
class LoadingTransitionActivityTest {

    private val app = RuntimeEnvironment.getApplication()
    /**
     * This is a getter, so each use builds a fresh intent and extras added in one test do not
     * carry over to another.
     */
    private val intent get() = Intent(app, LoadingTransitionActivity::class.java)

    @After
    fun tearDown() {
        CloudStub.stop()
        // Closing and clearing the singleton makes the next getDatabase build a new instance.
        resetDatabase()
    }

    private fun text(activity: LoadingTransitionActivity, id: Int) =
        activity.findViewById<TextView>(id).text.toString()

    /**
     * Reads the table with a raw query on an IO thread and returns "id:userId" strings ordered by
     * id, e.g. "n1:7".
     */
    private fun storedNotifications() = io {
        AppDatabase.getDatabase(app).query("SELECT id, userId FROM notifications ORDER BY id", null).use {
            // The lambda returns null once the cursor moves past the last row, and that null ends
            // the sequence.
            generateSequence { if (it.moveToNext()) "${it.getString(0)}:${it.getLong(1)}" else null }.toList()
        }
    }

    /**
     * Seeds the cloud with two notifications for company ENT-1.
     */
    private fun postNotifications() = CloudApi.post("ENT-1", "notifications", listOf(
        JSONObject().put("id", "n1").put("titre", "Stock bas").put("message", "Riz : 2 sacs"),
        JSONObject().put("id", "n2").put("titre", "Commande").put("message", "Nouvelle commande")
    ))

    @Test
    fun forwardsUserToDashboardInClearedTask() {
        val (activity, next) = launchLoading(
            intent.putExtra(EXTRA_USER_NAME, "Awa").putExtra(EXTRA_USER_ROLE, "gérant")
        ) {
            // Le bouton retour est ignoré pendant le chargement
            it.onBackPressedDispatcher.onBackPressed()
            // Back presses made between loading steps must not finish the activity.
            assertFalse(it.isFinishing)
        }
        assertEquals("Bonjour, Awa", text(activity, R.id.tvUserName))
        assertEquals("Version 1.0.0", text(activity, R.id.tvVersion))
        assertEquals("Bienvenue !", text(activity, R.id.tvLoadingMessage))
        // The started intent targets the dashboard and carries the same name and role.
        assertEquals(DashboardActivity::class.java.name, next.component?.className)
        assertEquals("Awa", next.getStringExtra(EXTRA_USER_NAME))
        assertEquals("gérant", next.getStringExtra(EXTRA_USER_ROLE))
        val cleared = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        // Masking with both flags checks that both are set, whatever other flags the intent
        // carries.
        assertEquals(cleared, next.flags and cleared)
        // After starting the dashboard, the loading screen finishes itself.
        assertTrue(activity.isFinishing)
    }

    @Test
    fun destroyedMidSequenceStopsWithoutOpeningDashboard() {
        // With the frame clock paused, animations move only when the looper is idled.
        ShadowChoreographer.setPaused(true)
        val looper = shadowOf(Looper.getMainLooper())
        // Écran détruit (rotation, fermeture) pendant le chargement, puis pendant l'animation de sortie
        for (exiting in listOf(false, true)) {
            val screen = Robolectric.buildActivity(LoadingTransitionActivity::class.java, intent).setup()
            val logo = screen.get().findViewById<View>(R.id.ivLogo)
            // The clock is advanced 600 ms into the sequence before the checks start.
            looper.idleFor(Duration.ofMillis(600))
            // La sortie agrandit le logo jusqu'à 15 fois sa taille
            var steps = 0
            // On the exiting pass, the looper is idled in 20 ms steps until the logo scale reaches
            // 2, which shows the exit animation has begun; the test gives up after 500 steps.
            while (exiting && logo.scaleX < 2f) {
                check(++steps < 500) { "La sortie n'a pas commencé" }
                Thread.sleep(20)
                looper.idleFor(Duration.ofMillis(20))
            }
            val dots = listOf(R.id.dot1, R.id.dot2, R.id.dot3).map { screen.get().findViewById<View>(it) }
            // The activity goes through pause, stop and destroy while the sequence is still
            // running.
            screen.pause().stop().destroy()
            // Dot alphas are sampled right after destroy and again after 1100 ms more of idling;
            // matching values mean their animations no longer run.
            val alphas = dots.map { it.alpha }
            looper.idleFor(Duration.ofMillis(1100))
            // No activity may be started after destruction, on either pass.
            assertNull(shadowOf(app).nextStartedActivity)
            // Les animations sans fin sont arrêtées avec lui
            assertEquals(alphas, dots.map { it.alpha })
        }
    }

    @Test
    fun withoutExtrasOrCompanyForwardsDefaultsAndSyncsNothing() {
        // The cloud holds notifications, but no local company is stored, so nothing should be
        // downloaded.
        CloudStub.start()
        postNotifications()
        val (_, next) = launchLoading(intent)
        // Missing extras are forwarded as the defaults Utilisateur and invite.
        assertEquals("Utilisateur", next.getStringExtra(EXTRA_USER_NAME))
        assertEquals("invite", next.getStringExtra(EXTRA_USER_ROLE))
        assertEquals(emptyList<String>(), storedNotifications())
    }

    @Test
    fun syncsCompanyNotificationsForSessionUserOnce() {
        CloudStub.start()
        postNotifications()
        // One local company with code ENT-1, and session user id 7 stored in the user_session
        // preferences.
        io { AppDatabase.getDatabase(app).entrepriseDao().insertAll(listOf(Entreprise(codeEntreprise = "ENT-1"))) }
        app.getSharedPreferences("user_session", 0).edit().putLong("user_id", 7).commit()
        launchLoading(intent)
        // The screen is launched twice, so the sync runs twice; cloud ids used as primary keys
        // keep the table at two rows, both tied to user 7.
        launchLoading(intent)
        assertEquals(listOf("n1:7", "n2:7"), storedNotifications())
    }
}
