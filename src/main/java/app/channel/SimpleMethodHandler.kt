/*
 * Argument handler that reads its arguments through plain MethodArguments.
 */
package app.channel

abstract class SimpleMethodHandler : ArgumentMethodHandler<MethodArguments>(
    ::MethodArguments
)
