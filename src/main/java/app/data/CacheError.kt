package app.data

/**
 * The cache's errors; callers send the ordinal to Dart as the error code, so the order is fixed.
 */
enum class CacheError {
    NOT_FOUND,
    LOAD_FAILED,
    SAVE_FAILED,
    DELETE_FAILED,
    OPEN_DATABASE_FAILED,
    UNKNOWN,
}
