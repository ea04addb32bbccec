package com.quarario.binding.audio;

import com.quarario.nvstream.av.audio.AudioRenderer;

/**
 * An audio renderer is a device (the phone's sound output); this is a plain stand-in of it.
 * Nothing calls a member of it, so it plays nothing.
 */
public class AndroidAudioRenderer implements AudioRenderer {
}
