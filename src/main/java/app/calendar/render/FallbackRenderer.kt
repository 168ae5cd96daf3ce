/*
 * Combines CanvasPainter helpers with the HeaderRenderer role.
 */
package app.calendar.render

class FallbackRenderer : CanvasPainter(), HeaderRenderer {

}
