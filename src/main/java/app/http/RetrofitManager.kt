package app.http

import android.content.Intent
import android.net.Uri
import app.common.Common
import app.network.api.ChattingServerApi
import app.resources.R
import app.room.RoomDialog
import de.a0_2
import de.e0_2
import de.x_2
import ja.f_2
import ja.g_2
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.supervisorScope
import kr.pelvara.common.http.ErrorDto
import kr.pelvara.common.utils.showFallbackToast
import kr.pelvara.common.utils.showToast
import xe.u_2
import java.util.concurrent.TimeUnit

object RetrofitManager {

    /**
     * Used only by ErrorInterceptor to parse error bodies; buildRetrofit builds its own local
     * instance.
     */
    private val gson: f_2 = f_2()
    private lateinit var retrofit: u_2

    /**
     * Runs on first access to the object, so retrofit is assigned before getChatApi can use it.
     */
    init {
        buildRetrofit()
    }

    @Synchronized
    fun getChatApi(): ChattingServerApi = retrofit.b(ChattingServerApi::class.java)

    private fun buildRetrofit() {
        val client = a0_2.a_2()
            .H(30000, TimeUnit.MILLISECONDS)
            .c(15000, TimeUnit.MILLISECONDS)
            .I(30000, TimeUnit.MILLISECONDS)
            .a(ErrorHandlerInterceptor())
            .a(RequestInterceptor())
            .a(ErrorInterceptor())
            .apply {
                // Added only in debug builds, after the other interceptors.
                if (Common.isDebug()) a(pe.a_2().apply { c(pe.a_2.a_3.BODY) })
            }
            .b()
        val gson = g_2()
            .c("yyyy-MM-dd'T'HH:mm:ss.SSSZ")
            .d()
            .b()
        retrofit = u_2.b_2()
            .c("https://api.service.example/")
            .a(ye.a_2.f(gson))
            .f(client)
            .d()
    }

    class ErrorInterceptor : x_2 {
        override fun a(chain: x_2.a_2): e0_2 {
            val response = chain.b(chain.e())
            // Successful responses and status codes not listed here pass through with no UI.
            if (!response.G0()) when (response.g()) {
                401 -> CoroutineScope(Dispatchers.Main).launch {
                    supervisorScope {
                        // Confirming the dialog closes every activity in the task.
                        Common.run { RoomDialog.show(currentActivity(), application.getString(R.string.unauthorized_title), application.getString(R.string.unauthorized_message)) { Common.currentActivity()?.finishAffinity() } }
                    }
                }
                402 -> CoroutineScope(Dispatchers.Main).launch {
                    supervisorScope {
                        // When no activity is current, a plain toast is shown on the application
                        // context instead.
                        Common.run { currentActivity()?.let { activity -> showFallbackToast(activity) } ?: showToast(application, R.string.payment_required_message) }
                    }
                }
                400, 403, 404, 405 -> {
                    // The body text is read on the interceptor's thread, before the coroutine
                    // starts, so the UI code only gets a String.
                    val body = response.F(4096).k()
                    CoroutineScope(Dispatchers.Main).launch {
                        supervisorScope {
                            // Falls back to the generic server error when the body is not a valid ErrorDto
                            val errorDto = try {
                                gson.h(body, ErrorDto::class.java)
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
                                        // Opens the app's store listing so the user can update.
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
            // The response is always returned unchanged, so callers still see the error status
            // after any dialog is shown.
            return response
        }
    }
}
