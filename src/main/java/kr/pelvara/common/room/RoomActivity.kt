/*
 * Runs one chat room screen. The room arrives in the launch intent, is copied into the shared
 * Player fields, and decides which input controls are enabled. Push broadcasts and user actions go
 * to a RoomPresenter, which calls back through the RoomView methods to show messages, typing state
 * and read marks. The message list loads stored history from MessageRepository in pages of 100 and
 * prepends older pages while keeping the scroll position. Player is filled in onCreate, written to
 * saved state, restored from it and set to null in onDestroy.
 */
package kr.pelvara.common.room

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import app.http.PageData
import app.room.ImageUtils
import app.room.MediaFiles
import app.http.RetrofitManager
import app.room.SettingsUtils
import app.room.ViewUtils
import app.room.launchWithProgress
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import bus.EventBus
import com.canhub.cropper.CropImage
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.jakewharton.rxbinding4.widget.textChanges
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.schedulers.Schedulers
import io.reactivex.rxjava3.subjects.PublishSubject
import chat.messages.MessageAdapter
import chat.messages.MessageUtils
import com.bumptech.glide.Glide
import com.github.ybq.android.spinkit.SpinKitView
import base.BaseActivity
import core.R
import core.RoomPresenter
import core.RoomView
import database.MessageRepository
import de.hdodenhof.circleimageview.CircleImageView
import dialog.PointTransferDialog
import event.RoomAllowEvent
import event.RoomChangedEvent
import java.util.concurrent.TimeUnit
import kotlinx.android.synthetic.main.activity_room.*
import kotlinx.coroutines.launch
import kr.pelvara.common.ChattingActivity
import kr.pelvara.common.Gender
import kr.pelvara.common.chatting.Message
import kr.pelvara.common.entity.RoomMessage
import kr.pelvara.common.fcm.FcmType
import kr.pelvara.common.fcm.dto.ConnectFcmDto
import kr.pelvara.common.photo.MediaEntity
import kr.pelvara.common.photo.MediaPickActivity
import kr.pelvara.common.utils.contextColor
import kr.pelvara.common.utils.hideKeyboard
import kr.pelvara.common.widget.ReversedPageableListView
import session.Player

/**
 * Implements RoomView for the presenter created in onCreate. presenter and roomDto are lateinit
 * and are set in onCreate before any listener that reads them is attached.
 */
class RoomActivity : BaseActivity(), RoomView {

    /**
     * These views belong to the typing footer inflated in onCreate, not to the activity layout, so
     * they are looked up on typingView instead of through the synthetic layout accessors.
     */
    private lateinit var textViewStrangerName: TextView
    private lateinit var layoutMessageTypingMessage: View
    private lateinit var textViewTypingMessage: TextView
    private lateinit var typingView: View
    private lateinit var indicatorView: SpinKitView
    private lateinit var imageViewProfile: CircleImageView
    private lateinit var progressBarTyping: View

    /**
     * Each showTyping call emits here. After 3000 ms with no further emission, the subscription in
     * onCreate hides the typing indicators, so they stay up only while typing notices keep
     * arriving.
     */
    private val refreshSubject = PublishSubject.create<Any>()

    private lateinit var presenter: RoomPresenter

    private val actionReceiver = object : BroadcastReceiver() {
        override fun onReceive(
            context: Context,
            intent: Intent
        ) {
            // Passes every local broadcast registered in onCreate to the presenter. The action is
            // required to be non-null here.
            presenter.onBroadcast(intent.action!!, intent)
        }
    }

    /**
     * Holds Message objects. Index 0 is the earliest loaded message and lastItem is the newest,
     * which the paging code, showMessage and markMessagesRead rely on.
     */
    private lateinit var adapter: MessageAdapter

