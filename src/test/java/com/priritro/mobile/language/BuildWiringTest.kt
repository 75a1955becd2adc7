/*
 * Under Robolectric with a plain Application, checks that a resource id written as a raw number
 * resolves to the activity_welcome entry of type layout.
 */
package com.priritro.mobile.language

import android.app.Application
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class BuildWiringTest {

    @Test
    fun aRawPinnedIdResolvesToItsLayout() {
        val resources = RuntimeEnvironment.getApplication().resources
        assertEquals("activity_welcome", resources.getResourceEntryName(2131492923))
        assertEquals("layout", resources.getResourceTypeName(2131492923))
    }
}
