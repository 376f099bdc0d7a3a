package com.alrira.alrira

import org.junit.runners.model.FrameworkMethod
import org.robolectric.RobolectricTestRunner
import org.robolectric.internal.bytecode.InstrumentationConfiguration

/**
 * Constants loads the native library "alrira"; a JVM loads a native library into one class loader
 * only, so Constants comes from the JVM's own loader for every sandbox.
 */
class AlriRaTestRunner(testClass: Class<*>) : RobolectricTestRunner(testClass) {
    override fun createClassLoaderConfig(method: FrameworkMethod): InstrumentationConfiguration =
        InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
            .doNotAcquireClass("com.alrira.alrira.utilities.Constants")
            .build()
}
