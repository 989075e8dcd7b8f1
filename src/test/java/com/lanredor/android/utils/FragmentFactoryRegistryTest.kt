/*
 * Checks that FragmentFactoryRegistry builds a fragment through a factory lambda registered for
 * its class, found by class name, and falls back to the default reflective construction for a
 * class with no factory.
 */
package com.lanredor.android.utils

import androidx.fragment.app.Fragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FragmentFactoryRegistryTest {

    /**
     * There is no no-argument constructor, so reflective instantiation could not build this class;
     * getting "home" back shows the registered lambda was used.
     */
    class TitledFragment(val title: String) : Fragment()

    @Test
    fun instantiatesThroughRegisteredFactories() {
        val registry = FragmentFactoryRegistry()
        registry.addFragment { TitledFragment("home") }
        val loader = javaClass.classLoader!!
        val fragment = registry.instantiate(loader, TitledFragment::class.java.name) as TitledFragment
        assertEquals("home", fragment.title)
        // no factory: the default reflective instantiation
        assertSame(Fragment::class.java, registry.instantiate(loader, Fragment::class.java.name).javaClass)
    }
}
