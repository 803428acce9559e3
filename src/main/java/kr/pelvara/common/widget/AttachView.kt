/*
 * Provides an attachment panel that sits where the soft keyboard would be and offers audio
 * recording, gallery picking, photo and video capture, a capture prompt and face or voice calls.
 * The host calls setPresenter and setEditText, then setMinScreenHeight, which adds the inflated
 * content and sizes the panel. Until that sizing has run, showPanel only raises the keyboard.
 * Opening the panel switches the window to SOFT_INPUT_ADJUST_NOTHING and gives the view
 * panelHeight; hiding it restores ADJUST_RESIZE and zero height. Every action first passes
 * requestPermissionsIfNeeded, and the Activity-started actions report back to the host Activity
 * under request codes 0, 2, 3 and 4.
 */
package kr.pelvara.common.widget

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.provider.MediaStore
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING
import android.view.WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.fragment.app.FragmentActivity
import permission.PermissionRequestDialog
import player.Player
import player.VoicePlayer
import resources.StringResources
import app.http.RetrofitManager
import app.room.DescriptionDialogs
import app.room.MediaFiles
import app.room.SettingsUtils
import app.room.ViewUtils
import app.room.launchWithProgress
import common.R
import core.RoomPresenter
import dialog.CallTypeSelectDialog
import com.trello.rxlifecycle4.components.support.RxAppCompatActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch
import kr.pelvara.common.photo.MediaPickActivity
import kr.pelvara.common.utils.hideKeyboard

/**
 * Has only a two-argument constructor with a non-null AttributeSet, which the XML inflater
 * supplies.
 */
