package net.pelvevik.android.core.internal;

/**
 * Data produced by the SDK that carries a sequence number.
 */
public interface GeneratedData {
    int getSequenceNumber();

    @Override
    public String toString();
}
