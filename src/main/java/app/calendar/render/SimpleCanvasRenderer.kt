package app.calendar.render

/**
 * Takes on the CanvasPainter helpers and adds no drawing of its own.
 */
class SimpleCanvasRenderer : CanvasPainter(), TrackDrawer {

    companion object {
    }
}
