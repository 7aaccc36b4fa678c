/*
 * Stand-in for the phone's Opus decoder (a MediaCodec, here Robolectric's codec shadow): each input
 * buffer is one Opus packet, decoded with the concentus library into 16-bit PCM in native order.
 */
package stubs.media;

import android.media.MediaFormat;
import android.view.Surface;
import android.media.MediaCrypto;

import io.github.jaredmdobson.concentus.OpusDecoder;
import io.github.jaredmdobson.concentus.OpusException;

import org.robolectric.shadows.ShadowMediaCodec;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public final class OpusDecoding implements ShadowMediaCodec.CodecConfig.Codec {

    /** 120 ms, the longest an Opus packet lasts, at 48 kHz. */
    private static final int MOST_SAMPLES = 5760;

    /** One codec decodes on one thread; the codec shadow shares this object among all of them. */
    private final ThreadLocal<OpusDecoder> decoder = new ThreadLocal<>();
    private final ThreadLocal<Integer> channels = ThreadLocal.withInitial(() -> 1);
    private final ThreadLocal<short[]> pcm = ThreadLocal.withInitial(() -> new short[MOST_SAMPLES * 2]);

    /** Registers this decoder for "audio/opus" with Robolectric's MediaCodec. */
    public static void install() {
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_AUDIO_OPUS,
                new ShadowMediaCodec.CodecConfig(65_536, MOST_SAMPLES * 2 * 2, new OpusDecoding()));
    }

    @Override
    public void onConfigured(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
        int channels = format.containsKey(MediaFormat.KEY_CHANNEL_COUNT) ? format.getInteger(MediaFormat.KEY_CHANNEL_COUNT) : 1;
        try {
            decoder.set(new OpusDecoder(48_000, channels));
            this.channels.set(channels);
        } catch (OpusException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void process(ByteBuffer in, ByteBuffer out) {
        int size = in.remaining();
        if (size == 0) return;
        byte[] packet = new byte[size];
        in.get(packet);
        OpusDecoder decoder = this.decoder.get();
        short[] pcm = this.pcm.get();
        int samples;
        try {
            samples = decoder.decode(packet, 0, size, pcm, 0, MOST_SAMPLES, false);
        } catch (OpusException e) {
            throw new IllegalStateException(e);
        }
        out.order(ByteOrder.nativeOrder());
        for (int i = 0; i < samples * channels.get(); i++) out.putShort(pcm[i]);
    }
}
