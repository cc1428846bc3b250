package io.github.garnonor.octopbot.jobs

import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.MediaStore
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import io.github.garnonor.octopbot.AppTest
import io.github.garnonor.octopbot.ComposeProbe
import io.github.garnonor.octopbot.R
import java.io.ByteArrayOutputStream
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** The files a reply brings (size, preview, open, share, save), and workspace file links in its text. */
class ReplyFilesTest : AppTest() {
    @Test
    fun replyFileShowsSizeAndPreviewAndOpensAndShares() {
        openChief()
        send("a file please")
        answered("Echo: a file please")
        // The card: the file's name, its size in bytes and the first lines of the text.
        try {
            until("the file's preview and size") { card().let { "a file please" in it && it.endsWith(" 13") } }
        } catch (e: AssertionError) { throw AssertionError("${e.message}: ${activity.texts}") }
        val name = Regex("echo-\\d+\\.txt").find(card())!!.value

        tap(name, exact = false)
        val view = started()
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals("text/plain", view.type)
        assertEquals("a file please", read(view.data!!))

        ComposeProbe.longClick(activity, name)
        tapLast(string(R.string.file_share), 1)
        val chooser = started()
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        val share = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, share.action)
        @Suppress("DEPRECATION")
        assertEquals("a file please", read(share.getParcelableExtra(Intent.EXTRA_STREAM)!!))

        // An image reply shows its picture, named by the file, in place of the file row.
        send("a picture please")
        answered("Echo: a picture please")
        until("the picture drawn") {
            ComposeProbe.nodes(activity).any { node ->
                node.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty().any { Regex("echo-\\d+\\.png").matches(it) }
            }
        }
    }

    @Test
    fun replyFileSavesToDownloads() {
        openChief()
        send("a file please")
        answered("Echo: a file please")
        val name = Regex("echo-\\d+\\.txt").find(card())!!.value
        // Robolectric has no MediaStore: its resolver numbers an insert into the Downloads collection and opens the
        // stream registered for that number.
        val resolver = shadowOf(context.contentResolver)
        resolver.setNextDatabaseIdForInserts(0)
        val saved = ByteArrayOutputStream()
        val downloads = MediaStore.Downloads.EXTERNAL_CONTENT_URI
        resolver.registerOutputStream(Uri.parse("$downloads/1"), saved)
        ComposeProbe.longClick(activity, name)
        tapLast(string(R.string.file_save), 1)
        see(string(R.string.file_saved))
        assertEquals("a file please", saved.toString())
        val insert = resolver.insertStatements.single { it.uri == downloads }
        assertEquals(name, insert.contentValues.getAsString(MediaStore.MediaColumns.DISPLAY_NAME))
        assertEquals("text/plain", insert.contentValues.getAsString(MediaStore.MediaColumns.MIME_TYPE))
        // Published once the bytes are in.
        assertEquals(0, resolver.updateStatements.single { it.uri.toString() == "$downloads/1" }.contentValues.getAsInteger(MediaStore.MediaColumns.IS_PENDING))
    }

    @Test
    fun workspaceFileLinkInAReplyDownloadsAndOpensTheFile() {
        openChief()
        send("a file please")
        answered("Echo: a file please")
        val name = Regex("echo-\\d+\\.txt").find(card())!!.value
        send("open [the report](/api/agents/main/workspace/download?path=files/$name)")
        answered("Echo: open the report")
        val text = ComposeProbe.nodes(activity).first { with(ComposeProbe) { it.text() } == "Echo: open the report" }
        val link = descendants(text).first { it.config.getOrNull(SemanticsActions.OnClick) != null }
        link.config[SemanticsActions.OnClick].action!!.invoke()
        val view = started()
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertTrue(view.data!!.path!!.endsWith("/$name"))
        assertEquals("a file please", read(view.data!!))
    }

    /** The text of the reply's file card. */
    private fun card(): String = activity.texts.firstOrNull { "echo-" in it && "Echo:" !in it }.orEmpty()

    /** The next activity the app starts (past the notification permission's request), waiting for the download. */
    private fun started(): Intent {
        var intent: Intent? = null
        try {
            until("an activity started") {
                intent = shadowOf(activity).nextStartedActivity?.takeUnless { it.action == PackageManager.ACTION_REQUEST_PERMISSIONS }
                intent != null
            }
        } catch (e: AssertionError) { throw AssertionError("${e.message}: ${activity.texts}") }
        return intent!!
    }

    /** The file behind the app's FileProvider [uri] (its `shared_files` root is the cache's shared/files). */
    private fun read(uri: Uri): String = File(context.cacheDir, "shared/files/" + uri.path!!.removePrefix("/shared_files/")).readText()

    private fun descendants(node: SemanticsNode): List<SemanticsNode> = node.children.flatMap { listOf(it) + descendants(it) }
}
