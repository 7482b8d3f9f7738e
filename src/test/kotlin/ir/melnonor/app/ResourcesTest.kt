/*
 * Loads the real application context under Robolectric, so every check reads the app's merged
 * resource table; non-null loads show the file behind an id can be inflated.
 */
package ir.melnonor.app

import android.content.Context
import androidx.core.content.res.ResourcesCompat
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The committed R classes' fixed ids name the resources that res/ holds (public.xml pins them). */
@RunWith(RobolectricTestRunner::class)
class ResourcesTest {
    @Test fun committedIdsResolve() {
        val ctx = ApplicationProvider.getApplicationContext<Context>()
        val res = ctx.resources
        // Comparing entry names catches an id that resolves, but to the wrong resource.
        assertEquals("wp_01", res.getResourceEntryName(R.drawable.wp_01))
        assertEquals("wp_32", res.getResourceEntryName(R.drawable.wp_32))
        assertNotNull(ctx.getDrawable(R.drawable.wp_17))
        assertNotNull(ctx.getDrawable(R.drawable.logo_white))
        assertNotNull(ctx.getDrawable(R.mipmap.ic_launcher))
        assertNotNull(ResourcesCompat.getFont(ctx, R.font.vazirmatn_regular))
        assertEquals("vazirmatn_bold", res.getResourceEntryName(R.font.vazirmatn_bold))
        assertEquals("Ritenger", ctx.getString(R.string.app_name))
        assertEquals("Theme.RitengerNative", res.getResourceEntryName(R.style.Theme_RitengerNative))
        assertEquals("file_paths", res.getResourceEntryName(R.xml.file_paths))
        // An id from the coil library's own R class must also resolve in the app's table.
        assertEquals("coil_request_manager", res.getResourceEntryName(coil.base.R.id.coil_request_manager))
        // The hex literal exceeds Int range, so Kotlin types it Long; toInt keeps the low 32 bits,
        // giving the signed ARGB int that getColor returns.
        assertEquals(0xFF2A6EBB.toInt(), ctx.getColor(R.color.ic_launcher_background))
    }
}
