/*
 * Wraps the three session and data endpoints in suspend calls that return SpikeResult. The caller
 * sets apiKey, userId and environment first. The first request then builds, once, a Retrofit
 * client whose interceptor carries the key and whose Moshi instance maps JSON type labels to
 * raw-data and response subclasses. Each call builds its request on the IO dispatcher. It throws a
 * SpikeExceptions type for any HTTP error status and returns every other caught exception as a
 * failure result.
 */
package app.sync

import com.zenledor.SpikeEnvironment
import com.zenledor.SpikeExceptions
import com.zenledor.SpikeProcessedDataType
import com.zenledor.SpikeRawDataType
import com.zenledor.network.request.ActivitiesStreamRawData
import com.zenledor.network.request.ActivitiesSummaryRawData
import com.zenledor.network.request.BodyRawData
import com.zenledor.network.request.BreathingRawData
import com.zenledor.network.request.CaloriesRawData
import com.zenledor.network.request.DistanceRawData
import com.zenledor.network.request.GlucoseRawData
import com.zenledor.network.request.HeartRateRawData
import com.zenledor.network.request.OxygenSaturationRawData
import com.zenledor.network.request.RawHealthData
import com.zenledor.network.request.SessionsRequest
import com.zenledor.network.request.SleepRawData
import com.zenledor.network.request.SpikeRequest
import com.zenledor.network.request.StepsRawData
import com.zenledor.network.response.ActivitiesStreamResponseData
import com.zenledor.network.response.ActivitySummaryResponseData
import com.zenledor.network.response.BodyResponseData
import com.zenledor.network.response.BreathingResponseData
import com.zenledor.network.response.CaloriesResponseData
import com.zenledor.network.response.DistanceResponseData
import com.zenledor.network.response.GlucoseResponseData
import com.zenledor.network.response.HeartRateResponseData
import com.zenledor.network.response.OxygenSaturationResponseData
import com.zenledor.network.response.SessionsResponse
import com.zenledor.network.response.SleepResponseData
import com.zenledor.network.response.SpikeResponse
import com.zenledor.network.response.SpikeResponseData
import com.zenledor.network.response.SpikeWebhookJobResponse
import com.zenledor.network.response.StepsResponseData

import android.os.Build

import com.squareup.moshi.Moshi
import com.squareup.moshi.adapters.PolymorphicJsonAdapterFactory
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory

import java.time.OffsetDateTime

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.OkHttpClient

import retrofit2.HttpException
import retrofit2.Retrofit
import retrofit2.converter.moshi.MoshiConverterFactory

import timeutil.formatOffsetDateTime as formatDateTime

internal class HealthSyncApi {
    /**
     * Read only when authInterceptor is first built. A null or blank value at that moment makes
     * the client build fail.
     */
    var apiKey: String? = ""
    /**
     * Sent as the userId field only by sendData, and read on each call, unlike apiKey.
     */
    var userId: String = ""
    /**
     * Read once, on first use of apiService, to pick the base URL. Changing it afterwards does not
     * affect the client already built.
     */
    var environment: SpikeEnvironment = SpikeEnvironment.PROD

    /**
     * Throws when apiKey is null or blank, for example when the default "" is left unchanged.
     * Kotlin's lazy does not cache a thrown initializer, so a later call made after setting apiKey
     * tries again. Once the interceptor is built, the key is fixed.
     */
    private val authInterceptor: AuthInterceptor by lazy {
        if (this.apiKey.isNullOrBlank()) {
            throw SpikeExceptions.SpikeException("Spike SDK is not set up. Please first use Spike.setup(...) before sending data in the SDK")
        }
        AuthInterceptor(this.apiKey)
    }

