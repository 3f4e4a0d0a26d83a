package com.dordevo.urdutafsir;

/**
 * How remote tracks are played: streamed, or downloaded first.
 */
public enum StreamMode {
    STREAM,
    DOWNLOAD
}