    /**
     * Returns a deferred loader instead of a page, so the list view decides when the query runs.
     * With no anchor it reads the latest 100 messages of the room; with an anchor it asks for up
     * to 100 messages relative to that message's id. For example, 100 rows give hasPrevious true
     * and hasNext false, while 37 rows give hasPrevious false and hasNext true.
     */
    private fun createMessagePageLoader(earliestMessage: RoomMessage?): () -> PageData<RoomMessage> {
        return {
            val userMessages = if (earliestMessage == null) {
                MessageRepository.findLatestMessages(roomDto.roomId, 100)
            } else {
                MessageRepository.findMessages(roomDto.roomId, earliestMessage.messageId, 100)
            }

            PageData(
                userMessages,
                hasNext = userMessages.size < 100,
                hasPrevious = userMessages.size >= 100
            )
        }
    }

    /**
     * Looks only at the last character, so it must never see empty text; the onCreate chain
     * removes empty text before this check.
     */
    private fun isNewlineChar(it: CharSequence): Boolean {
        return it.last() == '\n'
    }

    /**
     * Ignores its argument and reads the send.by.enter setting on each call, defaulting to false,
     * so a changed setting applies without reopening the screen.
     */
    private fun isSendByEnter(it: CharSequence) = SettingsUtils.getBoolean("send.by.enter", false)

    /**
     * Reads editTextMessage instead of the emitted value; textChanges emits during the change, so
     * both hold the same text, including its trailing newline.
     */
    private fun sendTypedMessage(it: CharSequence) {
        presenter.sendText(editTextMessage.text.toString())
    }

    /**
     * Gives the reversed list three callbacks: the first-page loader, a factory for a loader
     * anchored at a given message, and a handler that merges a loaded page. It runs from onCreate
     * and again from refreshRoom after the adapter is cleared.
     */
    private fun setupMessageList() {
        (listViewMessages as ReversedPageableListView<RoomMessage>).setDataSources(
            createMessagePageLoader(null),
            { selectedData -> createMessagePageLoader(selectedData) },
            { selectedData ->
                val lastVisible = listViewMessages.firstVisiblePosition + selectedData.size
                val view = listViewMessages.getChildAt(0)

                // The top child's offset keeps the partial scroll of the first visible row; with
                // no child laid out, the offset is 0.
                val scrollY = view?.top ?: 0

                // Each entity is converted through RoomMessageDto into Message, in page order.
                val messages = selectedData
                    .map { entity -> RoomMessageDto.fromEntity(entity) }
                    .map { dto -> Message.fromDto(dto) }
                    .toList()

                // Links each message to the one before it in the page. The page's first message
                // gets no link here because nothing older is loaded yet.
                messages
                    .withIndex()
                    .forEach { item ->
                        if (item.index != 0) {
                            item.value.previous = messages[item.index - 1]
                        }
                    }

                // The old head of the list now follows the page's last message, so it is relinked.
                // This indexes messages.size - 1 and so needs a non-empty page whenever the
                // adapter already has items.
                if (adapter.count != 0) {
                    (adapter.getItem(0) as Message).previous = messages[messages.size - 1]
                }

                // Inserting at 0 puts the older page above everything already shown.
                adapter.addAll(0, messages)

                // Restores the top row with lastVisible, the old first visible index plus the
                // number of prepended rows. For example, first visible 3 with 100 new rows becomes
                // 103, placed at its old pixel offset minus 5 dp.
                listViewMessages.setSelectionFromTop(lastVisible, scrollY - ViewUtils.dpToPx(5))
            }
        )
    }

    /**
     * Bound to buttonPickImage in onCreate. It runs the allowRoom request for this room inside
     * launchWithProgress, then changes the same state that onRoomAllowed changes for a
     * RoomAllowEvent.
     */
    private fun onAllowRoomClick(view: View) {
        launchWithProgress(this) {
            // Only a non-null response.body() marks the room allowed locally, notifies listeners and
            // re-enables input.
            val response = RetrofitManager.getChatApi().allowRoom(roomDto.roomId)
            if (response.body() != null) {
                roomDto.allow = true
                EventBus.get().post(RoomChangedEvent())
                updateInputState()
            }
        }
    }

    /**
     * Bound to buttonLeave. On success it posts RoomChangedEvent before finish, so listeners hear
     * of the change while this activity is still alive.
     */
    private fun onLeaveRoomClick(view: View) {
        launchWithProgress(this) {
            // The activity finishes only when response.body() is non-null, so it stays open on that
            // path otherwise.
            val response = RetrofitManager.getChatApi().deleteRoom(roomDto.roomId)
            if (response.body() != null) {
                EventBus.get().post(RoomChangedEvent())
                finish()
            }
        }
    }

