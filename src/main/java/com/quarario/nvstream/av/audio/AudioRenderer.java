package com.quarario.nvstream.av.audio;

/**
 * What plays a stream's sound. Nothing calls a member of it yet.
 */
public interface AudioRenderer {
}