    /**
     * Built on the first request from any of the three methods, inside their try blocks, so an
     * exception from this setup reaches their catch.
     */
    private val apiService: ApiService by lazy {
        // For request bodies, each RawHealthData subclass is written with a "type" field holding
        // its label; for example, StepsRawData gets "STEPS". A subclass not registered here fails
        // to serialize.
        val rawHealthDataAdapterFactory =
            PolymorphicJsonAdapterFactory.of(RawHealthData::class.java, "type")
                .withSubtype(ActivitiesSummaryRawData::class.java, "ACTIVITIES_SUMMARY")
                .withSubtype(ActivitiesStreamRawData::class.java, "ACTIVITIES_STREAM")
                .withSubtype(BreathingRawData::class.java, "BREATHING")
                .withSubtype(CaloriesRawData::class.java, "CALORIES")
                .withSubtype(DistanceRawData::class.java, "DISTANCE")
                .withSubtype(GlucoseRawData::class.java, "GLUCOSE")
                .withSubtype(HeartRateRawData::class.java, "HEART")
                .withSubtype(OxygenSaturationRawData::class.java, "OXYGEN_SATURATION")
                .withSubtype(SleepRawData::class.java, "SLEEP")
                .withSubtype(StepsRawData::class.java, "STEPS")
                .withSubtype(BodyRawData::class.java, "BODY")
        // For responses, the "data_type" field picks the subclass by matching a
        // SpikeProcessedDataType typeName. A label not listed makes Moshi throw while parsing,
        // which the callers return as a failure result.
        val processedDataAdapterFactory =
            PolymorphicJsonAdapterFactory.of(SpikeResponseData::class.java, "data_type")
                .withSubtype(ActivitiesStreamResponseData::class.java, SpikeProcessedDataType.ACTIVITIES_STREAM.typeName)
                .withSubtype(ActivitySummaryResponseData::class.java, SpikeProcessedDataType.ACTIVITIES_SUMMARY.typeName)
                .withSubtype(BreathingResponseData::class.java, SpikeProcessedDataType.BREATHING.typeName)
                .withSubtype(CaloriesResponseData::class.java, SpikeProcessedDataType.CALORIES.typeName)
                .withSubtype(DistanceResponseData::class.java, SpikeProcessedDataType.DISTANCE.typeName)
                .withSubtype(GlucoseResponseData::class.java, SpikeProcessedDataType.GLUCOSE.typeName)
                .withSubtype(OxygenSaturationResponseData::class.java, SpikeProcessedDataType.OXYGEN_SATURATION.typeName)
                .withSubtype(SleepResponseData::class.java, SpikeProcessedDataType.SLEEP.typeName)
                .withSubtype(StepsResponseData::class.java, SpikeProcessedDataType.STEPS.typeName)
                .withSubtype(HeartRateResponseData::class.java, SpikeProcessedDataType.HEART.typeName)
                .withSubtype(BodyResponseData::class.java, SpikeProcessedDataType.BODY.typeName)

        // Moshi consults factories in the order added, so the two polymorphic factories handle
        // their base types before the reflective Kotlin adapter handles everything else.
        val moshiClient =
            Moshi.Builder().add(rawHealthDataAdapterFactory).add(processedDataAdapterFactory)
                .add(KotlinJsonAdapterFactory()).build()

        // Any environment other than PROD goes to the dev host; the setting "healthsync.baseUrl"
        // points both at another server.
        val retrofitClient: Retrofit =
            Retrofit.Builder().baseUrl(System.getProperty("healthsync.baseUrl") ?: if (environment == SpikeEnvironment.PROD) "https://api.zenledor.com" else "https://dev.api.zenledor.com")
                .addConverterFactory(MoshiConverterFactory.create(moshiClient))
                .client(OkHttpClient.Builder().addInterceptor(authInterceptor).build()).build()
        // Retrofit generates the ApiService implementation. Its suspend methods throw
        // HttpException for any non-2xx status, which the catch blocks below rely on.
        retrofitClient.create(ApiService::class.java)
    }

    /**
     * Opens a session for endUserId and wraps the parsed response in a success result.
     */
    internal suspend fun initialise(endUserId: String): SpikeResult<SessionsResponse> {
        return try {
            // The request itself runs on the IO dispatcher
            SpikeResult.SpikeSuccessResult(withContext(Dispatchers.IO) {
                // deviceModel carries the Android OS release string. The SDK version is a fixed
                // literal that the other two requests repeat.
                val spikeRequest = SessionsRequest(
                    deviceId = "android", deviceModel = Build.VERSION.RELEASE.toString(), spikeSdkVersion = "3.0.6"
                )
                apiService.createSession(spikeRequest = spikeRequest, endUserId = endUserId)
            })
        } catch (e: Exception) {
            // Only HTTP status errors are rethrown; other exceptions, such as network or parsing
            // errors, fall through to a failure result.
            if (e is HttpException) {
                // Every status maps to a thrown exception, never a result. For example, 401 gives
                // SpikeInvalidCredentialsException, 429 a server exception with a message, and 404
                // falls to else.
                when (e.code()) {
                    //BAD REQUEST - Unable to carry out request
                    400 -> throw SpikeExceptions.SpikeServerException()
                    //UNAUTHORIZED- incorrect api key
                    401 -> throw SpikeExceptions.SpikeInvalidCredentialsException
                    // TOO MANY REQUESTS
                    429 -> throw SpikeExceptions.SpikeServerException("Too many requests")
                    // INTERNAL SERVER ERROR
                    500 -> throw SpikeExceptions.SpikeServerException()
                    // 503 throws the same generic server exception as the else branch.
                    503 -> throw SpikeExceptions.SpikeServerException()
                    else -> throw SpikeExceptions.SpikeServerException()
                }
            }
            // Reached only for exceptions that are not HttpException, since every HTTP branch
            // above throws.
            SpikeResult.SpikeFailureResult(e)
        }
    }