    /**
     * Returns true for every touch, so touches on textViewInputInvalid are consumed by that view.
     */
    private fun consumeTouch(view: View, event: MotionEvent): Boolean {
        return true
    }

    private fun setupAttachView() {
        // Only a shrink between two nonzero bottoms counts. A bottom going from 1200 to 800 sets
        // 800; growing back from 800 to 1200, or any layout where either bottom is 0, is ignored.
        // This must run after presenter exists, because the presenter is handed to attachView
        // below.
        contentView.addOnLayoutChangeListener { v, left, top, right, bottom, oldLeft,
                                                oldTop, oldRight, oldBottom ->
            if (bottom != 0 && oldBottom != 0 && bottom != oldBottom && bottom <= oldBottom) {
                attachView.setMinScreenHeight(bottom)
            }
        }

        attachView.setPresenter(presenter)
        attachView.setEditText(editTextMessage)
    }

    /**
     * Opens or closes the attach panel. buttonAttach is disabled while the room is not allowed.
     */
    private fun onAttachClick(view: View) {
        attachView.togglePanel()
    }

    /**
     * Called on the main thread by the refreshSubject debounce once 3000 ms pass without a new
     * showTyping. The emitted value is ignored.
     */
    private fun onTypingTimeout(it: Any?) {
        hideTypingIndicators()
    }

    /**
     * Used together with hasAtLeastTwoChars so that one-character and whitespace-only text never
     * produces a typing notice.
     */
    private fun isNotBlankText(it: CharSequence): Boolean {
        return it.isNotBlank()
    }

    private fun hasAtLeastTwoChars(it: CharSequence): Boolean {
        return it.length >= 2
    }

    /**
     * Runs once the text has stayed unchanged for 2000 ms, and sends that text through
     * MessageUtils.infoTyping inside launch.
     */
    private fun onTypingIdle(it: CharSequence) {
        launch {
            MessageUtils.infoTyping(it.toString())
        }
    }

    /**
     * Bound as the click listener of editTextMessage, so tapping the field closes the attach
     * panel. It passes false to hidePanel, while hideAttachPanel uses the default.
     */
    private fun hideAttachView(view: View) {
        attachView.hidePanel(false)
    }

    /**
     * Handles only ACTION_DOWN of Enter while send.by.enter is set, and returns true so the key is
     * consumed. Every other key or action returns false and goes on to the field.
     */
    private fun onEnterKey(view: View, keyCode: Int, event: KeyEvent): Boolean {
        if (event.action == KeyEvent.ACTION_DOWN) {
            if ((keyCode == KeyEvent.KEYCODE_ENTER) && SettingsUtils.getBoolean("send.by.enter", false)) {
                presenter.sendText(editTextMessage.text.toString())
                return true
            }
        }

        return false
    }

    /**
     * Sends the field text through the same presenter call used by the Enter key and newline
     * paths.
     */
    private fun onSendButtonClick(v: View) {
        presenter.sendText(editTextMessage.text.toString())
    }

    /**
     * Returns false for both null and empty text, which keeps isNewlineChar from ever seeing empty
     * text.
     */
    private fun isNotEmptyText(text: CharSequence?): Boolean {
        return !text.isNullOrEmpty()
    }

    private fun extractRoomId(it: RoomAllowEvent): Long? {
        return it.roomId
    }

    /**
     * A null roomId never matches, so an event without a room id is dropped.
     */
    private fun isSameRoom(roomId: Long?): Boolean {
        return roomId != null && (roomId == roomDto.roomId)
    }

    /**
     * Runs on the main thread for a RoomAllowEvent of this room. The id is not used again, since
     * the filter has already matched it.
     */
    private fun onRoomAllowed(roomId: Long?) {
        roomDto.allow = true

        updateInputState()
    }

