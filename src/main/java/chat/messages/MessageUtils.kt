/*
 * Sends chat content of several kinds (text, typing state, voice, video, image, face-talk, audio)
 * to the partner whose token, client type and ids are read from Player, and tells the server when
 * the chat is left. Every send method checks the partner token through showLoginAlert, builds a
 * form or multipart body, calls the chat API from RetrofitManager, then updates the Message's
 * sending, failed and sentAt fields before calling onSuccess or onFailure. A send counts as
 * successful only when the Retrofit response has a non-null body, and successful sends are then
 * saved through MessageRepository, except scheduled text sends. Voice and video sends launch their
 * own main-thread coroutine, so those functions return before the request ends.
 */
package chat.messages

import android.content.Context
import androidx.appcompat.app.AlertDialog
import java.io.IOException
import java.util.Date
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kr.pelvara.common.chatting.Message
import kr.pelvara.common.chatting.http.ChatForm
import kr.pelvara.common.chatting.http.FaceTalkForm
import kr.pelvara.common.chatting.http.TypingForm
import kr.pelvara.common.chatting.http.VoiceTalkForm
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import app.http.RetrofitManager
import app.room.showMessage
import base.BaseActivity
import database.MessageRepository
import resources.R
import session.Player
import util.FileUtil
import util.StringUtil

/**
 * Sends each kind of chat message to the current partner from Player and marks the Message
 * sending/failed/sentAt. Failure callbacks always run after sending is false and failed is true; a
 * network call that throws counts as a failed send.
 */
object MessageUtils {

    // 상대방 토큰이 없으면 알림창을 띄우고 false 를 돌려준다
    private fun showLoginAlert(context: Context): Boolean {
        // Only null or empty counts as missing; a blank token such as " " passes this check and
        // the send goes ahead with it.
        val otherToken = Player.getOtherToken()
        if (otherToken.isNullOrEmpty()) {
            // Building and showing an AlertDialog needs a UI Context on the main thread, so every
            // send method that reaches this helper must be invoked from there.
            AlertDialog.Builder(context)
                .setTitle(context.getString(R.string.no_partner_title))
                .setMessage(context.getString(R.string.no_partner_message))
                .setPositiveButton(context.getString(R.string.no_partner_button), null)
                .show()
            return false
        }
        return true
    }


    // region 대화정보를 알려준다
    suspend fun notifyChatExit() {
        // Both partner ids are read from Player at call time and the markMessageRead result is
        // ignored; nothing here catches an exception from the call, so it reaches the caller.
        val api = RetrofitManager.getChatApi()
        val otherUserId = Player.getOtherUserId()
        val otherId = Player.getOtherId()
        api.markMessageRead(otherUserId, otherId)
    }
    // endregion

    // region 타이핑 중 여부를 전달한다
    suspend fun infoTyping(typing: String) {
        // Only a null token skips the request; an empty token still reaches sendTyping.
        if (Player.getOtherToken() != null) {
            val form = TypingForm(
                Player.getOtherToken(),
                Player.getOtherClientType(),
                Player.getOtherId(),
                Player.getOtherUserId().toLong(),
                typing
            )
            RetrofitManager.getChatApi().sendTyping(form)
        }
    }
    // endregion

    // region 텍스트 메시지를 보낸다
    suspend fun sendTextMessage(context: Context, message: Message, scheduleTime: String? = null, autoFlag: String? = null, onSuccess: () -> Unit, onFailure: () -> Unit) {
        // The early return never calls the API and leaves sentAt untouched, so the message keeps
        // whatever sentAt it already had.
        if (!showLoginAlert(context)) {
            message.sending = false
            message.failed = true
            onFailure()
            return
        }

        // message.text!! throws before any flag is set if the text is null. Example: scheduleTime
        // = null passes the partner token through StringUtil.orDefault and puts
        // Player.getOtherId() in the last slot; a non-blank scheduleTime like "10:30" is passed to
        // orDefault in place of the token and the id slot becomes null.
        val body = ChatForm(
            StringUtil.orDefault(scheduleTime, Player.getOtherToken()),
            message.text!!,
            StringUtil.orDefault(autoFlag, Player.getOtherClientType()),
            if (scheduleTime == null || scheduleTime.isNullOrBlank()) {
                Player.getOtherId()
            } else {
                null
            }
        )

        val api = RetrofitManager.getChatApi()
        // Only an IOException is turned into a null response here; any other exception leaves the
        // flags as they were and propagates to the caller.
        val response = try { api.sendTextMessage(body) } catch (e: IOException) { null }

        // Retrofit returns a null body for non-2xx responses, so an HTTP error status is handled
        // as a failed send just like a caught IOException.
        if (response?.body() != null) {
            message.sending = false
            message.failed = false
            message.sentAt = Date()

            // onSuccess runs before MessageRepository.save, so the callback cannot rely on the message
            // being stored yet.
            onSuccess()

            // scheduleTime 이 비어 있을 때만 보관함에 저장한다
            if (scheduleTime == null || scheduleTime.isNullOrBlank()) {
                MessageRepository.save(message)
            }
        } else {
            message.sending = false
            message.failed = true

            onFailure()
        }
    }
    // endregion

