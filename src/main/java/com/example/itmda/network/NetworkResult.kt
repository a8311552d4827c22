/*
 * Wraps a call's outcome in three cases. With out T and Nothing, one Exception value serves as a
 * result of any type.
 */
package com.example.itmda.network

/**
 * Error is an expected failure with a message for the user and the HTTP status, if any, in code.
 * Exception wraps an unexpected throwable.
 */
sealed class NetworkResult<out T> {
    data class Success<T>(val data: T) : NetworkResult<T>()

    data class Error<T>(
        val message: String,
        val code: Int? = null
    ) : NetworkResult<T>()

    data class Exception(val throwable: Throwable) : NetworkResult<Nothing>()
}
