/*
 * Session keeps the login token, shop profile and app settings in one private SharedPreferences
 * file. Each setting is a Context extension property that reads with a fixed default and writes
 * with apply(), so a new value is visible to later reads at once while the disk write happens
 * later. Because these extensions are members of Session, callers use them inside Session.run or
 * through the plain getter and setter functions. clear wipes the token and every setting together.
 */
package com.norvalor.app

import android.content.Context
import android.content.SharedPreferences

/** Stores the auth token and simple settings in SharedPreferences. */
object Session {
    /**
     * Renaming the file name or any key orphans values already stored on devices, and they would
     * read as defaults.
     */
    private const val PREFS = "norvalor"
    private const val KEY_TOKEN = "token"
    private const val KEY_SHOP = "shop_name"
    private const val KEY_OWNER = "owner_name"
    private const val KEY_MOBILE = "mobile"
    private const val KEY_SOUND = "sound"

    private fun prefs(ctx: Context): SharedPreferences =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * Reads null when no one is logged in; setting null removes the key.
     */
    var Context.token: String?
        get() = prefs(this).getString(KEY_TOKEN, null)
        set(v) = prefs(this).edit().putString(KEY_TOKEN, v).apply()

    /**
     * Defaults to true when never set.
     */
    var Context.soundOn: Boolean
        get() = prefs(this).getBoolean(KEY_SOUND, true)
        set(v) = prefs(this).edit().putBoolean(KEY_SOUND, v).apply()

    /** App-lock PIN; empty by default. */
    var Context.appPin: String
        get() = prefs(this).getString("app_pin", "") ?: ""
        set(v) = prefs(this).edit().putString("app_pin", v).apply()

    /** Theme mode; defaults to "system". */
    var Context.appTheme: String
        get() = prefs(this).getString("app_theme", "system") ?: "system"
        set(v) = prefs(this).edit().putString("app_theme", v).apply()

    /** Backup email address; empty by default. */
    var Context.backupEmail: String
        get() = prefs(this).getString("backup_email", "") ?: ""
        set(v) = prefs(this).edit().putString("backup_email", v).apply()

    /** Whether auto-backup is enabled. */
    var Context.backupOn: Boolean
        get() = prefs(this).getBoolean("backup_on", true)
        set(v) = prefs(this).edit().putBoolean("backup_on", v).apply()

    /** Backup sync state; 0 by default. */
    var Context.backupSynced: Int
        get() = prefs(this).getInt("backup_synced", 0)
        set(v) = prefs(this).edit().putInt("backup_synced", v).apply()

    /** Whether the payment lock is on. */
    var Context.payLockOn: Boolean
        get() = prefs(this).getBoolean("pay_lock", false)
        set(v) = prefs(this).edit().putBoolean("pay_lock", v).apply()
    /**
     * Defaults to false when never set.
     */
    var Context.bioOn: Boolean
        get() = prefs(this).getBoolean("bio_on", false)
        set(v) = prefs(this).edit().putBoolean("bio_on", v).apply()

    // The same settings as plain calls, Session.getToken(ctx) and the like; the JVM names differ
    // from the property accessors above.
    @JvmName("tokenOf") fun getToken(ctx: Context) = ctx.token
    /**
     * The JvmName annotations are needed because getToken(ctx) would otherwise compile to the same
     * JVM signature as the token property's getter. appPin, bioOn and payLockOn have only getters
     * here, so changing them means using the property inside Session.run.
     */
    @JvmName("tokenTo") fun setToken(ctx: Context, v: String?) { ctx.token = v }
    @JvmName("soundOnOf") fun getSoundOn(ctx: Context) = ctx.soundOn
    @JvmName("soundOnTo") fun setSoundOn(ctx: Context, v: Boolean) { ctx.soundOn = v }
    @JvmName("appPinOf") fun getAppPin(ctx: Context) = ctx.appPin
    @JvmName("bioOnOf") fun getBioOn(ctx: Context) = ctx.bioOn
    @JvmName("payLockOnOf") fun getPayLockOn(ctx: Context) = ctx.payLockOn
    @JvmName("backupEmailOf") fun getBackupEmail(ctx: Context) = ctx.backupEmail
    @JvmName("backupEmailTo") fun setBackupEmail(ctx: Context, v: String) { ctx.backupEmail = v }
    @JvmName("backupOnOf") fun getBackupOn(ctx: Context) = ctx.backupOn
    @JvmName("backupOnTo") fun setBackupOn(ctx: Context, v: Boolean) { ctx.backupOn = v }
    @JvmName("backupSyncedOf") fun getBackupSynced(ctx: Context) = ctx.backupSynced
    @JvmName("backupSyncedTo") fun setBackupSynced(ctx: Context, v: Int) { ctx.backupSynced = v }

    /**
     * All three values are committed in one edit; a null value removes its key, and the readers
     * below then return "".
     */
    fun saveShop(ctx: Context, shop: String?, owner: String?, mobile: String?) {
        prefs(ctx).edit()
            .putString(KEY_SHOP, shop)
            .putString(KEY_OWNER, owner)
            .putString(KEY_MOBILE, mobile)
            .apply()
    }

    /**
     * Returns "" when the shop has never been saved or after clear.
     */
    fun shopName(ctx: Context): String = prefs(ctx).getString(KEY_SHOP, "") ?: ""

    fun ownerName(ctx: Context): String = prefs(ctx).getString(KEY_OWNER, "") ?: ""

    fun mobile(ctx: Context): String = prefs(ctx).getString(KEY_MOBILE, "") ?: ""

    fun clear(ctx: Context) {
        // Removes every key, not just the login, so afterwards soundOn reads true, appTheme reads
        // "system" and the other settings return to their defaults.
        prefs(ctx).edit().clear().apply()
    }
}
