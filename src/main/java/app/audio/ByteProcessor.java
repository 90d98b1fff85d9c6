/*
 * Declares a reader that takes a buffer and a length and returns an int.
 */
package app.audio;

public interface ByteProcessor {
    int read(byte[] buffer, int length);
}
