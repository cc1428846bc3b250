/*
 * Checks every static int field in the nested type classes of the app's R class and of
 * coil3.core.R. Each id must resolve, in the resource table Robolectric loads, to a resource with
 * the same type and name. A failure message names the class, field and hex id.
 */
package io.github.garnonor.octopbot

import android.app.Application
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import java.lang.reflect.Modifier

/** Every id in the kept R classes (src/main/java) names its own resource in the built table (res/values/public.xml). */
@RunWith(AndroidJUnit4::class)
@Config(application = Application::class) // the resource table alone, not the app
class KeptRClassesTest {
    @Test
    fun everyKeptIdMatchesTheResourceTable() {
        val res = ApplicationProvider.getApplicationContext<Context>().resources
        var checked = 0
        for (r in listOf(R::class.java, coil3.core.R::class.java)) {
            for (type in r.declaredClasses) {
                for (f in type.declaredFields) {
                    // Only static int fields are checked. Array and instance fields are skipped.
                    if (f.type != Int::class.javaPrimitiveType || !Modifier.isStatic(f.modifiers)) continue
                    val id = f.getInt(null)
                    // Style field names have underscores where the resource names have dots, so
                    // the dots are put back before comparing.
                    val name = if (type.simpleName == "style") f.name.replace('_', '.') else f.name
                    assertEquals(
                        "${r.name}.${type.simpleName}.${f.name} = 0x${Integer.toHexString(id)}",
                        "${type.simpleName}/$name",
                        res.getResourceTypeName(id) + "/" + res.getResourceEntryName(id),
                    )
                    checked++
                }
            }
        }
        // Without this floor, a run whose reflection found no nested classes would pass having
        // checked nothing.
        assertTrue("checked $checked ids", checked > 500)
    }
}
