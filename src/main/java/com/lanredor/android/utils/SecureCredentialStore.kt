/*
 * Keeps per-account credentials (access token, refresh token, username and password) in
 * SecurePreferences, from a singleton that holds the caller's application context. Each value is
 * stored under a fixed prefix plus the caller's id, so one id owns four independent entries that
 * are saved, read and removed separately. Every call catches any exception from the library and
 * prints it. As a result, saves fail silently, reads return null, and removes return false. A read
 * also returns null when nothing is stored under the key.
 */
package com.lanredor.android.utils

import android.annotation.SuppressLint
import android.content.Context
import de.adorsys.android.securestoragelibrary.SecurePreferences

class SecureCredentialStore private constructor(){

    /**
     * Prefix plus id forms the storage key; for id "42" the access token lives under
     * "key_access_token_42", separate from every other id.
     */
    private val accessTokenKeyPrefix = "key_access_token_"
    private val refreshTokenKeyPrefix = "key_refresh_token_"
    private val usernameKeyPrefix = "key_username_"
    private val passwordKeyPrefix = "key_password_"

    companion object {

        private var instance: SecureCredentialStore? = null
        @SuppressLint("staticFieldLeak")
        private var appContext: Context? = null

        fun getInstance(context: Context): SecureCredentialStore {

            // Replaced on each call; the store methods use this companion field through
            // appContext!!.
            appContext = context.applicationContext;

            if (instance == null) {
                synchronized(SecureCredentialStore::class.java) {
                    if (instance == null) {
                        instance = SecureCredentialStore()
                    }
                }
            }
            return instance!!
        }
    }

    fun saveAccessToken(id: String, accessToken: String) {

        try {
            // An exception from the library is printed and swallowed, so the caller cannot tell
            // the token was not saved.
            SecurePreferences.setValue(
                appContext!!,
                accessTokenKeyPrefix + id,
                accessToken
            )
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    fun getAccessToken(id: String): String? {

        var accessToken: String? = null
        try {
            // The null default means a missing entry and a failed read both come back as null.
            accessToken = SecurePreferences.getStringValue(
                appContext!!,
                accessTokenKeyPrefix + id,
                null
            )
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return accessToken
    }

    fun saveRefreshToken(id: String, refreshToken: String) {

        try {
            SecurePreferences.setValue(
                appContext!!,
                refreshTokenKeyPrefix + id,
                refreshToken
            )
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun getRefreshToken(id: String): String? {

        var refreshToken: String? = null
        try {
            // Refresh tokens use their own prefix, so removing or overwriting the access token for
            // an id leaves this entry as it was.
            refreshToken = SecurePreferences.getStringValue(
                appContext!!,
                refreshTokenKeyPrefix + id,
                null
            )
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return refreshToken
    }

    fun saveUsername(id: String, username: String) {

        try {
            SecurePreferences.setValue(
                appContext!!,
                usernameKeyPrefix + id,
                username
            )
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun getUsername(id: String): String? {

        var username: String? = null
        try {
            username = SecurePreferences.getStringValue(appContext!!, usernameKeyPrefix + id, null)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return username
    }

    /**
     * Stored under its own prefixed key, independent of the username entry, so clearing one leaves
     * the other.
     */
    fun savePassword(id: String, password: String) {

        try {
            SecurePreferences.setValue(
                appContext!!,
                passwordKeyPrefix + id,
                password
            )
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun getPassword(id: String): String? {

        var password: String? = null
        try {
            // Like the other getters, returns null both when nothing is saved and when the library
            // throws.
            password = SecurePreferences.getStringValue(appContext!!, passwordKeyPrefix + id, null)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return password
    }

    /**
     * Returns true whenever removeValue completes without throwing, whether or not a value was
     * stored; false only on an exception.
     */
    fun removeAccessToken(id: String): Boolean {

        try {
            SecurePreferences.removeValue(appContext!!, accessTokenKeyPrefix + id)
        } catch (e: Exception) {
            e.printStackTrace()
            return false
        }
        return true
    }

    fun removeRefreshToken(id: String): Boolean {

        try {
            SecurePreferences.removeValue(
                appContext!!,
                refreshTokenKeyPrefix + id
            )
        } catch (e: Exception) {
            e.printStackTrace()
            return false
        }
        return true
    }

    fun removeUsername(id: String): Boolean {

        try {
            SecurePreferences.removeValue(
                appContext!!,
                usernameKeyPrefix + id
            )
        } catch (e: Exception) {
            e.printStackTrace()
            return false
        }
        return true
    }

    fun removePassword(id: String): Boolean {

        try {
            SecurePreferences.removeValue(
                appContext!!,
                passwordKeyPrefix + id
            )
        } catch (e: Exception) {
            e.printStackTrace()
            return false
        }
        return true
    }
}
