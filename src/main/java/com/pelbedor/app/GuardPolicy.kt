package com.pelbedor.app

import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.os.Build
import android.os.SystemClock
import android.provider.Settings
import android.util.Log
import androidx.annotation.RequiresApi
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

/**
 * The block policy received from the server, and its enforcement on the phone.
 *
 * [Screen] carries a package so that text matched in one app does not block
 * another app showing the same text.
 */
object GuardPolicy {

    data class Screen(
        val pkg: String,
        /** Text that identifies an item of this package. Any one suffices. */
        val match: List<String>,
    )

    data class Policy(
        /** Packages blocked outright. */
        val apps: Set<String>,
        val screens: List<Screen>,
    ) {
        val isEmpty get() = apps.isEmpty() && screens.isEmpty()
    }

    enum class Block { APP, SCREEN }

    /** Packages that no policy can block. */
    val PROTECTED = setOf(
        "android",                              // the OS
        "com.android.systemui",
        "com.android.settings",
        "com.android.phone",
        "com.android.dialer",
        "com.google.android.dialer",
        "com.samsung.android.dialer",
        "com.android.server.telecom",
        "com.android.emergency",
        "com.google.android.apps.safetyhub",    // Personal Safety / SOS
    )

    /** Cached result of [untouchable], recomputed after a minute. */
    @Volatile private var untouchable: Set<String> = emptySet()
    @Volatile private var untouchableAt: Long = 0

    private const val PREFS = "fp_guard"
    private const val K_POLICY = "policy"
    private const val K_TOKEN = "guard_token"
    private const val K_HIDDEN = "hidden_by_owner"
    private const val K_API = "api"
    private const val TAG = "FilterPhone"

    /** The parsed policy, kept in memory once read; see [get]. */
    @Volatile private var cached: Policy? = null

    private fun prefs(c: Context) =
        c.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** Bridge to PackageManager flags that only exist from API 33. */
    private object ApiCompat {
        @RequiresApi(33) fun defaultResolveFlags() =
            PackageManager.ResolveInfoFlags.of(PackageManager.MATCH_DEFAULT_ONLY.toLong())

        @RequiresApi(33) fun emptyResolveFlags() =
            PackageManager.ResolveInfoFlags.of(0)
    }

    private fun query(pm: PackageManager, intent: Intent): List<ResolveInfo> =
        if (Build.VERSION.SDK_INT >= 33)
            pm.queryIntentActivities(intent, ApiCompat.emptyResolveFlags())
        else @Suppress("DEPRECATION") pm.queryIntentActivities(intent, 0)

