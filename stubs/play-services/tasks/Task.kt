// Stands in for Google Play services' com.google.android.gms.tasks.Task (play-services-tasks): an already
// finished task whose listeners run later on the main looper, as the real Task calls them. Only the members
// that the app calls.
package com.google.android.gms.tasks

import android.os.Handler
import android.os.Looper

class Task<TResult> private constructor(private val result: TResult?, private val failure: Exception?) {

    /** Posts [listener] to the main looper when the task succeeded. */
    fun addOnSuccessListener(listener: OnSuccessListener<TResult>): Task<TResult> {
        @Suppress("UNCHECKED_CAST")
        if (failure == null) post { listener.onSuccess(result as TResult) }
        return this
    }

    /** Posts [listener] to the main looper when the task failed. */
    fun addOnFailureListener(listener: OnFailureListener): Task<TResult> {
        failure?.let { post { listener.onFailure(it) } }
        return this
    }

    private fun post(action: () -> Unit) {
        Handler(Looper.getMainLooper()).post(action)
    }

    internal companion object {
        fun <T> succeeded(result: T): Task<T> = Task(result, null)
        fun <T> failed(failure: Exception): Task<T> = Task(null, failure)
    }
}

fun interface OnSuccessListener<in TResult> {
    fun onSuccess(result: TResult)
}

fun interface OnFailureListener {
    fun onFailure(e: Exception)
}
