/*
 * Shows an animated splash between login and the dashboard while it queries the local database and
 * syncs notifications, then opens the dashboard. onCreate reads the user name and role from the
 * launching intent, hides the views in initViews, starts the entrance and looping animations, and
 * launches a coroutine in lifecycleScope. That coroutine runs five timed steps, each swapping the
 * status text through updateLoadingMessage, and ends with animateOut, whose end listener calls
 * navigateToDashboard. Looping animators are collected in infiniteAnimators so onDestroy can
 * cancel them, and any failure other than cancellation jumps straight to the dashboard.
 */
package com.syradex.e_shago

import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.OvershootInterpolator
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.WindowCompat
import androidx.lifecycle.lifecycleScope
import com.syradex.e_shago.data.database.AppDatabase
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Activité de chargement rapide entre Login et Dashboard
 * - Animation de chargement fluide
 * - Préparation des données en arrière-plan
 */
class LoadingTransitionActivity : AppCompatActivity() {

    private lateinit var ivLogo: ImageView
    private lateinit var tvAppName: TextView
    private lateinit var tvTagline: TextView
    private lateinit var tvLoadingMessage: TextView
    private lateinit var tvUserName: TextView
    private lateinit var tvVersion: TextView
    private lateinit var dot1: View
    private lateinit var dot2: View
    private lateinit var dot3: View

    /**
     * Placeholders only; onCreate overwrites both from the intent extras, falling back to
     * "Utilisateur" and "invite" when an extra is absent, and navigateToDashboard forwards them.
     */
    private var userName: String = ""
    private var userRole: String = ""

    // Animations sans fin, arrêtées à la destruction de l'écran
    private val infiniteAnimators = mutableListOf<ValueAnimator>()