    /**
     * Sets all input controls from two flags. With allow true, everything is enabled and both
     * overlays are hidden. With allow false and master true, layoutTopContent is hidden and
     * textViewInputInvalid is shown. With allow false and master false, the reverse holds. Call it
     * after every change to roomDto.allow.
     */
    private fun updateInputState() {
        editTextMessage.isEnabled = roomDto.allow

        buttonSend.isEnabled = roomDto.allow
        buttonAttach.isEnabled = roomDto.allow
        layoutTopContent.visibility = if (roomDto.allow || roomDto.master) View.GONE else View.VISIBLE
        textViewInputInvalid.visibility = if (roomDto.allow || !roomDto.master) View.GONE else View.VISIBLE
    }

    /**
     * Only REQUEST_CODE_VIDEO, or a picked media that is neither video nor image, reaches
     * sendMedia at the end. Every other branch returns first.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Canceled or failed results are ignored for every request code, before data is read.
        if (resultCode != Activity.RESULT_OK) {
            return
        }

        // Has no initial value; Kotlin's definite assignment ensures it is set on every path that
        // reaches the final sendMedia.
        val mediaEntity: MediaEntity

        when (requestCode) {
            REQUEST_CODE_IMAGE -> {
                // Image and timeout-image captures are read from the temp image file, not from
                // data, so these codes do not need data.
                presenter.sendImage(Uri.fromFile(MediaFiles.getTempImageFile()))
                return
            }

            REQUEST_CODE_TIMEOUT_IMAGE -> {
                presenter.sendTimeoutImage(Uri.fromFile(MediaFiles.getTempImageFile()))
                return
            }

            REQUEST_CODE_MEDIA -> {
                // The picker returns its entity as a serializable extra, and data is required to
                // be non-null here.
                mediaEntity = data!!.getSerializableExtra(MediaPickActivity.KEY_ENTITY) as MediaEntity

                if (mediaEntity.isVideo()) {
                    presenter.sendMedia(mediaEntity)
                    return
                } else if (mediaEntity.isImage()) {
                    presenter.sendImage(mediaEntity.uri!!)
                    return
                }
            }

            REQUEST_CODE_VIDEO -> {
                // If the temp video file is missing, handling ends; otherwise its length becomes
                // mediaSize.
                val videoFile = MediaFiles.getTempVideoFile()

                if (videoFile != null) {
                    mediaEntity = MediaEntity(
                        uri = Uri.fromFile(videoFile),
                        mediaType = MediaEntity.MediaType.VIDEO,
                        mediaSize = videoFile.length(),
                    )
                } else {
                    return
                }
            }

            REQUEST_CODE_CROP_IMAGE -> {
                // The cropped file is measured with ImageUtils, and the first and second values of
                // the pair become the image width and height.
                val result = CropImage.getActivityResult(data)
                val filePath = result?.getUriFilePath(this)!!

                val size = ImageUtils.getImageSize(filePath)

                presenter.sendMedia(
                    MediaEntity(
                        uri = Uri.parse(filePath),
                        mediaType = MediaEntity.MediaType.IMAGE,
                        imageWidth = size.first,
                        imageHeight = size.second
                    )
                )
                return
            }

            else -> {
                return
            }
        }

        presenter.sendMedia(mediaEntity)
    }

    /**
     * A back press first closes the attach panel if it is open, and leaves the screen only when
     * nothing was dismissed.
     */
    override fun onBackPressed() {
        if (attachView.dismissIfOpen()) {
            return
        }

        super.onBackPressed()
    }

