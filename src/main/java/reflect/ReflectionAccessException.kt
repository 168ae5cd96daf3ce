package reflect

/** Wraps an [IllegalAccessException]. */
class ReflectionAccessException(cause: IllegalAccessException) : Exception(cause)
