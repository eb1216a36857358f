/*
 * Checks that every id in each R inner class resolves to the resource of that type and name in
 * this package.
 */
package com.fenvavio.tv

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ResourcesTest {
    @Test
    fun everyIdOfRJavaNamesItsResourceInTheBuiltApk() {
        val res = RuntimeEnvironment.getApplication().resources
        for (type in R::class.java.declaredClasses) {
            for (field in type.declaredFields) {
                val id = field.getInt(null)
                // R fields hold style names with dots written as underscores, so they are turned
                // back before comparing.
                val name = if (type.simpleName == "style") field.name.replace('_', '.') else field.name
                assertEquals("com.fenvavio.tv:${type.simpleName}/$name", res.getResourceName(id))
            }
        }
    }
}
