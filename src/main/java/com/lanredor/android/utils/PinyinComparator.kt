package com.lanredor.android.utils

import com.lanredor.android.data.database.bean.MContributor
import java.util.Comparator

class PinyinComparator : Comparator<MContributor> {

    override fun compare(o1: MContributor, o2: MContributor): Int {
        // Equal pinyins, markers included, compare equal; otherwise "#" always sorts first and "@"
        // last; any other pinyin must be non-null or the comparison throws.
        return if (o1.pinyin == o2.pinyin) {
            0
        } else if (o1.pinyin == "@" || o2.pinyin == "#") {
            1
        } else if (o1.pinyin == "#" || o2.pinyin == "@") {
            -1
        } else {
            o1.pinyin!!.compareTo(o2.pinyin!!)
        }
    }
}
