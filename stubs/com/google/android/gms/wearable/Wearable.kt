// Stand-in for Google Play services' Wearable data layer (com.google.android.gms.wearable), a
// client of the Google Play services app and the paired watch, which these machines lack. Only the
// members this app calls: an in-process data layer that keeps put items by path, so the watch
// side can read them back; messages from the watch come in by calling the listener service, as
// the host does; the connected nodes are a list the host side sets (empty: no watch).
package com.google.android.gms.wearable

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import com.google.android.gms.tasks.Task

class DataMap {
    private val values = mutableMapOf<String, Any>()

    fun putAll(other: DataMap) = values.putAll(other.values)
    fun putString(key: String, value: String) = values.put(key, value)
    fun putInt(key: String, value: Int) = values.put(key, value)
    fun putLong(key: String, value: Long) = values.put(key, value)
    fun putDouble(key: String, value: Double) = values.put(key, value)
    fun putIntegerArrayList(key: String, value: ArrayList<Int>) = values.put(key, ArrayList(value))

    fun getString(key: String): String? = values[key] as? String
    fun getInt(key: String, default: Int): Int = values[key] as? Int ?: default
    fun getLong(key: String, default: Long): Long = values[key] as? Long ?: default
    fun getDouble(key: String, default: Double): Double = values[key] as? Double ?: default
    @Suppress("UNCHECKED_CAST")
    fun getIntegerArrayList(key: String): ArrayList<Int>? = (values[key] as? ArrayList<Int>)?.let(::ArrayList)
}

class PutDataRequest internal constructor(val path: String, val dataMap: DataMap) {
    /** Items reach the in-process watch side at once: urgent or not is the same here. */
    fun setUrgent(): PutDataRequest = this
}

class PutDataMapRequest private constructor(private val path: String) {
    val dataMap = DataMap()

    fun asPutDataRequest() = PutDataRequest(path, DataMap().apply { putAll(dataMap) })

    companion object {
        fun create(path: String) = PutDataMapRequest(path)
    }
}

class DataClient internal constructor() {
    /**
     * Returns the request itself, and getDataItem takes a path and returns the item directly,
     * whereas the real client returns Tasks of DataItem and reads items by Uri.
     */
    fun putDataItem(request: PutDataRequest): Task<PutDataRequest> {
        Wearable.items[request.path] = request
        return Task<PutDataRequest>().apply { succeed(request) }
    }

    /** The watch side's read: the item last put at [path], or null. */
    fun getDataItem(path: String): PutDataRequest? = Wearable.items[path]
}

data class Node(val id: String, val displayName: String)

class NodeClient internal constructor() {
    val connectedNodes: Task<List<Node>>
        get() = Task<List<Node>>().apply { succeed(Wearable.connectedNodes.toList()) }
}

class MessageEvent(val path: String, val data: ByteArray)

abstract class WearableListenerService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null

    open fun onMessageReceived(event: MessageEvent) {}
}

object Wearable {
    internal val items = mutableMapOf<String, PutDataRequest>()

    /** Set by the host side: the watches connected now. */
    val connectedNodes = mutableListOf<Node>()

    fun getDataClient(context: Context) = DataClient()

    fun getNodeClient(context: Context) = NodeClient()
}