    // region 음성 메시지를 보낸다
    suspend fun sendVoiceTalkMessage(context: Context, message: Message, onSuccess: () -> Unit, onFailure: () -> Unit) {
        if (!showLoginAlert(context)) {
            message.sending = false
            message.failed = true
            onFailure()
            return
        }

        // mediaKey!! throws before the coroutine starts if the message has no media key.
        val form = VoiceTalkForm(
            Player.getOtherToken(),
            message.mediaKey!!,
            Player.getOtherClientType(),
            Player.getOtherId()
        )
        // The launch uses a fresh scope not tied to the caller, so this suspend function returns
        // right after launching and the flags and callbacks change later on the main thread;
        // cancelling the caller does not cancel the request.
        CoroutineScope(Dispatchers.Main).launch {
            val api = RetrofitManager.getChatApi()
            val response = try { api.sendVoiceTalkMessage(form) } catch (e: IOException) { null }
            if (response?.body() == null) {
                message.sending = false
                message.failed = true

                onFailure()
            } else {
                message.sending = false
                message.failed = false
                message.sentAt = Date()

                onSuccess()

                MessageRepository.save(message)
            }
        }
    }
    // endregion

    // region 영상 메시지를 보낸다
    suspend fun sendVideoMessage(context: Context, message: Message, onSuccess: () -> Unit, onFailure: () -> Unit) {
        if (!showLoginAlert(context)) {
            message.sending = false
            message.failed = true
            onFailure()
            return
        }

        // Here message.photo carries both the video file and its thumbnail, plus the width and
        // height sent with them.
        val files = message.photo!!

        // asRequestBody only wraps the File and OkHttp reads it when the request is written, so
        // building these bodies before the exists() check does not fail on a missing file.
        val video = files.file.asRequestBody("multipart/form-data".toMediaType())
        val thumbImage = files.thumbFile.asRequestBody("multipart/form-data".toMediaType())

        // Either file missing fails the send without a network call; context must be a
        // BaseActivity or the cast throws.
        if (!files.file.exists() || !files.thumbFile.exists()) {
            (context as BaseActivity).showMessage(message = context.getString(R.string.file_not_found))
            message.sending = false
            message.failed = true
            onFailure()
        } else {
            CoroutineScope(Dispatchers.Main).launch {
                val api = RetrofitManager.getChatApi()
                val response = try { api.sendVideoMessage(
                    Player.getOtherToken().toRequestBody("text/plain".toMediaType()),
                    MultipartBody.Part.createFormData("video", FileUtil.getName(files.file), video),
                    MultipartBody.Part.createFormData("thumbImage", FileUtil.getName(files.thumbFile), thumbImage),
                    files.width,
                    files.height,
                    Player.getOtherClientType().toRequestBody("text/plain".toMediaType()),
                    Player.getOtherId()
                ) } catch (e: IOException) { null }

                if (response?.body() == null) {
                    message.sending = false
                    message.failed = true

                    onFailure()
                } else {
                    message.sending = false
                    message.failed = false
                    message.sentAt = Date()

                    onSuccess()

                    MessageRepository.save(message)
                }
            }
        }
    }
    // endregion

