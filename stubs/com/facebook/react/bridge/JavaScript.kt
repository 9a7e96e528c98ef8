// Stand-in for the app's JavaScript side (React Native's bridge as JavaScript sees it): calls a native module's
// @ReactMethod by the module's JS name with JavaScript values converted as React Native converts them, answers
// with a JsPromise, and records what DeviceEventEmitter listeners receive.
package com.facebook.react.bridge

import android.app.Activity
import com.facebook.react.ReactApplication
import java.lang.reflect.InvocationTargetException
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/** One event as a DeviceEventEmitter listener gets it: the name and the payload as JavaScript values. */
data class JsEvent(val name: String, val data: Any?) {
  override fun toString() = "$name ${JavaScript.stringify(data)}"
}

class JavaScript(private val context: ReactApplicationContext) {
  /** Every event emitted so far, in order. */
  val events: MutableList<JsEvent> = CopyOnWriteArrayList()
  private val listeners = CopyOnWriteArrayList<(JsEvent) -> Unit>()

  /** Like DeviceEventEmitter.addListener, for every event name. */
  fun addListener(listener: (JsEvent) -> Unit) {
    listeners += listener
  }

  /** The payloads of the events with this name, in order. */
  fun events(name: String): List<Any?> = events.filter { it.name == name }.map { it.data }

  /** The JS names of the registered native modules (NativeModules' keys). */
  val moduleNames: Set<String> get() = context.nativeModules.keys

  /** The native module object registered under a JS name. */
  fun module(name: String): NativeModule = context.nativeModules[name] ?: throw IllegalArgumentException("No native module $name")

  fun deliver(eventName: String, data: Any?) {
    val event = JsEvent(eventName, toJs(data))
    events += event
    listeners.forEach { it(event) }
  }

  /**
   * NativeModules[module][method](...args) on the calling thread. args are JavaScript values: String, Number,
   * Boolean, null or Map (object; its values may also be List arrays). A method without a Promise parameter gives a
   * JsPromise that never settles. An exception thrown by the method propagates, as it would crash the app.
   */
  fun call(module: String, method: String, vararg args: Any?): JsPromise {
    val target = module(module)
    val m = target.javaClass.methods.singleOrNull { it.name == method && it.isAnnotationPresent(ReactMethod::class.java) }
      ?: throw IllegalArgumentException("$module.$method is not a @ReactMethod")
    val types = m.parameterTypes
    val promise = JsPromise()
    val withPromise = types.lastOrNull() == Promise::class.java
    val jsCount = if (withPromise) types.size - 1 else types.size
    require(args.size == jsCount) { "$module.$method got ${args.size} arguments, expected $jsCount" }
    val native = Array<Any?>(types.size) { i -> if (i == jsCount) promise else fromJs(args[i], types[i], "$module.$method") }
    try {
      m.invoke(target, *native)
    } catch (e: InvocationTargetException) {
      throw e.targetException
    }
    return promise
  }

