// Stand-in for Firebase Realtime Database's Android client, which can't be had here: the members that
// the app calls or implements, with the real client's signatures, on one in-memory tree per app process.
// -Dfirebase.seed=FILE starts the tree from a JSON file and prints each write.
package com.google.firebase.database

import android.app.ActivityThread
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.io.File
import java.util.WeakHashMap
import org.json.JSONObject

/**
 * Keeps one JSON tree per application process under an empty root key, and runs every read, write,
 * listener and transaction at once on the calling thread, while the real client syncs with a
 * server and calls back later on the main thread. A write takes each listener's snapshot first,
 * stores the value with server placeholders resolved, then notifies only listeners whose data
 * changed.
 */
class FirebaseDatabase private constructor() {
    private val seed = System.getProperty("firebase.seed")
    private val tree = JSONObject().put("", JSONObject(seed?.let { File(it).readText() } ?: "{}"))
    private val listeners = mutableListOf<Pair<List<String>, Any>>()

    /**
     * Does nothing here; the real client turns on on-disk caching.
     */
    fun setPersistenceEnabled(enabled: Boolean) {}

    fun getReference(path: String) = DatabaseReference(this, names(path))

    private fun read(path: List<String>): Any? = path.fold<String, Any?>(tree) { node, key -> (node as? JSONObject)?.opt(key) }

    @Synchronized
    internal fun snapshot(path: List<String>) = DataSnapshot(path.lastOrNull(), copy(read(listOf("") + path)))

    @Synchronized
    internal fun write(path: List<String>, value: Any?) {
        val before = listeners.map { snapshot(it.first) }
        val parent = (listOf("") + path).dropLast(1).fold(tree) { node, key -> node.optJSONObject(key) ?: JSONObject().also { node.put(key, it) } }
        val key = path.lastOrNull() ?: ""
        parent.put(key, resolve(value, parent.opt(key)))
        if (seed != null) println("/${path.joinToString("/")} = ${parent.opt(key)}")
        listeners.toList().forEachIndexed { i, (at, listener) -> fire(at, listener, before[i]) }
    }

    @Synchronized
    internal fun listen(path: List<String>, listener: Any) {
        listeners += path to listener
        fire(path, listener, null)
    }

    @Synchronized
    internal fun unlisten(listener: Any) = listeners.removeAll { it.second === listener }

    @Synchronized
    internal fun transact(path: List<String>, handler: Transaction.Handler) {
        val box = JSONObject().put("", snapshot(path).value)
        // The handler runs just once here; the real client may run it again when the server value
        // differs.
        val committed = handler.doTransaction(MutableData(box, "")).success
        if (committed) write(path, box.opt(""))
        handler.onComplete(null, committed, snapshot(path))
    }

    /** Tells a listener what changed at its path since old; with no old, it was just added. */
    private fun fire(path: List<String>, listener: Any, old: DataSnapshot?) {
        val now = snapshot(path)
        if (old != null && "${old.value}" == "${now.value}") return
        if (listener is ValueEventListener) listener.onDataChange(now)
        if (listener !is ChildEventListener) return
        val was = (old?.children ?: emptyList()).associateBy { it.key }
        for (child in now.children) {
            val previous = was[child.key]
            // previousChildName is always null here, and onChildMoved and onCancelled are never
            // called, unlike the real client, which passes the preceding sibling's key.
            if (previous == null) listener.onChildAdded(child, null)
            else if ("${previous.value}" != "${child.value}") listener.onChildChanged(child, null)
        }
        val keys = now.children.map { it.key }.toSet()
        was.values.filter { it.key !in keys }.forEach { listener.onChildRemoved(it) }
    }

    companion object {
        private val instances = WeakHashMap<Any, FirebaseDatabase>()

        @JvmStatic
        fun getInstance(): FirebaseDatabase = synchronized(instances) {
            instances.getOrPut(ActivityThread.currentApplication()) { FirebaseDatabase() }
        }
    }
}

internal fun names(path: String) = path.split('/').filter { it.isNotEmpty() }

private fun copy(value: Any?) = if (value is JSONObject) JSONObject(value.toString()) else value

