package com.lanredor.android.bean.event

/** Asks the shelves to load again, for instance after signing out. */
class BookshelfRefreshEvent
