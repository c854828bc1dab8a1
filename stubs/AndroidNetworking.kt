// Stand-in for com.androidnetworking (a networking library that no registry serves): a real form POST
// over OkHttp off the main thread, its JSON reply handed to the listener on the main thread.
package com.androidnetworking

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.JSONObjectRequestListener
import com.androidnetworking.common.Priority
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.json.JSONObject

object AndroidNetworking {
    private var client = OkHttpClient()

    /** Every later request goes through okHttpClient, so a run can point the app at this machine. */
    fun initialize(context: Context, okHttpClient: OkHttpClient) {
        client = okHttpClient
    }

    fun post(url: String) = PostRequestBuilder(url)

    class PostRequestBuilder(url: String) {
        private val request = Request.Builder().url(url)
        private val form = FormBody.Builder()

        /** The form's fields. */
        fun addBodyParameter(params: Map<String, String>) = apply { params.forEach { (name, value) -> form.add(name, value) } }

        /** A header; a null value sends none. */
        fun addHeaders(name: String, value: String?) = apply { if (value != null) request.header(name, value) }

        /** Kept for the callers' form: one request at a time has nothing to be ordered against. */
        fun setPriority(priority: Priority) = this

        fun build() = ANRequest(request.post(form.build()).build())
    }

    class ANRequest(private val request: Request) {
        fun getAsJSONObject(listener: JSONObjectRequestListener) {
            client.newCall(request).enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    // The detail carries the exception text after "connectionError:", whereas the
                    // library gives "connectionError" alone.
                    onMainThread { listener.onError(ANError(null, "connectionError: $e")) }
                }

                override fun onResponse(call: Call, response: Response) {
                    val body = response.use { it.body?.string() ?: "" }
                    // A 2xx body that is not JSON is reported here as "HTTP 200"; the library
                    // reports it as a parse error.
                    val json = if (response.isSuccessful) runCatching { JSONObject(body) }.getOrNull() else null
                    onMainThread {
                        if (json != null) listener.onResponse(json)
                        else listener.onError(ANError(body, "HTTP ${response.code}"))
                    }
                }
            })
        }

        private fun onMainThread(block: () -> Unit) {
            Handler(Looper.getMainLooper()).post(block)
        }
    }
}
