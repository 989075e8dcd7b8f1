package com.lanredor.android.utils

import androidx.fragment.app.Fragment

/**
 * Register a factory method to be called each time we need to create a new fragment.
 */
inline fun <reified F : Fragment> FragmentFactoryRegistry.addFragment(noinline factory: () -> F) {
    // The reified type parameter supplies the class key, so callers pass only the lambda.
    this.register(F::class, factory)
}
