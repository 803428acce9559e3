package event

/** The list of rooms changed: one was allowed or left. */
class RoomChangedEvent
