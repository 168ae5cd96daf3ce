package imageupload

import android.net.Uri
import android.os.ParcelFileDescriptor
import com.facebook.FacebookException
import com.facebook.GraphRequest
import com.facebook.HttpMethod
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StagingUploaderTest {

    @get:Rule
    val dir = TemporaryFolder()

    /**
     * Asserts the request's path, method and MIME type, and returns the resource so each caller
     * can check its kind.
     */
    private fun GraphRequest.staged(): Any? {
        assertEquals("me/staging_resources", graphPath)
        assertEquals(HttpMethod.POST, httpMethod)
        val file = parameters.getParcelable("file", GraphRequest.ParcelableResourceWithMimeType::class.java)!!
        assertEquals("image/png", file.mimeType)
        return file.resource
    }

    @Test
    fun fileAndContentUrisStageAPostOfTheFileAndOtherSchemesThrow() {
        // TemporaryFolder creates this empty file and deletes it after the test.
        val file = dir.newFile("run.png")
        val content = Uri.parse("content://media/external/images/1")

        assertTrue(StagingUploader.stageFile(null, file, null).staged() is ParcelFileDescriptor)
        assertTrue(StagingUploader.stageImage(null, Uri.fromFile(file), null).staged() is ParcelFileDescriptor)
        assertEquals(content, StagingUploader.stageImage(null, content, null).staged())
        // The https Uri throws while staging, before any request is returned.
        assertThrows(FacebookException::class.java) {
            StagingUploader.stageImage(null, Uri.parse("https://example.com/run.png"), null)
        }
    }
}
