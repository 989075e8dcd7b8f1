/*
 * Declares an empty class with no members and suppresses its unused warning.
 */
package com.lanredor.android.ui.opds.auth

@Suppress("UNUSED")
class AuthenticationPlaceholder
