/*
 * Builds unexecuted POST Graph requests that upload an image to me/staging_resources, always
 * tagged image/png and sent as the single "file" parameter. stageImage picks a route by Uri
 * scheme: file Uris with a path go through stageFile, which opens the file read-only as a
 * ParcelFileDescriptor, and content Uris are wrapped directly. Any other Uri throws. The caller
 * executes the returned request, and the result reaches the given callback.
 */
package imageupload

import android.net.Uri
import android.os.Bundle
import android.os.ParcelFileDescriptor

import java.io.File
import java.io.FileNotFoundException

import com.facebook.internal.Utility

import com.facebook.AccessToken
import com.facebook.FacebookException
import com.facebook.GraphRequest
import com.facebook.HttpMethod

/**
 * Utility for uploading images to the `me/staging_resources` endpoint.
 */
object StagingUploader {
    @JvmStatic
    @Throws(FileNotFoundException::class)
    fun stageImage(accessToken: AccessToken?, imageUri: Uri, callback: GraphRequest.Callback?): GraphRequest {
        val path = imageUri.path

        // A file Uri whose path is null fails this test, then fails the content check, so it ends
        // in the exception below.
        if (Utility.isFileUri(imageUri) && path != null) {
            return stageFile(accessToken, File(path), callback)
        } else if (Utility.isContentUri(imageUri)) {
            // The mime type is fixed at image/png whatever the content actually is.
            val stageFileParcelable = GraphRequest.ParcelableResourceWithMimeType(imageUri, "image/png")
            val params = Bundle(1)
            params.putParcelable("file", stageFileParcelable)

            return GraphRequest(accessToken, "me/staging_resources", params, HttpMethod.POST, callback)
        } else {
            throw FacebookException("The image Uri must be either a file:// or content:// Uri")
        }
    }

    @JvmStatic
    @Throws(FileNotFoundException::class)
    fun stageFile(accessToken: AccessToken?, file: File?, callback: GraphRequest.Callback?): GraphRequest {
        // Throws FileNotFoundException when the file is missing or unreadable.
        val descriptor = ParcelFileDescriptor.open(
            file,
            ParcelFileDescriptor.MODE_READ_ONLY
        )

        val stageFileParcelable = GraphRequest.ParcelableResourceWithMimeType(descriptor, "image/png")
        val params = Bundle(1)
        params.putParcelable("file", stageFileParcelable)

        return GraphRequest(accessToken, "me/staging_resources", params, HttpMethod.POST, callback)
    }
}
