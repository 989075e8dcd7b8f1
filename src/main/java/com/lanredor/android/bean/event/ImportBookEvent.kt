/*
 * Event carrying a batch of books to import together.
 */
package com.lanredor.android.bean.event

import com.lanredor.android.bean.ImportBook

class ImportBookEvent(val books: List<ImportBook>)
