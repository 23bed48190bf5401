/*
 * A growable byte buffer that doubles its array when full, starting at 16 slots or more, and whose
 * toByteArray returns a copy trimmed to size.
 */
package cat.xoriguer.lectura.formats

// --- Buffers i utilitats -------------------------------------------------

class ByteArrayBuilder(capacitat: Int = 1024) {
    private var buf = ByteArray(maxOf(16, capacitat))
    var size = 0
        private set
    fun add(v: Int) {
        if (size == buf.size) buf = buf.copyOf(buf.size * 2)
        buf[size++] = v.toByte()
    }
    /**
     * Masks to 0..255, so a stored -1 reads back as 255.
     */
    operator fun get(i: Int): Int = buf[i].toInt() and 0xFF
    fun append(x: ByteArray) {
        if (size + x.size > buf.size) buf = buf.copyOf(maxOf(buf.size * 2, size + x.size))
        x.copyInto(buf, size)
        size += x.size
    }
    fun toByteArray(): ByteArray = buf.copyOf(size)
}
