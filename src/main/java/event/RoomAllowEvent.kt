/*
 * Carries a room id, which may be null.
 */
package event

class RoomAllowEvent(val roomId: Long?)
