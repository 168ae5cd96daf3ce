package app.calendar.render

/**
 * An empty interface: it declares no members for implementers.
 */
interface TrackDrawer