/** Maps become JSON objects; ServerValue placeholders take their value against the one they replace. */
internal fun resolve(value: Any?, old: Any?): Any? = when {
    value == ServerValue.TIMESTAMP -> System.currentTimeMillis()
    value !is Map<*, *> -> value
    value[".sv"] is Map<*, *> -> ((old as? Number)?.toDouble() ?: 0.0) + ((value[".sv"] as Map<*, *>)["increment"] as Number).toDouble()
    else -> JSONObject().apply { value.forEach { (k, v) -> put("$k", resolve(v, (old as? JSONObject)?.opt("$k"))) } }
}

/**
 * Only numbers are converted; other values come back as stored, where the real client maps them
 * into the requested class.
 */
@Suppress("UNCHECKED_CAST")
internal fun <T> convert(value: Any?, valueType: Class<T>): T? = when {
    value == null || value == JSONObject.NULL -> null
    value !is Number -> value
    valueType == Double::class.java || valueType == Double::class.javaObjectType -> value.toDouble()
    valueType == Long::class.java || valueType == Long::class.javaObjectType -> value.toLong()
    else -> value
} as T?

class DatabaseReference internal constructor(private val db: FirebaseDatabase, private val path: List<String>) {
    val key: String? get() = path.lastOrNull()

    fun child(pathString: String) = DatabaseReference(db, path + names(pathString))

    fun setValue(value: Any?): Task<Void> {
        db.write(path, value)
        return Tasks.forResult(null)
    }

    fun removeValue() = setValue(null)

    fun addValueEventListener(listener: ValueEventListener) = listener.also { db.listen(path, it) }

    fun addChildEventListener(listener: ChildEventListener) = listener.also { db.listen(path, it) }

    fun removeEventListener(listener: ValueEventListener) = db.unlisten(listener)

    fun removeEventListener(listener: ChildEventListener) = db.unlisten(listener)

    fun addListenerForSingleValueEvent(listener: ValueEventListener) = listener.onDataChange(db.snapshot(path))

    fun runTransaction(handler: Transaction.Handler) = db.transact(path, handler)
}

class DataSnapshot internal constructor(val key: String?, val value: Any?) {
    val children: Iterable<DataSnapshot> get() = (value as? JSONObject)?.keys()?.asSequence()?.map { child(it) }?.toList().orEmpty()

    fun child(path: String) = DataSnapshot(path, (value as? JSONObject)?.opt(path))

    fun exists() = value != null

    fun <T> getValue(valueType: Class<T>): T? = convert(value, valueType)
}

class MutableData internal constructor(private val parent: JSONObject, private val key: String) {
    var value: Any?
        get() = parent.opt(key)
        set(value) { parent.put(key, resolve(value, parent.opt(key))) }

    fun child(path: String) = MutableData(parent.optJSONObject(key) ?: JSONObject().also { parent.put(key, it) }, path)

    fun <T> getValue(valueType: Class<T>): T? = convert(value, valueType)
}

class Transaction {
    class Result internal constructor(internal val success: Boolean)

    interface Handler {
        fun doTransaction(currentData: MutableData): Result
        fun onComplete(error: DatabaseError?, committed: Boolean, currentData: DataSnapshot?)
    }

    companion object {
        @JvmStatic fun success(resultData: MutableData) = Result(true)
        @JvmStatic fun abort() = Result(false)
    }
}

object ServerValue {
    @JvmField val TIMESTAMP: Map<String, String> = mapOf(".sv" to "timestamp")

    @JvmStatic fun increment(delta: Double): Any = mapOf(".sv" to mapOf("increment" to delta))
}

class DatabaseError internal constructor(val message: String)

interface ValueEventListener {
    fun onDataChange(snapshot: DataSnapshot)
    fun onCancelled(error: DatabaseError)
}

interface ChildEventListener {
    fun onChildAdded(snapshot: DataSnapshot, previousChildName: String?)
    fun onChildChanged(snapshot: DataSnapshot, previousChildName: String?)
    fun onChildRemoved(snapshot: DataSnapshot)
    fun onChildMoved(snapshot: DataSnapshot, previousChildName: String?)
    fun onCancelled(error: DatabaseError)
}
