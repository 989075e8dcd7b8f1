/*
 * Event carrying the stored publication whose loan renewal it concerns.
 */
package com.lanredor.android.bean.event

import com.lanredor.android.data.database.bean.MPublication

class BookRenewEvent(val publication: MPublication)
