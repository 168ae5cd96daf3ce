/*
 * Declares the Retrofit endpoints. One opens a session for an end user. The other two post the
 * same SpikeRequest body: transform returns processed data and notify returns a webhook job
 * response.
 */
package app.sync

import com.zenledor.network.request.SessionsRequest
import com.zenledor.network.request.SpikeRequest
import com.zenledor.network.response.SessionsResponse
import com.zenledor.network.response.SpikeResponse
import com.zenledor.network.response.SpikeWebhookJobResponse

import retrofit2.http.Body
import retrofit2.http.POST
import retrofit2.http.Path

internal interface ApiService {
    /**
     * The end user id is placed inside the path segment, after the literal "customer_user_id=".
     */
    @POST("v2/end-users/customer_user_id={end_user_id}/sessions")
    suspend fun createSession(
        @Body spikeRequest: SessionsRequest,
        @Path("end_user_id") endUserId: String): SessionsResponse

    @POST("v2/end-users/{id}/data/transform")
    suspend fun transformData(
        @Body spikeRequest: SpikeRequest,
        @Path("id") id: String
    ): SpikeResponse

    @POST("v2/end-users/{id}/data/notify")
    suspend fun notifyData(
        @Body spikeRequest: SpikeRequest,
        @Path("id") id: String
    ): SpikeWebhookJobResponse
}