  companion object {
    /** The JavaScript side of the context the activity's host runs. */
    @JvmStatic
    fun of(activity: Activity): JavaScript =
      checkNotNull((activity.application as ReactApplication).reactNativeHost.currentReactContext) {
        "The React host is not running"
      }.javaScript

    private fun fromJs(value: Any?, type: Class<*>, where: String): Any? {
      if (value == null) {
        require(!type.isPrimitive) { "$where: null cannot be converted to $type" }
        return null
      }
      return when (type) {
        String::class.java -> value as String
        Double::class.javaPrimitiveType -> (value as Number).toDouble()
        Int::class.javaPrimitiveType -> (value as Number).toDouble().toInt()
        Boolean::class.javaPrimitiveType -> value as Boolean
        ReadableMap::class.java -> toNative(value as Map<*, *>)
        else -> throw IllegalArgumentException("$where: cannot convert to $type")
      }
    }

    private fun toNative(value: Any?): Any? = when (value) {
      is Map<*, *> -> WritableNativeMap().also { map -> value.forEach { (k, v) -> map.values[k as String] = toNative(v) } }
      is List<*> -> WritableNativeArray().also { array -> value.forEach { array.values += toNative(it) } }
      is Number -> value.toDouble()
      else -> value
    }

    /** A native value (WritableMap, WritableArray, number, ...) as JavaScript receives it. */
    @JvmStatic
    fun toJs(value: Any?): Any? = when (value) {
      null, is String, is Boolean -> value
      is Number -> value.toDouble()
      is WritableNativeMap -> value.values.mapValuesTo(LinkedHashMap()) { toJs(it.value) }
      is WritableNativeArray -> value.values.map { toJs(it) }
      else -> throw IllegalArgumentException("Cannot hand ${value.javaClass.name} to JavaScript")
    }

    /** JSON.stringify of a JavaScript value. */
    @JvmStatic
    fun stringify(value: Any?): String = when (value) {
      null -> "null"
      is String -> buildString {
        append('"')
        value.forEach { c ->
          when {
            c == '"' || c == '\\' -> append('\\').append(c)
            c == '\n' -> append("\\n")
            c < ' ' -> append(String.format("\\u%04x", c.code))
            else -> append(c)
          }
        }
        append('"')
      }
      is Double -> if (value % 1.0 == 0.0 && Math.abs(value) < 1e15) value.toLong().toString() else value.toString()
      is Map<*, *> -> value.entries.joinToString(",", "{", "}") { stringify(it.key as String) + ":" + stringify(it.value) }
      is List<*> -> value.joinToString(",", "[", "]") { stringify(it) }
      else -> value.toString()
    }
  }
}

/** The JavaScript Promise of one native call: settled once by resolve or reject; later calls are only counted. */
class JsPromise : Promise {
  private val latch = CountDownLatch(1)
  @Volatile var settled = 0
    private set
  @Volatile var isResolved = false
    private set
  /** The resolved value as a JavaScript value. */
  @Volatile var value: Any? = null
    private set
  /** For a rejection: error.code, error.message, error.userInfo (a JavaScript object or null). */
  @Volatile var code: String? = null
    private set
  @Volatile var message: String? = null
    private set
  @Volatile var userInfo: Any? = null
    private set

  val isSettled: Boolean get() = latch.count == 0L

  @Synchronized
  private fun settle(block: () -> Unit) {
    settled++
    if (settled > 1) return
    block()
    latch.countDown()
  }

  override fun resolve(value: Any?) = settle { this.value = JavaScript.toJs(value); isResolved = true }

  override fun reject(code: String?, message: String?) = reject(code, message, null, null)

  override fun reject(code: String?, throwable: Throwable?) = reject(code, null, throwable, null)

  override fun reject(code: String?, message: String?, throwable: Throwable?) = reject(code, message, throwable, null)

  override fun reject(code: String?, message: String?, userInfo: WritableMap?) = reject(code, message, null, userInfo)

  private fun reject(code: String?, message: String?, throwable: Throwable?, userInfo: WritableMap?) = settle {
    this.code = code
    this.message = message ?: throwable?.message
    this.userInfo = JavaScript.toJs(userInfo)
  }

  /**
   * Waits until settled, running idle (e.g. Robolectric's main-looper idle) between checks, so work posted to the
   * main thread can run. The generous limit only turns a promise that never settles into a failure.
   */
  fun await(idle: Runnable): JsPromise {
    val end = System.currentTimeMillis() + 120_000
    while (!latch.await(10, TimeUnit.MILLISECONDS)) {
      idle.run()
      check(System.currentTimeMillis() < end) { "Promise not settled within 120 s" }
    }
    return this
  }

  override fun toString() = when {
    !isSettled -> "pending"
    isResolved -> "resolved ${JavaScript.stringify(value)}"
    else -> "rejected $code: $message"
  }
}
