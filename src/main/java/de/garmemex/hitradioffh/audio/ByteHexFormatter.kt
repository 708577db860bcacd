/*
 * Formats one byte as exactly two lowercase hex digits, negatives included.
 */
package de.garmemex.hitradioffh.audio

internal object ByteHexFormatter : (Byte) -> CharSequence {
    override fun invoke(byte: Byte): CharSequence = java.lang.String.format("%02x", byte)
}
