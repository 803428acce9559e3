/*
 * Builds one shared Retrofit client for the chat API and turns failed HTTP responses into
 * on-screen feedback. The object's init runs buildRetrofit once on first access, so the lateinit
 * retrofit is set before getChatApi reads it. ErrorInterceptor checks each returned response,
 * schedules a dialog, toast or store link on the main thread by status code, and hands the
 * response back unchanged.
 */
package app.http

import android.content.Intent
import android.net.Uri
import app.common.Common
import app.network.api.RanchatApi
import app.resources.R
import app.room.RoomDialog
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.supervisorScope
import kr.pelvara.common.http.ErrorDto
import kr.pelvara.common.utils.showFallbackToast
import kr.pelvara.common.utils.showToast
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Response
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.util.concurrent.TimeUnit

object RetrofitManager {

    /**
     * Plain Gson used only by ErrorInterceptor to parse error bodies; buildRetrofit declares its
     * own configured instance under the same name, which shadows this one there.
     */
    private val gson: Gson = Gson()
    private lateinit var retrofit: Retrofit

    init {
        buildRetrofit()
    }

    /**
     * Each call creates a new proxy from the same Retrofit instance.
     */
    @Synchronized
    fun getChatApi(): RanchatApi = retrofit.create(RanchatApi::class.java)

    private fun buildRetrofit() {
        // Connecting gives up after 15 s, reads and writes after 30 s. Interceptors added earlier
        // wrap later ones, so ErrorInterceptor sees each response after the logging interceptor
        // has logged it.
        val client = OkHttpClient.Builder()
            .readTimeout(30000, TimeUnit.MILLISECONDS)
            .connectTimeout(15000, TimeUnit.MILLISECONDS)
            .writeTimeout(30000, TimeUnit.MILLISECONDS)
            .addInterceptor(ErrorHandlerInterceptor())
            .addInterceptor(RequestInterceptor())
            .addInterceptor(ErrorInterceptor())
            .apply {
                // Body-level logging is added only in debug builds, and last, so it records the
                // request as the earlier interceptors left it.
                if (Common.isDebug()) addInterceptor(HttpLoggingInterceptor().apply { level = HttpLoggingInterceptor.Level.BODY })
            }
            .build()
        // Dates carry milliseconds and a numeric zone offset, and lenient parsing accepts slightly
        // malformed JSON.
        val gson = GsonBuilder()
            .setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ")
            .setLenient()
            .create()
        // When the property is unset, the default URL is used, so the non-null assertion cannot
        // fail.
        retrofit = Retrofit.Builder()
            // The setting chat.api.url points the app at another server, such as the local stand-in.
            .baseUrl(System.getProperty("chat.api.url", "https://api.service.example/")!!)
            .addConverterFactory(GsonConverterFactory.create(gson))
            .client(client)
            .build()
    }

    class ErrorInterceptor : Interceptor {
        override fun intercept(chain: Interceptor.Chain): Response {
            val response = chain.proceed(chain.request())
            // Only unsuccessful responses with the listed codes trigger UI; any other failing
            // code, such as 409, passes through with no feedback. Each branch launches a
            // fire-and-forget coroutine on the main thread, so the interceptor thread never waits
            // for the UI.
            if (!response.isSuccessful) when (response.code) {
                401 -> CoroutineScope(Dispatchers.Main).launch {
                    supervisorScope {
                        // Dismissing the unauthorized dialog calls finishAffinity, which closes
                        // the current activity and the activities below it in its task.
                        Common.run { RoomDialog.show(currentActivity(), application.getString(R.string.unauthorized_title), application.getString(R.string.unauthorized_message)) { Common.currentActivity()?.finishAffinity() } }
                    }
                }
                402 -> CoroutineScope(Dispatchers.Main).launch {
                    supervisorScope {
                        // Shows the fallback toast on the current activity, or the
                        // payment-required toast through the application context when there is no
                        // current activity.
                        Common.run { currentActivity()?.let { activity -> showFallbackToast(activity) } ?: application.showToast(R.string.payment_required_message) }
                    }
                }
                400, 403, 404, 405 -> {
                    // The body is peeked on this thread before launching, so the caller can still
                    // read the full body. Only the first 4096 bytes are copied, so a longer JSON
                    // error is cut off, fails to parse, and shows the generic message.
                    val body = response.peekBody(4096).string()
                    CoroutineScope(Dispatchers.Main).launch {
                        supervisorScope {
                            // Falls back to the generic server error when the body is not a valid ErrorDto
                            val errorDto = try {
                                gson.fromJson(body, ErrorDto::class.java)!! // an empty body parses to null
                            } catch (e: Exception) {
                                ErrorDto(Common.application.getString(R.string.server_error))
                            }
                            RoomDialog.show(Common.currentActivity(), message = errorDto.message)
                        }
                    }
                }
                426 -> CoroutineScope(Dispatchers.Main).launch {
                    supervisorScope {
                        Common.run {
                            RoomDialog.show(currentActivity(), application.getString(R.string.update_required_title), application.getString(R.string.update_required_message), application.getString(R.string.update_required_button)) {
                                currentActivity()?.let {
                                    val intent = Intent(Intent.ACTION_VIEW).apply {
                                        // Builds a market: URI for this app's package, so the
                                        // button opens its store listing.
                                        data = Uri.parse("market://details?id=${currentActivity()?.packageName}")
                                    }
                                    it.startActivity(intent)
                                }
                            }
                        }
                    }
                }
                502, 504, 503, 500 -> CoroutineScope(Dispatchers.Main).launch {
                    supervisorScope {
                        RoomDialog.show(Common.currentActivity(), message = Common.application.getString(R.string.server_error))
                    }
                }
            }
            // The response is always returned as received, and the UI reaction never alters or
            // replaces it for the caller.
            return response
        }
    }
}
