/*
 * Logs a warning under WearSync's tag, with the data path and exception, when a watch data push
 * fails.
 */
package life.sigol.parkgolf.wear

import android.util.Log

import com.google.android.gms.tasks.OnFailureListener

/** 전송 실패는 로그만 남긴다. */
internal class PushFailureListener(private val path: String) : OnFailureListener {
    override fun onFailure(e: Exception) {
        Log.w(WearSync.TAG, "워치 전송 실패: $path", e)
    }
}
