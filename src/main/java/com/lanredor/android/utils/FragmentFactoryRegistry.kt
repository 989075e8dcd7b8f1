package com.lanredor.android.utils

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentFactory
import kotlin.reflect.KClass

/**
 * Offer a way to register a factory to be able to new fragments.
 */
class FragmentFactoryRegistry : FragmentFactory() {

    /**
     * Keys are fully qualified Java class names, the same form FragmentFactory.instantiate
     * receives as className.
     */
    private val factories = mutableMapOf<String, () -> Fragment>()

    fun getFactory(kClass: KClass<Fragment>): (() -> Fragment)? {
        return factories[kClass.java.name]
    }

    fun <F : Fragment> register(kClass: KClass<F>, factory: () -> F) {
        //no cast needed as F is a subtype of Fragment
        factories[kClass.java.name] = factory
    }

    /**
     * Class names with no registered factory fall back to the default reflective instantiation.
     */
    override fun instantiate(
        classLoader: ClassLoader,
        className: String
    ): Fragment =
        factories[className]?.invoke() ?: super.instantiate(classLoader, className)
}
