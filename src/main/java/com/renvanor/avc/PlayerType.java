package com.renvanor.avc;

/**
 * How the audio screens play remote tracks: streamed, or downloaded into the cache first.
 */
public enum PlayerType {
    STREAM,
    DOWNLOAD
}
