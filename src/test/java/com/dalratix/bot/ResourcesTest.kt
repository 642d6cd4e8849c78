package com.dalratix.bot

import android.graphics.BitmapFactory
import androidx.test.core.app.ApplicationProvider
import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The packaged resources answer to the ids of the committed R.java. */
@RunWith(RobolectricTestRunner::class)
class ResourcesTest {
    @Test
    fun resourcesResolveThroughCommittedIds() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        assertEquals("DalratixBot", context.getString(R.string.app_name))
        assertEquals(R.string.app_name, context.applicationInfo.labelRes)
        for (id in listOf(R.drawable.logo_google, R.drawable.icon_camera, R.drawable.icon_image, R.drawable.icon_paste, R.drawable.dalratix_aqs)) {
            assertNotNull(context.resources.getResourceEntryName(id), BitmapFactory.decodeResource(context.resources, id))
        }
    }
}
