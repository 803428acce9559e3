/*
 * Holds the partner's fields as public statics with no instances; every getter reads one field
 * directly, so each value lasts until it is reassigned.
 */
package session;

/**
 * The partner of the room that is open now. RoomActivity fills it while it lives and clears it in
 * onDestroy; MessageUtils reads it to address each message.
 */
public final class Player {
    public static String otherFcmToken;
    public static String otherClientType;
    public static Long userId;
    public static String nickname;
    public static String avatarLink;
    public static String gender;
    public static Long roomId;

    private Player() {
    }

    public static String getOtherToken() {
        return otherFcmToken;
    }

    public static String getOtherClientType() {
        return otherClientType;
    }

    /** The room with the partner; the API names it roomId. */
    public static Long getOtherId() {
        return roomId;
    }

    /**
     * Unboxes userId, so userId must be set before this is called.
     */
    public static long getOtherUserId() {
        return userId;
    }
}
