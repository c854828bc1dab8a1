// Stand-in for com.androidnetworking.error.ANError: a failed request.
package com.androidnetworking.error

/** errorBody is the reply's body, or null when no reply came; errorDetail is what went wrong. */
class ANError(val errorBody: String?, val errorDetail: String) : Exception(errorDetail)