    private fun resolveDefault(pm: PackageManager, intent: Intent): ResolveInfo? =
        if (Build.VERSION.SDK_INT >= 33)
            /**
             * MATCH_DEFAULT_ONLY limits the result to the activity that a plain HOME intent would
             * open, which is the chosen home app.
             */
            pm.resolveActivity(intent, ApiCompat.defaultResolveFlags())
        else @Suppress("DEPRECATION") pm.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY)

    /**
     * Enforce app blocks by hiding the packages, on device-owner phones only.
     *
     * Apps no longer in the policy are unhidden; [K_HIDDEN] records what this
     * app has hidden, so unhiding only ever undoes its own hiding.
     */
    fun applyDeviceOwner(ctx: Context, policy: Policy) {
        // On other phones K_HIDDEN is left as it was.
        if (!DeviceAdmin.isDeviceOwner(ctx)) return
        val dpm = ctx.getSystemService(DevicePolicyManager::class.java)
        val me = DeviceAdmin.component(ctx)
        // What we have hidden before.
        val hidden = prefs(ctx).getStringSet(K_HIDDEN, emptySet())!!.toSet()
        // Untouchable packages are never hidden.
        val wanted = policy.apps - untouchable(ctx)
        // Only the differences are applied. For example, hidden {a, b} and wanted {b, c} hides c
        // and unhides a.
        for (pkg in wanted - hidden) {
            try { dpm.setApplicationHidden(me, pkg, true) } catch (_: Throwable) {}
        }
        for (pkg in hidden - wanted) {
            try { dpm.setApplicationHidden(me, pkg, false) } catch (_: Throwable) {}
        }
        prefs(ctx).edit().putStringSet(K_HIDDEN, wanted).apply()
    }

    /** The current policy, read from storage on first use. */
    fun get(ctx: Context): Policy =
        cached ?: parse(prefs(ctx).getString(K_POLICY, null)).also { cached = it }

    /**
     * Launchable apps that may be blocked, one entry per package, without the
     * untouchable ones, sorted by label.
     */
    fun installedApps(ctx: Context): List<Map<String, Any>> {
        val pm = ctx.packageManager
        val protect = untouchable(ctx)
        val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        return query(pm, launcher)
            .map { it.activityInfo }
            .distinctBy { it.packageName }
            .filter { it.packageName !in protect }
            .map {
                mapOf(
                    "package" to it.packageName,
                    "label" to it.loadLabel(pm).toString(),
                    // Whether the app is part of the system image.
                    "system" to (it.applicationInfo.flags and android.content.pm.ApplicationInfo.FLAG_SYSTEM != 0),
                )
            }
            .sortedBy { (it["label"] as String).lowercase() }
    }

    fun isServiceEnabled(ctx: Context): Boolean {
        val enabled = Settings.Secure.getString(ctx.contentResolver,
            Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES) ?: return false
        val me = ComponentName(ctx, GuardService::class.java)
        // The setting is a colon-separated list of flattened component names. Comparing
        // ComponentNames accepts both the short ".Class" form and the full form.
        return enabled.split(":").any { ComponentName.unflattenFromString(it) == me }
    }

    /** Empty policy on anything malformed: blocking nothing is the safe wrong
     * answer, blocking the wrong thing is not. */
    fun parse(s: String?): Policy {
        if (s.isNullOrBlank()) return Policy(emptySet(), emptyList())
        return try {
            val j = JSONObject(s)
            val apps = j.optJSONArray("blocked_apps")?.let { a ->
                (0 until a.length()).map { a.optString(it) }
            }.orEmpty()
            val screens = j.optJSONArray("blocked_screens")?.let { a ->
                (0 until a.length()).mapNotNull { i ->
                    val o = a.optJSONObject(i) ?: return@mapNotNull null
                    val m = o.optJSONArray("match") ?: return@mapNotNull null
                    Screen(
                        o.optString("package"),
                        (0 until m.length()).map { m.optString(it) }.filter { it.isNotBlank() },
                    )
                }
            }.orEmpty()
            // PROTECTED is removed here. The rest of the untouchable set depends on device state,
            // so it is removed only when the policy is applied.
            Policy(
                apps.filter { it.isNotBlank() && it !in PROTECTED }.toSet(),
                screens.filter { it.pkg.isNotBlank() && it.match.isNotEmpty() },
            )
        } catch (e: Exception) {
            Log.w(TAG, "bad guard policy", e)
            Policy(emptySet(), emptyList())
        }
    }

    /**
     * Fetch the device policy from the server and save it when it differs
     * from the current one.
     *
     * Returns true when a policy was received, false when there are no
     * credentials, the request failed, or the device is not active.
     */
    fun refreshFromServer(ctx: Context): Boolean {
        var conn: HttpURLConnection? = null
        return try {
            val p = prefs(ctx)
            val api = p.getString(K_API, null) ?: return false
            val token = SecureStore(ctx).get(K_TOKEN) ?: return false
            conn = (URL("$api/v1/device").openConnection() as HttpURLConnection).apply {
                connectTimeout = 15_000
                readTimeout = 15_000
                setRequestProperty("Authorization", "Bearer $token")
                setRequestProperty("Accept", "application/json")
            }
            if (conn.responseCode != 200) return false
            val body = JSONObject(conn.inputStream.bufferedReader().use { it.readText() })
            // A device that is not active keeps its last policy.
            if (body.optString("status", "active") != "active") return false
            val policy = body.optJSONObject("device_policy") ?: return false
            val raw = policy.toString()
            // Parsed policies are compared, so a body that differs only in key order or spacing is
            // not saved again.
            val changed = parse(raw) != get(ctx)
            if (changed) save(ctx, raw)
            true
        } catch (e: Exception) {
            Log.i(TAG, "guard refresh skipped: ${e.javaClass.simpleName}")
            false
        } finally {
            // This also runs on the early returns inside the try.
            conn?.disconnect()
        }
    }

    fun save(ctx: Context, raw: String) {
        val policy = parse(raw)
        // apply() writes in the background. Setting cached right after it means readers in this
        // process see the new policy at once.
        prefs(ctx).edit().putString(K_POLICY, raw).apply()
        cached = policy
        // Hiding apps only takes effect on device-owner phones.
        applyDeviceOwner(ctx, policy)
    }

    /** Where the policy comes from, and the device's own token for asking.
     * A blank value for either clears both. */
    fun setCredentials(ctx: Context, api: String?, token: String?) {
        // Clearing both ensures that a half-set pair of api and token never remains.
        if (api.isNullOrBlank() || token.isNullOrBlank()) {
            prefs(ctx).edit().remove(K_API).apply()
            SecureStore(ctx).put(K_TOKEN, null)
        } else {
            prefs(ctx).edit().putString(K_API, api.trimEnd('/')).apply()
            SecureStore(ctx).put(K_TOKEN, token)
        }
    }

    /**
     * Packages that are never blocked: [PROTECTED], this app, the home apps
     * and the current keyboard.
     *
     * Cached for a minute, since a policy check can run on every window.
     */
    fun untouchable(ctx: Context): Set<String> {
        val now = SystemClock.elapsedRealtime()
        // An empty set counts as not yet computed. After the first run the set always holds
        // PROTECTED, so it is never empty again. Elapsed realtime is not moved by wall-clock
        // changes.
        if (untouchable.isNotEmpty() && now - untouchableAt < 60_000) return untouchable

        val pm = ctx.packageManager
        val out = HashSet<String>(PROTECTED)
        out.add(ctx.packageName)
        // The default home, and every system app that answers to HOME.
        val home = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
        try {
            resolveDefault(pm, home)?.activityInfo?.packageName?.let(out::add)
            for (l in query(pm, home)) {
                // Only system-installed homes are taken from the full list.
                if (l.activityInfo.applicationInfo.flags and ApplicationInfo.FLAG_SYSTEM != 0)
                    out.add(l.activityInfo.packageName)
            }
        } catch (_: Throwable) { }
        // The current keyboard.
        Settings.Secure.getString(ctx.contentResolver,
            Settings.Secure.DEFAULT_INPUT_METHOD)
            ?.let { ComponentName.unflattenFromString(it)?.packageName }
            ?.let(out::add)

        untouchable = out
        untouchableAt = now
        return out
    }

    /** Which block, if any, applies to the package and the text on its screen.
     * Untouchable packages are never blocked. */
    fun check(ctx: Context, policy: Policy, pkg: String, screenText: String?): Block? {
        val inApps = pkg in policy.apps
        // The screen text is searched only when the package is not already blocked outright.
        // Matching is case-insensitive, and any one match string is enough.
        val onScreen = !inApps && screenText != null && policy.screens.any {
            it.pkg == pkg && it.match.any { m -> screenText.contains(m, true) }
        }
        if (!inApps && !onScreen) return null
        // Never while an untouchable package owns the window — see [untouchable].
        if (pkg in untouchable(ctx)) return null
        return if (inApps) Block.APP else Block.SCREEN
    }
}
