package net.pelvevik.android.core;

/**
 * A record whose toString() result is the text that gets sent.
 */
public interface GeneratedData {
    public int getSequenceNumber();

    /**
     * @return String representation of data after conversion if required
     */
    @Override
    public String toString();
}
