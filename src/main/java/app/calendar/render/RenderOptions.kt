/*
 * Drawing toggles read on each render; map and track start on, VDOT off.
 */
package app.calendar.render

class RenderOptions {
    var mapEnabled: Boolean = true
    var trackEnabled: Boolean = true
    var vdotEnabled: Boolean = false
}
