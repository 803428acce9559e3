/*
 * Holds only a room id, for subscribers that select events by their class.
 */
package app.event

class FriendAddedEvent(val roomId: Int)
