package app.http

/** One page of a list: its items, and whether later or earlier pages remain. */
class PageData<T>(val items: List<T>, val hasNext: Boolean, val hasPrevious: Boolean)
