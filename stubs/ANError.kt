// Stand-in for com.androidnetworking.error.ANError: a failed request.
package com.androidnetworking.error

class ANError(private val body: String?, private val detail: String) : Exception(detail) {
    /** The reply's body, or null when no reply came. */
    fun a() = body

    /** What went wrong. */
    fun b() = detail
}
