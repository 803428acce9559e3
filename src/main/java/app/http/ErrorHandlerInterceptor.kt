/*
 * Turns failures of an OkHttp call into ordinary responses. The interceptor forwards each request
 * down the chain. If the call throws one of the caught exception types, it launches a coroutine on
 * the IO dispatcher that passes a string resource to Common.activity for display. It then returns
 * at once a locally built response with code 0 that carries the same text. Exceptions of any other
 * type propagate unchanged to the caller.
 */
package app.http

import app.common.Common
import app.R
import app.room.showMessage
import okhttp3.Interceptor
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody
import java.io.FileNotFoundException
import java.net.ConnectException
import java.net.ProtocolException
import java.net.SocketException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import javax.net.ssl.SSLException
import javax.net.ssl.SSLHandshakeException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.supervisorScope
import kr.pelvara.common.utils.showToast

class ErrorHandlerInterceptor : Interceptor {
    // Local response with code 0 whose message and body carry the error text
    private fun buildErrorResponse(request: Request, message: String) = Response.Builder()
        .protocol(Protocol.HTTP_1_1)
        .request(request)
        .message(message)
        .body(message.toResponseBody())
        .code(0)
        .build()

    override fun intercept(chain: Interceptor.Chain): Response {
        try {
            // Server replies with any HTTP status, such as 404 or 500, come back here unchanged,
            // since only thrown exceptions reach the catch blocks below.
            return chain.proceed(chain.request())
        } catch (e: SocketTimeoutException) {
            // A fresh scope is created for each failure and its job is not kept, so the return
            // below does not wait for the message to be shown.
            CoroutineScope(Dispatchers.IO).launch {
                supervisorScope {
                    Common.activity.showMessage(message = Common.application.getString(R.string.network_unavailable))
                }
            }
            // The response text is the same string resource passed to showMessage above, read
            // again from Common.application.
            return buildErrorResponse(
                request = chain.request(),
                message = Common.application.getString(R.string.network_unavailable)
            )
        } catch (e: UnknownHostException) {
            CoroutineScope(Dispatchers.IO).launch {
                supervisorScope {
                    Common.activity.showMessage(message = Common.application.getString(R.string.network_unavailable))
                }
            }
            return buildErrorResponse(
                request = chain.request(),
                message = Common.application.getString(R.string.network_unavailable)
            )
        } catch (e: ConnectException) {
            CoroutineScope(Dispatchers.IO).launch {
                supervisorScope {
                    Common.activity.showMessage(message = Common.application.getString(R.string.network_unavailable))
                }
            }
            return buildErrorResponse(
                request = chain.request(),
                message = Common.application.getString(R.string.network_unavailable)
            )
        } catch (e: SSLHandshakeException) {
            CoroutineScope(Dispatchers.IO).launch {
                supervisorScope {
                    Common.activity.showMessage(message = Common.application.getString(R.string.network_unavailable))
                }
            }
            return buildErrorResponse(
                request = chain.request(),
                message = Common.application.getString(R.string.network_unavailable)
            )
        } catch (e: SocketException) {
            CoroutineScope(Dispatchers.IO).launch {
                supervisorScope {
                    Common.activity.showMessage(message = Common.application.getString(R.string.network_unavailable))
                }
            }
            return buildErrorResponse(
                request = chain.request(),
                message = Common.application.getString(R.string.network_unavailable)
            )
        } catch (e: SSLException) {
            CoroutineScope(Dispatchers.IO).launch {
                supervisorScope {
                    Common.activity.showMessage(message = Common.application.getString(R.string.network_unavailable))
                }
            }
            return buildErrorResponse(
                request = chain.request(),
                message = Common.application.getString(R.string.network_unavailable)
            )
        } catch (e: ProtocolException) {
            CoroutineScope(Dispatchers.IO).launch {
                supervisorScope {
                    Common.activity.showMessage(message = Common.application.getString(R.string.network_unavailable))
                }
            }
            return buildErrorResponse(
                request = chain.request(),
                message = Common.application.getString(R.string.network_unavailable)
            )
        }catch (e: FileNotFoundException) {
            CoroutineScope(Dispatchers.IO).launch {
                supervisorScope {
                    // The activity is reached with a safe call here, so a null Common.activity
                    // skips the toast while the error response below is still returned.
                    Common.activity?.showToast(R.string.invalid_file)
                }
            }
            return buildErrorResponse(
                request = chain.request(),
                message = Common.application.getString(R.string.invalid_file)
            )
        }
    }
}