class AttachView constructor(context: Context, attrs: AttributeSet) : LinearLayout(context, attrs) {
    // Shows a permission request dialog and returns false as soon as one permission is missing.
    private fun requestPermissionsIfNeeded(permissions: Array<String>): Boolean {
        // The dialog receives the whole array, so permissions already granted are requested again
        // with the missing one, under request code 0. Nothing waits for the grant, so the caller
        // returns and the user has to tap the action again.
        for (permission in permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_DENIED) {
                val requestDialog = PermissionRequestDialog()
                requestDialog.setOnAccept {
                    ActivityCompat.requestPermissions(
                        requestDialog.context as RxAppCompatActivity,
                        permissions, 0
                    )
                }
                requestDialog.setPermissions(permissions.toList())
                (context as RxAppCompatActivity).supportFragmentManager
                    .beginTransaction()
                    .add(requestDialog, "permissionRequestDialog")
                    .commit()
                return false
            }
        }
        return true
    }

    /**
     * Inflated in onFinishInflate but added as a child only by the first setMinScreenHeight call.
     */
    private lateinit var root: View
    private lateinit var presenter: RoomPresenter
    private var isPanelOpen = false
    private var editText: EditText? = null
    /**
     * Zero means the panel has not been sized yet; setMinScreenHeight uses it as that flag.
     */
    private var topOffset = 0
    /**
     * Zero until layoutForHeight runs, and showPanel falls back to the keyboard while it stays
     * zero.
     */
    private var panelHeight = 0

    private fun layoutForHeight(height: Int) {
        val context = context
        // Worked example: height 1200, status bar 60 and toolbar 140 give topOffset 1400; with
        // screen height 2200 and navigation bar 100, panelHeight is 700.
        topOffset = (height +
                ViewUtils.getStatusBarHeight(context as Activity) +
                ViewUtils.getToolbarHeight(context as AppCompatActivity))
        panelHeight = (ViewUtils.getScreenHeight(context) - topOffset -
                ViewUtils.getNavigationBarHeight(context))
        // The agreement block stays visible until onAgreementConfirm stores "agreement.ugc" as
        // true; with no stored value it is shown.
        val agreementVisibility = if (SettingsUtils.getBoolean("agreement.ugc", false)) GONE else VISIBLE
        findViewById<LinearLayout>(R.id.layout_agreement).visibility = agreementVisibility
        val aRecordLayout = findViewById<LinearLayout>(R.id.layout_attach_first_row)
        // Each row gets half by integer division, so with panelHeight 701 both rows get 350 and
        // one pixel is unused.
        aRecordLayout.layoutParams.height = panelHeight / 2
        val aFileLayout = findViewById<LinearLayout>(R.id.layout_attach_second_row)
        aFileLayout.layoutParams.height = panelHeight / 2
        // Needed because the row heights were changed directly on existing layoutParams, which
        // does not trigger a new layout by itself.
        requestLayout()
        // setOnClickListener replaces any earlier listener, so repeated layoutForHeight calls do
        // not stack handlers.
        findViewById<LinearLayout>(R.id.layout_audio_record).setOnClickListener { v: View -> onAudioRecordClick(v) }
        findViewById<LinearLayout>(R.id.layout_gallery).setOnClickListener { v: View? -> onGalleryClick(v) }
        findViewById<LinearLayout>(R.id.layout_camera_photo).setOnClickListener { v: View? -> onCameraPhotoClick(v) }
        findViewById<LinearLayout>(R.id.layout_camera_video).setOnClickListener { v: View? -> onCameraVideoClick(v) }
        findViewById<LinearLayout>(R.id.layout_capture_choice).setOnClickListener { v: View -> onCaptureChoiceClick(v) }
        findViewById<LinearLayout>(R.id.layout_call).setOnClickListener { v: View -> showCallTypeDialog(v) }
        findViewById<Button>(R.id.button_agreement_confirm).setOnClickListener { v: View -> onAgreementConfirm(v) }
    }

    private fun onAudioRecordClick(v: View) {
        val permissions = requiredStoragePermissions()
        // Storage and microphone are joined so a single dialog covers everything recording needs.
        val recordPermissions = permissions + Manifest.permission.RECORD_AUDIO
        if (!requestPermissionsIfNeeded(recordPermissions)) return
        presenter.startAudioRecord()
    }

    private fun onGalleryClick(v: View?) {
        val permissions = requiredStoragePermissions()
        if (!requestPermissionsIfNeeded(permissions)) return
        val pickIntent = Intent(context, MediaPickActivity::class.java)
        (context as Activity).startActivityForResult(pickIntent, 0)
    }

    private fun onCameraPhotoClick(v: View?) {
        val permissions = requiredStoragePermissions() + Manifest.permission.CAMERA
        if (!requestPermissionsIfNeeded(permissions)) return
        // The camera app writes into this file through a FileProvider URI, whose authority string
        // must match a provider declared for the app.
        val imageFile = MediaFiles.createImageFile()
        val captureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        captureIntent.putExtra(
            MediaStore.EXTRA_OUTPUT,
            FileProvider.getUriForFile(context, context.getString(R.string.file_provider_authority), imageFile)
        )
        (context as Activity).startActivityForResult(captureIntent, 2)
    }

    private fun onCameraVideoClick(v: View?) {
        val permissions = requiredStoragePermissions() + Manifest.permission.CAMERA
        if (!requestPermissionsIfNeeded(permissions)) return
        MediaFiles.prepareVideoFile()
        val videoFile =
            MediaFiles.createVideoFile()
        val captureIntent = Intent(MediaStore.ACTION_VIDEO_CAPTURE)
        captureIntent.putExtra(
            MediaStore.EXTRA_OUTPUT,
            FileProvider.getUriForFile(
                context,
                context.getString(R.string.file_provider_authority),
                videoFile
            )
        )
        // Quality 0 asks the camera app for low-quality video.
        captureIntent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 0)
        (context as Activity).startActivityForResult(captureIntent, 3)
    }

    private fun onCaptureChoiceClick(v: View?) {
        val permissions = requiredStoragePermissions() + Manifest.permission.CAMERA
        if (!requestPermissionsIfNeeded(permissions)) return
        // The prompt appears only after the permissions pass; its confirm button runs the same
        // capture as onCameraPhotoClick.
        AlertDialog.Builder(context)
            .setTitle(R.string.capture_dialog_title)
            .setMessage(R.string.capture_dialog_message)
            .setPositiveButton(R.string.confirm) { dialog, which -> onCaptureDialogConfirm(dialog, which) }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    private fun onCaptureDialogConfirm(dialog: DialogInterface, which: Int) {
        val imageFile = MediaFiles.createImageFile()
        val captureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        captureIntent.putExtra(
            MediaStore.EXTRA_OUTPUT,
            FileProvider.getUriForFile(context, context.getString(R.string.file_provider_authority), imageFile)
        )
        (context as Activity).startActivityForResult(captureIntent, 4)
    }

    private fun showCallTypeDialog(v: View) {
        val items = arrayOf(
            StringResources.getString(R.string.call_type_face_talk),
            StringResources.getString(R.string.call_type_voice_talk)
        )
        val list = items.toList()
        // The index follows the order of items: 0 is face talk and 1 is voice talk; itemLabel
        // returns the string unchanged because the items are already labels.
        val selectDialog = CallTypeSelectDialog(list, onItemSelected = callTypeSelected@{ _, index ->
            when (index) {
                0 -> {
                    // Face talk needs the microphone and camera but no storage permission.
                    val permissions = arrayOf(
                        Manifest.permission.RECORD_AUDIO,
                        Manifest.permission.CAMERA
                    )
                    if (!requestPermissionsIfNeeded(permissions)) return@callTypeSelected
                    val player = Player()
                    player.setPresenter(presenter)
                    player.setVideoEnabled(true)
                    // Both child launches run at the same time, and joinAll holds the description
                    // dialog until both requests have finished.
                    val scope = CoroutineScope(Dispatchers.Main)
                    scope.launchWithProgress(getContext()) {
                        joinAll(
                            launch {
                                val api = RetrofitManager.getChatApi()
                                val getUser = api.getRanchatUser()
                                // A null body, as Retrofit returns for an unsuccessful response,
                                // leaves that field unset on the player, but the dialog is still
                                // shown.
                                getUser.body()?.let { player.setUser(it) }
                            },
                            launch {
                                val api = RetrofitManager.getChatApi()
                                val getPoint = api.getPointProperty()
                                getPoint.body()?.let { player.setFaceTalkPrice(it.faceTalkPrice) }
                            }
                        )
                        DescriptionDialogs.show(
                            getContext() as FragmentActivity,
                            player,
                            "twilioFacetalkDescriptionDialog"
                        )
                    }
                }
                1 -> {
                    val permissions = arrayOf(
                        Manifest.permission.RECORD_AUDIO
                    )
                    if (!requestPermissionsIfNeeded(permissions)) return@callTypeSelected
                    // Mirrors the face-talk branch with a VoicePlayer, video disabled, microphone
                    // permission only and the voice price.
                    val player = VoicePlayer()
                    player.setPresenter(presenter)
                    player.setVideoEnabled(false)
                    val scope = CoroutineScope(Dispatchers.Main)
                    scope.launchWithProgress(getContext()) {
                        joinAll(
                            launch {
                                val api = RetrofitManager.getChatApi()
                                val getUser = api.getRanchatUser()
                                getUser.body()?.let { player.setUser(it) }
                            },
                            launch {
                                val api = RetrofitManager.getChatApi()
                                val getPoint = api.getPointProperty()
                                getPoint.body()?.let { player.setVoiceTalkPrice(it.voiceTalkPrice) }
                            }
                        )
                        DescriptionDialogs.show(
                            getContext() as FragmentActivity,
                            player,
                            "twilioVoiceTalkDescriptionDialog"
                        )
                    }
                }
            }
        }, itemLabel = { s -> s })
        (context as RxAppCompatActivity).supportFragmentManager
            .beginTransaction()
            .add(selectDialog, "CallTypeSelectDialog")
            .commit()
    }

    private fun onAgreementConfirm(v: View) {
        // Stores the flag so that later layoutForHeight calls keep the block hidden.
        findViewById<LinearLayout>(R.id.layout_agreement).visibility = GONE
        SettingsUtils.putBoolean("agreement.ugc", true)
    }

    private fun requiredStoragePermissions(): Array<String> {
        // From Android Q onward only read access is requested; older versions also ask for write
        // access.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE)
        } else {
            arrayOf(
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE
            )
        }
    }

    fun hidePanel(layout: Boolean = true) {
        // Does nothing when the panel is already closed, so the soft-input mode is left alone.
        if (!isPanelOpen) return
        (context as Activity).window.setSoftInputMode(SOFT_INPUT_ADJUST_RESIZE)
        layoutParams.height = 0
        isPanelOpen = false
        // togglePanel passes false and raises the keyboard straight after, without requesting a
        // layout here.
        if (layout)
            requestLayout()
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        // Inflating with a null parent means the root's own layout_ attributes from the XML are
        // not applied.
        root = LayoutInflater.from(context).inflate(R.layout.layout_attach_view, null)
    }

    fun setEditText(editText: EditText) {
        this.editText = editText
    }

    // Adds the panel while no offset is known yet; afterwards it is laid out again only for a smaller height
    fun setMinScreenHeight(height: Int) {
        // First call, height 1200: topOffset is 0, so root is added and sized. Afterwards the
        // check is against topOffset, not the previous height: 1300 < 1400 sizes again, while 1500
        // does nothing.
        if (height < topOffset) {
            layoutForHeight(height)
        } else if (topOffset == 0) {
            addView(root)
            layoutForHeight(height)
        }
    }

    fun setPresenter(presenter: RoomPresenter) {
        this.presenter = presenter
    }

    /**
     * Returns true only when this call actually closed the panel.
     */
    fun dismissIfOpen(): Boolean {
        val wasOpen = isPanelOpen
        if (wasOpen) hidePanel()
        return wasOpen
    }

    fun showPanel() {
        if (isPanelOpen)
            return

        // panelHeight is still zero before setMinScreenHeight has run, so there is no panel to
        // show yet.
        if (panelHeight == 0) {
            editText?.let { ViewUtils.showKeyboard(it) }
            return
        }

        (context as Activity).window.setSoftInputMode(SOFT_INPUT_ADJUST_NOTHING)
        layoutParams.height = panelHeight
        isPanelOpen = true
        hideKeyboard(context)
        requestLayout()
    }

    fun togglePanel() {
        if (isPanelOpen) {
            hidePanel(false)
            // The panel collapses without a relayout of its own, and the keyboard takes its place.
            editText?.let { ViewUtils.showKeyboard(it) }
        } else {
            showPanel()
        }
    }
}
