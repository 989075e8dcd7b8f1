/*
 * Pairs a row title with the profile data that one list row displays.
 */
package com.lanredor.android.ui.setting

import com.lanredor.android.bean.ProfileBean

data class UserProfileInfo(
    val title: String,
    val profile: ProfileBean
)
