/**
 * Stand-in for ExoPlayer 2.7 ExoPlaybackException (no served version has the API this app calls):
 * an error that stopped playback, with the kind of failure and its cause.
 */
package com.google.android.exoplayer2;

import java.io.IOException;

public final class ExoPlaybackException extends Exception {
    /** The media could not be loaded. */
    public static final int TYPE_SOURCE = 0;
    /** A renderer failed. */
    public static final int TYPE_RENDERER = 1;
    /** Something unexpected went wrong. */
    public static final int TYPE_UNEXPECTED = 2;

    public final int type;

    private ExoPlaybackException(int type, Throwable cause) {
        super(cause);
        this.type = type;
    }

    public static ExoPlaybackException createForSource(IOException cause) {
        return new ExoPlaybackException(TYPE_SOURCE, cause);
    }

    public IOException getSourceException() {
        return (IOException) causeOf(TYPE_SOURCE);
    }

    public Exception getRendererException() {
        return (Exception) causeOf(TYPE_RENDERER);
    }

    public RuntimeException getUnexpectedException() {
        return (RuntimeException) causeOf(TYPE_UNEXPECTED);
    }

    private Throwable causeOf(int expectedType) {
        if (type != expectedType) {
            throw new IllegalStateException("Error of type " + type + ", not " + expectedType);
        }
        return getCause();
    }
}
