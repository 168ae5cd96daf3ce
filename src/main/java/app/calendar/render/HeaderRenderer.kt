/*
 * An empty interface: it declares no members for implementers.
 */
package app.calendar.render

interface HeaderRenderer
