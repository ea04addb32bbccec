/*
 * Static factories hand out the Android audio renderer and crypto provider behind generic
 * interfaces. Each call builds a new instance, and the crypto provider needs a Context.
 */
package com.quarario.binding;

import android.content.Context;

import com.quarario.binding.audio.AndroidAudioRenderer;
import com.quarario.binding.crypto.AndroidCryptoProvider;
import com.quarario.nvstream.av.audio.AudioRenderer;
import com.quarario.nvstream.http.LimelightCryptoProvider;

public class PlatformBinding {
    public static AudioRenderer getAudioRenderer() {
        return new AndroidAudioRenderer();
    }

    public static LimelightCryptoProvider getCryptoProvider(Context context) {
        return new AndroidCryptoProvider(context);
    }


}
