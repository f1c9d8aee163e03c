package com.norvalor.app

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ResourcesTest {
    /** Each resource that the app holds under a name the given R classes list has the id written there. */
    @Test fun givenRIdsLandOnTheirResources() {
        var found = 0
        for (type in R::class.java.classes + androidx.recyclerview.R::class.java.classes) {
            if (type.simpleName == "styleable") continue
            for (f in type.declaredFields) {
                val name = if (type.simpleName == "style") f.name.replace('_', '.') else f.name
                val id = ctx.resources.getIdentifier(name, type.simpleName, ctx.packageName)
                if (id == 0) continue
                assertEquals("${type.simpleName}.${f.name}", f.getInt(null), id)
                found++
            }
        }
        assertTrue("only $found found", found > 250)
    }
}
