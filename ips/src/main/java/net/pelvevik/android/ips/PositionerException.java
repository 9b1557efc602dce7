package net.pelvevik.android.ips;

/**
 * Exception that signals the positioner could not be created
 */
class PositionerException extends Exception {
}
