/*
 * Describes a room and its partner, and passes between screens as a Parcelable. writeToParcel and
 * createFromParcel must keep the same field order, writing booleans as 1 or 0 and the gender as
 * its enum name. Only allow can change after creation.
 */
package kr.pelvara.common.room

import android.os.Parcel
import android.os.Parcelable
import kr.pelvara.common.Gender

/** A chat room with its partner, as the server lists it and as RoomActivity receives it. */
class RoomDto(
    val roomId: Long,
    var allow: Boolean,
    val master: Boolean,
    val userId: Long,
    val nickname: String?,
    val avatarLink: String?,
    val gender: Gender,
    val otherFcmToken: String?,
    val otherClientType: String?
) : Parcelable {

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeLong(roomId)
        parcel.writeInt(if (allow) 1 else 0)
        parcel.writeInt(if (master) 1 else 0)
        parcel.writeLong(userId)
        parcel.writeString(nickname)
        parcel.writeString(avatarLink)
        // Read back with Gender.valueOf, so the name written must still be a constant when it is
        // read.
        parcel.writeString(gender.name)
        parcel.writeString(otherFcmToken)
        parcel.writeString(otherClientType)
    }

    override fun describeContents() = 0

    /**
     * A companion named CREATOR compiles to the static CREATOR field that Parcelable lookups
     * require.
     */
    companion object CREATOR : Parcelable.Creator<RoomDto> {
        /**
         * Reads in exactly the order writeToParcel writes; the !! holds because gender is never
         * written as null.
         */
        override fun createFromParcel(parcel: Parcel) = RoomDto(
            parcel.readLong(), parcel.readInt() == 1, parcel.readInt() == 1, parcel.readLong(),
            parcel.readString(), parcel.readString(), Gender.valueOf(parcel.readString()!!),
            parcel.readString(), parcel.readString()
        )

        override fun newArray(size: Int) = arrayOfNulls<RoomDto>(size)
    }
}
