package net.pelvevik.android.core.modules;

/**
 * Marker interface for indicating what type of objects can be transferred.
 */
public interface Transferable {
}
