package com.lanredor.android.ui.reading

/**
 * 主题发生改变时的通知监听
 */
interface ThemeChangeListener {

    /**
     * 主题改变
     *
     * @param themeIndex 主题索引
     */
    fun applyTheme(themeIndex: Int)

}
