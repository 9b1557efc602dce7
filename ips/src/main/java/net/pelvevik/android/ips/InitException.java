/*
 * Checked exception without a message, thrown when creating the native engine handle fails.
 */
package net.pelvevik.android.ips;

final class InitException extends Exception {
    InitException() {
    }
}
