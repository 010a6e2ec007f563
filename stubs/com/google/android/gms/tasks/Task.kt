// Stand-in for Google Play services' Task API (com.google.android.gms.tasks), which needs the
// Google Play services app these machines lack. Only the members this app calls: a Task completes
// once and then calls its success or failure listeners, and its complete listeners.
package com.google.android.gms.tasks

fun interface OnSuccessListener<T> {
    fun onSuccess(result: T)
}

fun interface OnFailureListener {
    fun onFailure(e: Exception)
}

fun interface OnCompleteListener<T> {
    fun onComplete(task: Task<T>)
}

class Task<T> {
    private var complete = false
    private var result: T? = null
    private var exception: Exception? = null
    private val listeners = mutableListOf<(Task<T>) -> Unit>()

    val isSuccessful: Boolean get() = complete && exception == null

    fun addOnSuccessListener(listener: OnSuccessListener<T>): Task<T> = listen {
        @Suppress("UNCHECKED_CAST")
        if (it.exception == null) listener.onSuccess(it.result as T)
    }

    fun addOnFailureListener(listener: OnFailureListener): Task<T> = listen {
        it.exception?.let(listener::onFailure)
    }

    fun addOnCompleteListener(listener: OnCompleteListener<T>): Task<T> = listen(listener::onComplete)

    private fun listen(listener: (Task<T>) -> Unit): Task<T> {
        // Listeners run at once on the calling thread, unlike the real Task, which calls them on
        // the main thread.
        if (complete) listener(this) else listeners += listener
        return this
    }

    /** Completes with [value]; a task that is already complete stays as it is. */
    internal fun succeed(value: T) = finish(value, null)

    internal fun fail(e: Exception) = finish(null, e)

    private fun finish(value: T?, e: Exception?) {
        if (complete) return
        complete = true
        result = value
        exception = e
        listeners.forEach { it(this) }
        listeners.clear()
    }
}