    /**
     * Order matters here: roomDto is read before Player is filled and the presenter is created,
     * the receiver is registered only after presenter exists, and the typing footer views are
     * inflated before showTyping or hideTypingIndicators can run.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_room)

        adapter = MessageAdapter(this)

        // The room arrives as a parcelable under key.room.dto, and the screen cannot start without
        // it.
        roomDto = intent.getParcelableExtra("key.room.dto")!!

        // Copies the room into the shared Player fields, which onSaveInstanceState writes out and
        // onDestroy sets to null.
        Player.otherFcmToken = roomDto.otherFcmToken
        Player.otherClientType = roomDto.otherClientType
        Player.userId = roomDto.userId
        Player.nickname = roomDto.nickname
        Player.avatarLink = roomDto.avatarLink
        Player.gender = roomDto.gender.name
        Player.roomId = roomDto.roomId

        title = roomDto.nickname
        presenter = RoomPresenter(this)

        val localBroadcastManager = LocalBroadcastManager.getInstance(this)
        val intentFilter = IntentFilter()

        // Each FcmType name is a broadcast action, plus the literal UNKNOWN; all of them go to
        // presenter.onBroadcast.
        intentFilter.addAction(FcmType.MESSAGE.name)
        intentFilter.addAction(FcmType.IMAGE_MESSAGE.name)
        intentFilter.addAction(FcmType.AUDIO_MESSAGE.name)
        intentFilter.addAction(FcmType.VIDEO_MESSAGE.name)
        intentFilter.addAction(FcmType.FACETALK_MESSAGE.name)
        intentFilter.addAction(FcmType.VOICETALK_MESSAGE.name)
        intentFilter.addAction(FcmType.IMAGE_TIMEOUT_MESSAGE.name)
        intentFilter.addAction(FcmType.NOTICE.name)
        intentFilter.addAction(FcmType.TYPING.name)
        intentFilter.addAction(FcmType.READ_MESSAGE.name)
        intentFilter.addAction(FcmType.ROOM_ALLOW.name)
        intentFilter.addAction("UNKNOWN")

        localBroadcastManager.registerReceiver(actionReceiver, intentFilter)

        // Inflated with no parent. showTyping adds it to the list as a footer only when the list
        // has no footer yet.
        typingView = LayoutInflater.from(this).inflate(R.layout.layout_message_other_typing, null)

        indicatorView = typingView.findViewById(R.id.textViewMessageOtherTyping)
        textViewTypingMessage = typingView.findViewById(R.id.textViewMessageTypingMessage)
        layoutMessageTypingMessage = typingView.findViewById(R.id.layoutMessageTypingMessage)
        progressBarTyping = typingView.findViewById(R.id.progressBarTyping)
        textViewStrangerName = typingView.findViewById(R.id.textViewStrangerName)
        textViewStrangerName.text = roomDto.nickname

        imageViewProfile = typingView.findViewById(R.id.imageViewProfile)
        // Gender is compared by name, so any value other than FEMALE gets the male colors.
        imageViewProfile.borderColor = this.contextColor(if (Gender.FEMALE.name == roomDto.gender.name) R.color.female_border else R.color.male_border)
        imageViewProfile.circleBackgroundColor = this.contextColor(if (Gender.FEMALE.name == roomDto.gender.name) R.color.female_background else R.color.male_background)

        Glide.with(imageViewProfile)
            .load(Player.avatarLink)
            .into(imageViewProfile)

        setupAttachView()

        // The ad loads only when getRanchatUser returns a body with viewAd set; a null body skips
        // it. adView becomes visible only after onAdLoaded.
        launch {
            val ranchatUser = RetrofitManager.getChatApi().getRanchatUser().body()

            ranchatUser?.let {
                if (it.viewAd) {
                    adView.loadAd(AdRequest.Builder().build())
                    adView.setAdListener(object : AdListener() {
                        override fun onAdLoaded() {
                            super.onAdLoaded()
                            runOnUiThread {
                                adView.visibility = View.VISIBLE
                            }
                        }
                    })
                }
            }
        }

        // Delivers RoomAllowEvent on the main thread until the activity is destroyed, and applies
        // only events for this room.
        EventBus
            .get()
            .toObservable(RoomAllowEvent::class.java)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .compose(bindUntilDestroy())
            .map { extractRoomId(it) }
            .filter { isSameRoom(it) }
            .subscribe { onRoomAllowed(it) }

        // Each change to two or more non-blank characters restarts a 2000 ms timer, so only the
        // text present when typing pauses is sent as a typing notice.
        editTextMessage.textChanges()
            .filter { hasAtLeastTwoChars(it) }
            .filter { isNotBlankText(it) }
            .debounce(2000L, TimeUnit.MILLISECONDS)
            .subscribe { onTypingIdle(it) }

        // debounce emits on a background scheduler, so observeOn moves the timeout back to the
        // main thread before any view is touched.
        refreshSubject.debounce(3000L, TimeUnit.MILLISECONDS).observeOn(AndroidSchedulers.mainThread())
            .subscribe { onTypingTimeout(it) }

        // A second path for sending: when send.by.enter is on and the text ends in a newline, the
        // text is sent at once, with no debounce. Empty text is filtered first because
        // isNewlineChar reads the last character.
        editTextMessage.textChanges()
            .filter { isNotEmptyText(it) }
            .filter { isNewlineChar(it) }
            .filter { isSendByEnter(it) }
            .subscribe { sendTypedMessage(it) }

        listViewMessages.adapter = adapter

        // Values restored from saved state overwrite the ones just copied from roomDto.
        if (savedInstanceState != null) {
            Player.roomId = savedInstanceState.getLong("RoomId")
            Player.userId = savedInstanceState.getLong("UserId")
            Player.gender = savedInstanceState.getString("Gender")
            Player.otherFcmToken = savedInstanceState.getString("Token")
            Player.otherClientType = savedInstanceState.getString("ClientType")
            Player.nickname = savedInstanceState.getString("NickName")
            Player.avatarLink = savedInstanceState.getString("AvatarLink")
        }

        // updateInputState needs roomDto, which was read above; setupMessageList's merge handler
        // uses the adapter attached above.
        updateInputState()

        setupMessageList()

        buttonPickImage.setOnClickListener(this::onAllowRoomClick)

        buttonLeave.setOnClickListener(this::onLeaveRoomClick)

        textViewInputInvalid.setOnTouchListener { view, event -> consumeTouch(view, event) }

        buttonAttach.setOnClickListener(this::onAttachClick)

        editTextMessage.setOnClickListener(this::hideAttachView)

        editTextMessage.setOnKeyListener(this::onEnterKey)

        buttonSend.setOnClickListener(this::onSendButtonClick)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_room, menu)
        return super.onCreateOptionsMenu(menu)
    }

    /**
     * Unregisters the receiver, marks the newest stored message read only when it came from the
     * other side, then sets every Player field from onCreate to null.
     */
    override fun onDestroy() {
        super.onDestroy()

        LocalBroadcastManager.getInstance(this).unregisterReceiver(actionReceiver)

        val lastMessage = MessageRepository.findLastMessage(roomDto.roomId)
        // For example, a last message whose roomInfo.otherMessage is false is left unchanged.
        lastMessage?.let { entity ->
            if (entity.roomInfo.otherMessage) entity else null
        }?.apply {
            markRead(true)
            MessageRepository.update(this)
        }

        Player.otherFcmToken = null
        Player.roomId = null
        Player.otherClientType = null
        Player.userId = null
        Player.nickname = null
        Player.gender = null
        Player.avatarLink = null
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.menuDeleteAll -> {
                // Delete-all does nothing when no message is loaded; both menu items report the
                // event as handled.
                if (adapter.items.isEmpty()) {
                    return true
                }

                presenter.deleteAllMessages()

                return true
            }

            R.id.menuPointTransfer -> {
                val dialog = PointTransferDialog()

                // The dialog takes the room's userId and nickname before it is added under the tag
                // PointTransferDialog.
                dialog.userId = roomDto.userId
                dialog.nickname = roomDto.nickname

                supportFragmentManager.beginTransaction().add(dialog, "PointTransferDialog").commit()

                return true
            }
        }

