/*
 * Declares a destination that accepts whole byte arrays through write.
 */
package app.audio;

public interface ByteSink {
    void write(byte[] buffer);
}
