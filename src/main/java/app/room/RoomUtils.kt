/*
 * Adds a chat room for a given id after checking the user's room count on the server. addRoom goes
 * straight to addFriend when fewer than three rooms exist or the user is premium. Otherwise it
 * shows a dialog whose confirm button still calls addFriend. addFriend creates the room, and only
 * when the response body is non-null does it show a toast and post FriendAddedEvent with the
 * returned room id.
 */
package app.room

import android.content.Context
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import app.common.R
import app.http.RetrofitManager
import bus.EventBus
import app.event.FriendAddedEvent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kr.pelvara.common.room.RoomCountDto
import kr.pelvara.common.utils.showToast

/**
 * 방(Room) 추가 관련 유틸
 */
object RoomUtils {

    private fun addFriend(context: Context, id: Long) {
        CoroutineScope(Dispatchers.Main).launchWithProgress(context) {
            // body() is null for an unsuccessful response, so nothing further happens then.
            val roomId = RetrofitManager.getChatApi().createRoom(id).body()
            roomId?.let {
                context.showToast(R.string.friend_added, Toast.LENGTH_LONG)
                EventBus.get().post(FriendAddedEvent(it))
            }
        }
    }

    fun addRoom(context: Context, roomId: Long?) {
        // A null id shows a toast and makes no network call.
        if (roomId == null) {
            Toast.makeText(context, R.string.room_not_found, Toast.LENGTH_LONG).show()
            return
        }

        CoroutineScope(Dispatchers.Main).launchWithProgress(context) {
            val roomCount: RoomCountDto? = RetrofitManager.getChatApi().getRoomCount().body()
            // Example: a count of 2 allows adding, a count of 3 depends on the premium flag, and a
            // missing count leads to the dialog.
            val enableToAdd = when {
                roomCount == null -> false
                roomCount.roomCount < 3 -> true
                else -> RetrofitManager.getChatApi().getRanchatUser().body()?.premium ?: false
            }
            if (!enableToAdd) {
                AlertDialog.Builder(context)
                    .setTitle(R.string.add_room)
                    .setMessage(R.string.room_limit_message)
                    .setPositiveButton(R.string.add_room) { _, _ ->
                        addFriend(context, roomId)
                    }
                    .setNegativeButton(R.string.cancel, null)
                    .show()
            } else {
                addFriend(context, roomId)
            }
        }
    }
}