        return super.onOptionsItemSelected(item)
    }

    override fun onPause() {
        super.onPause()

        hideKeyboard(this)
    }

    override fun onResume() {
        super.onResume()

        // Launches MessageUtils.notifyChatExit each time the screen resumes.
        launch {
            MessageUtils.notifyChatExit()
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        // Each value falls back to roomDto when its Player field is null, so a save after Player
        // was cleared still writes the room's values.
        outState.putLong("RoomId", Player.roomId ?: roomDto.roomId)
        outState.putLong("UserId", Player.userId ?: roomDto.userId)
        outState.putString("Gender", Player.gender ?: roomDto.gender.name)
        outState.putString("Token", Player.otherFcmToken ?: roomDto.otherFcmToken)
        outState.putString("ClientType", Player.otherClientType ?: roomDto.otherClientType)
        outState.putString("NickName", Player.nickname ?: roomDto.nickname)
        outState.putString("AvatarLink", Player.avatarLink ?: roomDto.avatarLink)
    }

    /**
     * Adds the typing footer on first use. A null nickname shows only the dot indicator; a
     * nickname shows it as text together with the progress bar. Each call emits on refreshSubject,
     * which restarts the 3000 ms hide timeout.
     */
    override fun showTyping(nickname: String?) {
        if (listViewMessages.footerViewsCount == 0) {
            listViewMessages.addFooterView(typingView)
        }

        indicatorView.visibility = if (nickname == null) View.VISIBLE else View.GONE
        textViewTypingMessage.visibility = if (nickname != null) View.VISIBLE else View.GONE
        if (nickname != null) {
            textViewTypingMessage.text = nickname
        }
        layoutMessageTypingMessage.visibility = if (nickname != null) View.VISIBLE else View.GONE
        progressBarTyping.visibility = if (nickname != null) View.VISIBLE else View.GONE
        textViewStrangerName.visibility = View.VISIBLE
        textViewStrangerName.text = Player.nickname
        imageViewProfile.visibility = View.VISIBLE
        adapter.notifyDataSetChanged()

        refreshSubject.onNext(Any())
    }

    /**
     * Drops every loaded message, then starts again from the first page through a new
     * setupMessageList call.
     */
    override fun refreshRoom() {
        adapter.items.clear()
        adapter.notifyDataSetChanged()
        setupMessageList()
    }

    override fun clearDraft() {
    }

    /**
     * Compares against Player.roomId, which is null after onDestroy, so from then on only a null
     * id matches.
     */
    override fun isCurrentRoom(roomId: Long?): Boolean {
        return Player.roomId == roomId
    }

    /**
     * Stops at the first read message from the end and skips null entries. For example, read flags
     * true, false, false become all true after two steps.
     */
    override fun markMessagesRead() {
        val items = adapter.items

        // Walk back from the newest message until one that is already read
        for (index in items.size - 1 downTo 0) {
            val message = (items[index] as Message?) ?: continue

            if (message.isRead) {
                break
            }

            message.isRead = true
        }
        adapter.notifyDataSetChanged()

    }

    override fun setStatus(status: ChattingActivity.Status) {
    }

    override fun hideAttachPanel() {
        attachView.hidePanel()
    }

    override fun clearInput() {
        editTextMessage.setText("")
    }

    /**
     * Returns a callback instead of refreshing at once, so the caller decides when the list is
     * redrawn.
     */
    override fun createNotifyAction(): () -> Unit {
        return {
            adapter.notifyDataSetChanged()
        }
    }

    /**
     * Hides the footer's views but leaves the footer in the list, so showTyping can reuse it.
     */
    override fun hideTypingIndicators() {
        indicatorView.visibility = View.GONE
        textViewStrangerName.visibility = View.GONE
        imageViewProfile.visibility = View.GONE
        textViewTypingMessage.visibility = View.GONE
        layoutMessageTypingMessage.visibility = View.GONE
        progressBarTyping.visibility = View.GONE
        adapter.notifyDataSetChanged()
    }

    override fun onConnectFcm(connectFcmDto: ConnectFcmDto) {
    }

    /**
     * Links the new message to the current newest item, or to null when the list is empty, then
     * appends it.
     */
    override fun showMessage(message: Message) {
        message.previous = adapter.lastItem as Message?

        adapter.add(message)
    }

    /**
     * Request codes matched in onActivityResult; each value must be distinct for its branch to be
     * chosen.
     */
    companion object {
        private const val REQUEST_CODE_VIDEO = 3
        private const val REQUEST_CODE_IMAGE = 2
        private const val REQUEST_CODE_TIMEOUT_IMAGE = 4
        private const val REQUEST_CODE_MEDIA = 0
        private const val REQUEST_CODE_CROP_IMAGE = 203
    }

    /**
     * Set from the intent in onCreate and read by most handlers. Only allow is changed here, by
     * onAllowRoomClick and onRoomAllowed.
     */
    private lateinit var roomDto: RoomDto
}
