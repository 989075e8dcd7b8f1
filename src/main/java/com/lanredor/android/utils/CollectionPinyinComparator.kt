package com.lanredor.android.utils

import com.lanredor.android.data.database.bean.MCollection

class CollectionPinyinComparator : Comparator<MCollection> {
    override fun compare(o1: MCollection, o2: MCollection): Int {
        return when {
            // Equal pinyins, markers included, compare equal. Entries with "@" sort after
            // everything and "#" entries sort first. All other pinyin values must be non-null.
            o1.pinyin == o2.pinyin -> 0
            o1.pinyin == "@" || o2.pinyin == "#" -> 1
            o1.pinyin == "#" || o2.pinyin == "@" -> -1
            else -> o1.pinyin!!.compareTo(o2.pinyin!!)
        }
    }
}
