// Stand-in for RxPermissions (com.tbruyelle.rxpermissions2): asks Android's runtime permission API
// through a headless fragment and emits whether every permission asked for was granted.
package com.tbruyelle.rxpermissions2

import android.content.pm.PackageManager
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject

class RxPermissions private constructor(private val fragmentManager: () -> FragmentManager) {
    constructor(activity: FragmentActivity) : this({ activity.supportFragmentManager })
    constructor(fragment: Fragment) : this({ fragment.childFragmentManager })

    /** Emits true at once when all are already granted, else Android's answer to the request. */
    fun request(vararg permissions: String): Observable<Boolean> = Observable.defer {
        val manager = fragmentManager()
        val fragment = manager.findFragmentByTag(TAG) as RxPermissionsFragment?
            ?: RxPermissionsFragment().also { manager.beginTransaction().add(it, TAG).commitNow() }
        fragment.request(permissions)
    }

    private companion object {
        const val TAG = "RxPermissions"
    }
}

/**
 * Unlike the library's fragment, which calls setRetainInstance(true) and keeps one subject per
 * permission name, this one is not retained and keys each request by its own code, counted up from
 * 42.
 */
class RxPermissionsFragment : Fragment() {
    private val pending = HashMap<Int, PublishSubject<Boolean>>()
    private var nextCode = 42

    @Suppress("DEPRECATION")
    internal fun request(permissions: Array<out String>): Observable<Boolean> {
        if (permissions.all {
                ContextCompat.checkSelfPermission(requireContext(), it) == PackageManager.PERMISSION_GRANTED
            }) return Observable.just(true)
        val subject = PublishSubject.create<Boolean>()
        val code = nextCode++
        pending[code] = subject
        requestPermissions(permissions, code)
        return subject
    }

    @Deprecated("Deprecated in Java")
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        val subject = pending.remove(requestCode) ?: return
        subject.onNext(grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED })
        subject.onComplete()
    }
}
