/*
 * ListView adapter over an in-memory message list. Every row is one vertical LinearLayout holding
 * one instance of each balloon kind. Binding a row hides every balloon whose acceptsType does not
 * match the message, so a single row view fits any type and recycling needs no view types.
 */
package chat.messages

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.LinearLayout
import base.R
import chat.balloon.BaseBalloon
import chat.balloon.MeAudioBalloon
import chat.balloon.MeFaceTalkBalloon
import chat.balloon.MeImageBalloon
import chat.balloon.MeImageTimeoutBalloon
import chat.balloon.MeTextBalloon
import chat.balloon.MeVideoBalloon
import chat.balloon.MeVoiceTalkBalloon
import chat.balloon.NoticeBalloon
import chat.balloon.OtherAudioBalloon
import chat.balloon.OtherFaceTalkBalloon
import chat.balloon.OtherImageBalloon
import chat.balloon.OtherImageTimeoutBalloon
import chat.balloon.OtherTextBalloon
import chat.balloon.OtherVideoBalloon
import chat.balloon.OtherVoiceTalkBalloon
import kr.pelvara.common.chatting.Message

/** The chat list: each row holds every balloon and shows only the one that accepts its message. */
class MessageAdapter(private val context: Context) : BaseAdapter() {
    /**
     * Pairs each layout with the balloon constructor that finds its views in it; list order is the
     * stacking order inside the row. A message type that no balloon accepts gets an empty row.
     */
    private val balloons: List<Pair<Int, (View, () -> Unit) -> BaseBalloon>> = listOf(
        R.layout.balloon_me_text to ::MeTextBalloon,
        R.layout.balloon_me_image to ::MeImageBalloon,
        R.layout.balloon_me_image_timeout to ::MeImageTimeoutBalloon,
        R.layout.balloon_me_video to ::MeVideoBalloon,
        R.layout.balloon_me_face_talk to ::MeFaceTalkBalloon,
        R.layout.balloon_other_text to ::OtherTextBalloon,
        R.layout.balloon_other_image_timeout to ::OtherImageTimeoutBalloon,
        R.layout.balloon_other_video to ::OtherVideoBalloon,
        R.layout.balloon_other_voice_talk to ::OtherVoiceTalkBalloon,
        R.layout.balloon_other_image to ::OtherImageBalloon,
        R.layout.balloon_me_audio to ::MeAudioBalloon,
        R.layout.balloon_other_audio to ::OtherAudioBalloon,
        R.layout.balloon_other_face_talk to ::OtherFaceTalkBalloon,
        R.layout.balloon_me_voice_talk to ::MeVoiceTalkBalloon,
        R.layout.balloon_notice to ::NoticeBalloon,
    )

    /**
     * add and addAll change the list and redraw it; any other change needs notifyDataSetChanged
     * afterwards.
     */
    val items = mutableListOf<Message>()

    val lastItem get() = items.lastOrNull()

    fun add(message: Message) {
        items.add(message)
        notifyDataSetChanged()
    }

    /**
     * addAll(0, list) puts list before every current item.
     */
    fun addAll(index: Int, messages: List<Message>) {
        items.addAll(index, messages)
        notifyDataSetChanged()
    }

    override fun getCount() = items.size

    override fun getItem(position: Int): Any = items[position]

    /**
     * Ids are positions, so they shift when items are inserted ahead of them.
     */
    override fun getItemId(position: Int) = position.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        // Built once per recycled row: all fifteen layouts are inflated into it, and their
        // balloons are kept in tag, which the cast below relies on.
        val row = convertView ?: LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            // Every balloon gets a callback that redraws this whole adapter.
            tag = balloons.map { (layoutRes, create) ->
                create(LayoutInflater.from(context).inflate(layoutRes, this, false).also(::addView)) { notifyDataSetChanged() }
            }
        }
        val message = items[position]
        @Suppress("UNCHECKED_CAST")
        for (balloon in row.tag as List<BaseBalloon>) {
            // Every balloon is visited on each bind, so a recycled row drops whatever type it
            // showed before.
            val accepts = balloon.acceptsType(message.type)
            balloon.layout.visibility = if (accepts) View.VISIBLE else View.GONE
            if (accepts) balloon.bindMessage(message)
        }
        return row
    }
}
