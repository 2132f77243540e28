/*
 * Keeps up to maxSize released objects in an array used as a stack, so acquire returns the most
 * recently released one, or null when empty; release throws on an object already pooled and
 * returns false when full.
 */
package app.pool

import androidx.core.util.Pools

internal open class ObjectPool(maxSize: Int) : Pools.Pool<Any> {
    val items: Array<Any?>

    // Number of pooled items; also the index of the next free slot
    var size: Int = 0

    init {
        require(maxSize > 0) { "The max pool size must be > 0" }
        items = arrayOfNulls<Any?>(maxSize)
    }

    override fun acquire(): Any? {
        return if (size > 0) {
            val lastPooledIndex = size - 1
            val instance = items[lastPooledIndex]
            // Clearing the slot keeps the pool from holding objects it has handed out.
            items[lastPooledIndex] = null
            size--
            instance
        } else {
            null
        }
    }

    override fun release(instance: Any): Boolean {
        if (contains(instance)) {
            throw IllegalStateException("Already in the pool!")
        }
        if (size < items.size) {
            items[size] = instance
            size++
            return true
        }
        return false
    }

    operator fun contains(element: Any?): Boolean {
        var i = 0
        while (i < size) {
            // === compares identity, so an equal but distinct object counts as not pooled.
            if (items[i] === element) {
                return true
            }
            i++
        }
        return false
    }
}