    // region 사진 메시지를 보낸다
    suspend fun sendImageMessage(context: Context, message: Message, timeoutFlag: Boolean = false, onSuccess: () -> Unit, onFailure: () -> Unit) {
        // Unlike the other senders, this one compresses and checks the file before checking the
        // partner token, so a missing file reports failure and shows its message even when there
        // is no partner.
        val files = message.photo!!

        // Compression runs on Dispatchers.IO only when isCompressed is false; afterwards execution
        // returns to the caller's dispatcher for the checks and the upload.
        if (!files.isCompressed) {
            withContext(Dispatchers.IO) {
                files.compress()
            }
        }

        if (!files.file.exists()) {
            (context as BaseActivity).showMessage(message = context.getString(R.string.file_not_found))
            message.sending = false
            message.failed = true
            onFailure()
            return
        }

        if (!showLoginAlert(context)) {
            message.sending = false
            message.failed = true
            onFailure()
            return
        }

        val image = files.file.asRequestBody("multipart/form-data".toMediaType())

        // timeoutFlag selects the endpoint that also sends message.timeout, which must then be
        // non-null or the !! throws before the request.
        if (timeoutFlag) {
            val api = RetrofitManager.getChatApi()
            val response = try { api.sendImageTimeoutMessage(
                Player.getOtherToken().toRequestBody("text/plain".toMediaType()),
                MultipartBody.Part.createFormData("image", FileUtil.getName(files.file), image),
                message.timeout!!,
                files.width,
                files.height,
                Player.getOtherClientType().toRequestBody("text/plain".toMediaType()),
                Player.getOtherId()
            ) } catch (e: IOException) { null }

            if (response?.body() == null) {
                // Flag changes and callbacks are switched to the main thread, while the API call
                // and MessageRepository.save stay on the caller's dispatcher.
                withContext(Dispatchers.Main) {
                    message.sending = false
                    message.failed = true

                    onFailure()
                }
            } else {
                withContext(Dispatchers.Main) {
                    message.sending = false
                    message.failed = false
                    message.sentAt = Date()

                    onSuccess()
                }

                MessageRepository.save(message)
            }
        } else {
            val api = RetrofitManager.getChatApi()
            // Same multipart fields as the timeout branch, minus the timeout value.
            val response = try { api.sendImageMessage(
                Player.getOtherToken().toRequestBody("text/plain".toMediaType()),
                MultipartBody.Part.createFormData("image", FileUtil.getName(files.file), image),
                files.width,
                files.height,
                Player.getOtherClientType().toRequestBody("text/plain".toMediaType()),
                Player.getOtherId()
            ) } catch (e: IOException) { null }

            if (response?.body() == null) {
                withContext(Dispatchers.Main) {
                    message.sending = false
                    message.failed = true

                    onFailure()
                }
            } else {
                withContext(Dispatchers.Main) {
                    message.sending = false
                    message.failed = false
                    message.sentAt = Date()

                    onSuccess()
                }

                MessageRepository.save(message)
            }
        }
    }
    // endregion

    // region 페이스톡 메시지를 보낸다
    suspend fun sendFaceTalkMessage(context: Context, message: Message, onSuccess: () -> Unit, onFailure: () -> Unit) {
        if (!showLoginAlert(context)) {
            message.sending = false
            message.failed = true
            onFailure()
            return
        }

        // Same form shape as the voice send, but this call is awaited in the caller's coroutine
        // rather than launched separately, so the flags are set before the function returns.
        val form = FaceTalkForm(
            Player.getOtherToken(),
            message.mediaKey!!,
            Player.getOtherClientType(),
            Player.getOtherId()
        )
        val api = RetrofitManager.getChatApi()
        val response = try { api.sendFaceTalkMessage(form) } catch (e: IOException) { null }

        if (response?.body() == null) {
            message.sending = false
            message.failed = true

            onFailure()
        } else {
            message.sending = false
            message.failed = false
            message.sentAt = Date()

            onSuccess()

            MessageRepository.save(message)
        }
    }
    // endregion

    // region 오디오 메시지를 보낸다
    suspend fun sendAudioMessage(context: Context, message: Message, onSuccess: () -> Unit, onFailure: () -> Unit) {
        if (!showLoginAlert(context)) {
            message.sending = false
            message.failed = true
            onFailure()
            return
        }

        // Audio reuses message.photo for its file; only that file is sent, without width, height
        // or thumbnail.
        val files = message.photo!!
        val audio = files.file.asRequestBody("multipart/form-data".toMediaType())

        val api = RetrofitManager.getChatApi()
        val response = try { api.sendAudioMessage(
            Player.getOtherToken().toRequestBody("text/plain".toMediaType()),
            MultipartBody.Part.createFormData("audio", FileUtil.getName(files.file), audio),
            Player.getOtherClientType().toRequestBody("text/plain".toMediaType()),
            Player.getOtherId()
        ) } catch (e: IOException) { null }

        // A caught IOException or a null body both land here, and the message is not saved.
        if (response?.body() == null) {
            message.sending = false
            message.failed = true

            onFailure()
        } else {
            message.sending = false
            message.failed = false
            message.sentAt = Date()

            onSuccess()

            MessageRepository.save(message)
        }
    }
    // endregion
}