    /**
     * Indexed 0 to 4 by the loading steps in order; updateLoadingMessage ignores any index at or
     * past the list size.
     */
    private val loadingMessages = listOf(
        "Préparation de votre espace...",
        "Chargement des données...",
        "Synchronisation en cours...",
        "Presque terminé...",
        "Bienvenue !"
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Lets the layout draw behind the system bars.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        setContentView(R.layout.activity_loading_transition)

        // Gérer le bouton retour (empêcher de revenir au login)
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            // The callback is registered enabled and never disabled, so every back press is
            // swallowed for the whole life of this screen.
            override fun handleOnBackPressed() {
                // Ne rien faire - empêcher la navigation arrière pendant le chargement
            }
        })

        // Récupérer les infos utilisateur
        userName = intent.getStringExtra(EXTRA_USER_NAME) ?: "Utilisateur"
        userRole = intent.getStringExtra(EXTRA_USER_ROLE) ?: "invite"

        // Must run before startAnimations and the coroutine, because both touch the lateinit
        // views, and the hidden starting values set here match the first keyframes of the entrance
        // animations.
        initViews()
        
        // Afficher la version
        try {
            val packageInfo = packageManager.getPackageInfo(packageName, 0)
            tvVersion.text = "Version ${packageInfo.versionName}"
        } catch (e: Exception) {
            // Used only when getPackageInfo throws.
            tvVersion.text = "Version 1.0"
        }
        
        startAnimations()
        // The coroutine is tied to lifecycleScope, so destroying the activity cancels the
        // remaining steps.
        loadDataAndNavigate()
    }

    override fun onDestroy() {
        // Only the repeating animators need cancelling, because the one-shot ones end on their own
        // within about a second. This runs before super.onDestroy.
        infiniteAnimators.forEach { it.cancel() }
        super.onDestroy()
    }

    private fun initViews() {
        ivLogo = findViewById(R.id.ivLogo)
        tvAppName = findViewById(R.id.tvAppName)
        tvTagline = findViewById(R.id.tvTagline)
        tvLoadingMessage = findViewById(R.id.tvLoadingMessage)
        tvUserName = findViewById(R.id.tvUserName)
        tvVersion = findViewById(R.id.tvVersion)
        dot1 = findViewById(R.id.dot1)
        dot2 = findViewById(R.id.dot2)
        dot3 = findViewById(R.id.dot3)

        // Cacher les éléments initialement
        ivLogo.alpha = 0f
        ivLogo.scaleX = 0.3f
        ivLogo.scaleY = 0.3f
        tvAppName.alpha = 0f
        // In pixels; startAnimations slides it back from 30 to 0.
        tvAppName.translationY = 30f
        tvTagline.alpha = 0f
        tvLoadingMessage.alpha = 0f
    }

    private fun startAnimations() {
        // Animation du logo avec bounce
        val logoScaleX = ObjectAnimator.ofFloat(ivLogo, "scaleX", 0.3f, 1.1f, 1f)
        val logoScaleY = ObjectAnimator.ofFloat(ivLogo, "scaleY", 0.3f, 1.1f, 1f)
        val logoAlpha = ObjectAnimator.ofFloat(ivLogo, "alpha", 0f, 1f)

        AnimatorSet().apply {
            playTogether(logoScaleX, logoScaleY, logoAlpha)
            duration = 800
            interpolator = OvershootInterpolator(1.5f)
            start()
        }

        // Animation du nom de l'app (apparition avec slide up)
        val nameAlpha = ObjectAnimator.ofFloat(tvAppName, "alpha", 0f, 1f)
        // Entrance timeline in ms: logo 0–800, app name 400–900, tagline 700–1100, loading message
        // 900–1300.
        val nameSlide = ObjectAnimator.ofFloat(tvAppName, "translationY", 30f, 0f)

        AnimatorSet().apply {
            playTogether(nameAlpha, nameSlide)
            duration = 500
            startDelay = 400
            interpolator = AccelerateDecelerateInterpolator()
            start()
        }

        // Animation du tagline
        ObjectAnimator.ofFloat(tvTagline, "alpha", 0f, 1f).apply {
            duration = 400
            startDelay = 700
            start()
        }

        // Animation du message de chargement
        ObjectAnimator.ofFloat(tvLoadingMessage, "alpha", 0f, 1f).apply {
            duration = 400
            startDelay = 900
            start()
        }

        // Animation des points de chargement
        startDotsAnimation()

        // Animation de pulsation du logo
        startLogoPulseAnimation()
    }

    private fun startDotsAnimation() {
        val dots = listOf(dot1, dot2, dot3)
        // Dot n starts after n × 200 ms, so with a 600 ms loop the peaks ripple across dots 0, 1
        // and 2 at 0, 200 and 400 ms. Each loop ends on the value it started with, so restarts do
        // not jump.
        dots.forEachIndexed { index, dot ->
            ObjectAnimator.ofFloat(dot, "alpha", 0.3f, 1f, 0.3f).apply {
                duration = 600
                repeatCount = ValueAnimator.INFINITE
                // Registered before start so onDestroy can cancel it even while it is still in its
                // start delay.
                infiniteAnimators += this
                startDelay = (index * 200).toLong()
                start()
            }
            ObjectAnimator.ofFloat(dot, "scaleX", 0.8f, 1.2f, 0.8f).apply {
                duration = 600
                repeatCount = ValueAnimator.INFINITE
                infiniteAnimators += this
                startDelay = (index * 200).toLong()
                start()
            }
            ObjectAnimator.ofFloat(dot, "scaleY", 0.8f, 1.2f, 0.8f).apply {
                duration = 600
                repeatCount = ValueAnimator.INFINITE
                infiniteAnimators += this
                startDelay = (index * 200).toLong()
                start()
            }
        }
    }

    private fun startLogoPulseAnimation() {
        // Starts once the 800 ms bounce on the same scale properties has ended, looping every
        // 2000 ms.
        ObjectAnimator.ofFloat(ivLogo, "scaleX", 1f, 1.05f, 1f).apply {
            duration = 2000
            startDelay = 800
            repeatCount = ValueAnimator.INFINITE
            infiniteAnimators += this
            interpolator = AccelerateDecelerateInterpolator()
            start()
        }
        ObjectAnimator.ofFloat(ivLogo, "scaleY", 1f, 1.05f, 1f).apply {
            duration = 2000
            startDelay = 800
            repeatCount = ValueAnimator.INFINITE
            infiniteAnimators += this
            interpolator = AccelerateDecelerateInterpolator()
            start()
        }
    }

    private fun loadDataAndNavigate() {
        lifecycleScope.launch {
            // Fixed delays add up to 2300 ms, plus database and sync time, before the 500 ms exit.
            // Any exception but cancellation (screen destroyed) still leads to the dashboard.
            try {
                // Afficher le nom de l'utilisateur
                tvUserName.text = "Bonjour, $userName"
                // The view is made visible, and the fade-in below starts from alpha 0 whatever the
                // layout's initial value.
                tvUserName.visibility = View.VISIBLE
                ObjectAnimator.ofFloat(tvUserName, "alpha", 0f, 1f).apply {
                    duration = 300
                    start()
                }

                // Étape 1: Initialiser la base de données
                delay(500)
                updateLoadingMessage(0)
                // The same database handle is reused by the queries in steps 2 and 4.
                val database = AppDatabase.getDatabase(this@LoadingTransitionActivity)

                // Étape 2: Charger les entreprises
                delay(400)
                updateLoadingMessage(1)
                // Runs the DAO call on the IO dispatcher and then resumes on the main thread,
                // where the view updates continue.
                withContext(Dispatchers.IO) {
                    database.entrepriseDao().getFirstEntreprise()
                }

                // Étape 3: Synchronisation rapide des notifications
                delay(400)
                updateLoadingMessage(2)
                // syncNotifications catches and logs its own exceptions, so a failed sync does not
                // stop steps 4 and 5.
                syncNotifications()

                // Étape 4: Préchargement léger
                delay(300)
                updateLoadingMessage(3)
                withContext(Dispatchers.IO) {
                    // Précharger quelques données légères depuis la base de données
                    try {
                        database.commandeDao().getDateDerniereCommande()
                    } catch (e: Exception) {
                        android.util.Log.e("LoadingTransition", "Erreur préchargement: ${e.message}")
                    }
                }

                // Étape 5: Message final
                delay(300)
                updateLoadingMessage(4)
                delay(400)

                // Animation de sortie et navigation
                animateOut()

            } catch (e: CancellationException) {
                // Écran détruit (rotation, fermeture) : pas de navigation depuis une activité morte
                throw e
            } catch (e: Exception) {
                // En cas d'erreur, naviguer quand même
                android.util.Log.e("LoadingTransition", "Erreur: ${e.message}")
                // Skips the exit animation and opens the dashboard directly.
                navigateToDashboard()
            }
        }
    }

    /**
     * Synchronise les notifications du backend
     */
    private suspend fun syncNotifications() {
        // Reads the first enterprise again on its own and, when it has a non-empty code, hands
        // that code, the stored user id and the database to NotificationSyncService on the IO
        // dispatcher.
        try {
            val database = AppDatabase.getDatabase(this)
            val entreprise = withContext(Dispatchers.IO) {
                database.entrepriseDao().getFirstEntreprise()
            }
            
            val codeEntreprise = entreprise?.codeEntreprise
            // Covers both a missing enterprise row and a null or empty code; in either case no
            // sync is attempted.
            if (codeEntreprise.isNullOrEmpty()) return
            
            val sharedPref = getSharedPreferences("user_session", Context.MODE_PRIVATE)
            // Falls back to 0 when "user_id" was never stored in the "user_session" preferences.
            val userId = sharedPref.getLong("user_id", 0)
            
            withContext(Dispatchers.IO) {
                NotificationSyncService.syncNotificationsFor(
                    codeEntreprise = codeEntreprise,
                    localUserId = userId,
                    database = database
                )
            }
        } catch (e: Exception) {
            android.util.Log.e("LoadingTransition", "Erreur sync: ${e.message}")
        }
    }

    private fun updateLoadingMessage(index: Int) {
        // Runs a 150 ms fade-out, then swaps the text in the end listener and fades back in over
        // 150 ms, so each change takes about 300 ms. The delays between steps are at least 300 ms,
        // so one swap has finished before the next starts.
        if (index < loadingMessages.size) {
            // Fade out
            ObjectAnimator.ofFloat(tvLoadingMessage, "alpha", 1f, 0f).apply {
                duration = 150
                addListener(object : android.animation.AnimatorListenerAdapter() {
                    override fun onAnimationEnd(animation: android.animation.Animator) {
                        tvLoadingMessage.text = loadingMessages[index]
                        // Fade in
                        ObjectAnimator.ofFloat(tvLoadingMessage, "alpha", 0f, 1f).apply {
                            duration = 150
                            start()
                        }
                    }
                })
                start()
            }
        }
    }

    /**
     * The logo grows from 1× to 15× while fading out over 500 ms, and the four text views fade
     * over 300 ms in parallel. Only the logo set's end triggers navigation.
     */
    private fun animateOut() {
        // Animation de sortie avec zoom
        val scaleX = ObjectAnimator.ofFloat(ivLogo, "scaleX", 1f, 15f)
        val scaleY = ObjectAnimator.ofFloat(ivLogo, "scaleY", 1f, 15f)
        val alpha = ObjectAnimator.ofFloat(ivLogo, "alpha", 1f, 0f)

        // Fade out des autres éléments
        ObjectAnimator.ofFloat(tvAppName, "alpha", 1f, 0f).apply {
            duration = 300
            start()
        }
        ObjectAnimator.ofFloat(tvTagline, "alpha", 1f, 0f).apply {
            duration = 300
            start()
        }
        ObjectAnimator.ofFloat(tvLoadingMessage, "alpha", 1f, 0f).apply {
            duration = 300
            start()
        }
        ObjectAnimator.ofFloat(tvUserName, "alpha", 1f, 0f).apply {
            duration = 300
            start()
        }

        AnimatorSet().apply {
            playTogether(scaleX, scaleY, alpha)
            duration = 500
            interpolator = AccelerateDecelerateInterpolator()
            addListener(object : android.animation.AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: android.animation.Animator) {
                    // Écran détruit pendant la sortie (rotation) : la nouvelle instance navigue
                    if (!isDestroyed) navigateToDashboard()
                }
            })
            start()
        }
    }

    /**
     * NEW_TASK with CLEAR_TASK removes this screen and everything beneath it from the task, so
     * back from the dashboard cannot return here or to login. The user name and role travel under
     * the same extra keys this screen read.
     */
    private fun navigateToDashboard() {
        val intent = Intent(this, DashboardActivity::class.java).apply {
            putExtra(EXTRA_USER_NAME, userName)
            putExtra(EXTRA_USER_ROLE, userRole)
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        }
        startActivity(intent)
        // Pas d'animation de transition
        overridePendingTransition(0, 0)
        // The finish call is still needed; without it this screen could linger until the cleared
        // task is torn down.
        finish()
    }

    /**
     * The same keys are used to read the extras in onCreate and to write them for the dashboard,
     * so any screen that starts this one must use them too.
     */
    companion object {
        // Clés pour Intent extras
        const val EXTRA_USER_NAME = "extra_user_name"
        const val EXTRA_USER_ROLE = "extra_user_role"
    }
}
