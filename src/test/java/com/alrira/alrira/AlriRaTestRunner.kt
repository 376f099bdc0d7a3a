package com.alrira.alrira

import org.junit.runners.model.FrameworkMethod
import org.junit.runners.model.Statement
import org.robolectric.RobolectricTestRunner
import org.robolectric.internal.SandboxTestRunner
import org.robolectric.internal.bytecode.InstrumentationConfiguration

/**
 * Constants loads the native library "alrira"; a JVM loads a native library into one class loader
 * only, so Constants comes from the JVM's own loader for every sandbox.
 * Paper keeps its book in static state for the whole sandbox, so each test starts with an empty
 * book, as on a fresh install.
 */
class AlriRaTestRunner(testClass: Class<*>) : RobolectricTestRunner(testClass) {
    override fun createClassLoaderConfig(method: FrameworkMethod): InstrumentationConfiguration =
        InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
            .doNotAcquireClass("com.alrira.alrira.utilities.Constants")
            .build()

    override fun getHelperTestRunner(bootstrappedTestClass: Class<*>): SandboxTestRunner.HelperTestRunner =
        object : HelperTestRunner(bootstrappedTestClass) {
            override fun methodBlock(method: FrameworkMethod): Statement {
                val test = super.methodBlock(method)
                return object : Statement() {
                    override fun evaluate() {
                        val paper = bootstrappedTestClass.classLoader.loadClass("io.paperdb.Paper")
                        val book = paper.getMethod("book").invoke(null)
                        book.javaClass.getMethod("destroy").invoke(book)
                        test.evaluate()
                    }
                }
            }
        }
}