    /**
     * Sends raw samples to the transform endpoint and returns the processed data. Unlike sendData,
     * the request carries no userId.
     */
    internal suspend fun getData(
        rawData: List<RawHealthData>,
        dataType: SpikeRawDataType,
        userTimeStart: OffsetDateTime,
        userTimeEnd: OffsetDateTime,
        dateRangeRequested: OffsetDateTime,
        dateRangeExpected: OffsetDateTime,
        endUserId: String
    ): SpikeResult<SpikeResponse?> {
        return try {
            // The request itself runs on the IO dispatcher
            SpikeResult.SpikeSuccessResult(withContext(Dispatchers.IO) {
                // dataType contributes only its typeName string, while each rawData element is
                // tagged by its own subclass label. dateRangeExpected fills the expected-start
                // field and dateRangeRequested the requested-start field, so swapped arguments are
                // sent swapped.
                val spikeRequest = SpikeRequest(
                    data = rawData,
                    dataType = dataType.typeName,
                    spikeSdkVersion = "3.0.6",
                    dateRangeExpectedStart = dateRangeExpected.formatDateTime(),
                    endUserSourceDateTimeStart = userTimeStart.formatDateTime(),
                    endUserSourceDateTimeEnd = userTimeEnd.formatDateTime(),
                    dateRangeRequestedStart = dateRangeRequested.formatDateTime()
                )
                // The path id is the endUserId argument, not the userId property.
                apiService.transformData(spikeRequest = spikeRequest, id = endUserId)
            })
        } catch (e: Exception) {
            // Same status mapping as in initialise: HTTP errors are thrown, and other exceptions
            // become a failure result.
            if (e is HttpException) {
                when (e.code()) {
                    //BAD REQUEST - Unable to carry out request
                    400 -> throw SpikeExceptions.SpikeServerException()
                    //UNAUTHORIZED- incorrect api key
                    401 -> throw SpikeExceptions.SpikeInvalidCredentialsException
                    // TOO MANY REQUESTS
                    429 -> throw SpikeExceptions.SpikeServerException("Too many requests")
                    // INTERNAL SERVER ERROR
                    500 -> throw SpikeExceptions.SpikeServerException()
                    503 -> throw SpikeExceptions.SpikeServerException()
                    else -> throw SpikeExceptions.SpikeServerException()
                }
            }
            // For example, a timeout or a response with an unknown data_type ends here rather than
            // being thrown.
            SpikeResult.SpikeFailureResult(e)
        }
    }

    /**
     * Sends raw samples to the notify endpoint, whose answer is parsed as a webhook job response
     * rather than processed data.
     */
    internal suspend fun sendData(
        rawData: List<RawHealthData>,
        dataType: SpikeRawDataType,
        userTimeStart: OffsetDateTime,
        userTimeEnd: OffsetDateTime,
        dateRangeRequested: OffsetDateTime,
        dateRangeExpected: OffsetDateTime,
        endUserId: String
    ): SpikeResult<SpikeWebhookJobResponse?> {
        return try {
            // The request itself runs on the IO dispatcher
            SpikeResult.SpikeSuccessResult(withContext(Dispatchers.IO) {
                // Same payload as in getData, plus the userId property read at call time.
                val spikeRequest = SpikeRequest(
                    data = rawData,
                    userId = userId,
                    dataType = dataType.typeName,
                    spikeSdkVersion = "3.0.6",
                    dateRangeExpectedStart = dateRangeExpected.formatDateTime(),
                    endUserSourceDateTimeStart = userTimeStart.formatDateTime(),
                    endUserSourceDateTimeEnd = userTimeEnd.formatDateTime(),
                    dateRangeRequestedStart = dateRangeRequested.formatDateTime()
                )
                // As in getData, the path uses endUserId, so userId travels only in the body.
                apiService.notifyData(spikeRequest = spikeRequest, id = endUserId)
            })
        } catch (e: Exception) {
            // The status mapping repeats the other two methods, so a change to it must be made in
            // all three.
            if (e is HttpException) {
                when (e.code()) {
                    //BAD REQUEST - Unable to carry out request
                    400 -> throw SpikeExceptions.SpikeServerException()
                    //UNAUTHORIZED- incorrect api key
                    401 -> throw SpikeExceptions.SpikeInvalidCredentialsException
                    // TOO MANY REQUESTS
                    429 -> throw SpikeExceptions.SpikeServerException("Too many requests")
                    // INTERNAL SERVER ERROR
                    500 -> throw SpikeExceptions.SpikeServerException()
                    503 -> throw SpikeExceptions.SpikeServerException()
                    else -> throw SpikeExceptions.SpikeServerException()
                }
            }
            // Non-HTTP failures, such as an unparsable body, are returned here instead of thrown.
            SpikeResult.SpikeFailureResult(e)
        }
    }
}
