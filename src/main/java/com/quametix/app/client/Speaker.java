package com.quametix.app.client;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

/**
 * Plays the camera's audio: 8 kHz mono 16-bit PCM. While a recording runs, the audio also goes
 * to the MP4 file, muted or not.
 */
public class Speaker {
    private static final int SAMPLE_RATE = 8000;

    private final AudioTrack audioTrack;
    private volatile boolean isMute = false;
    private volatile MP4 mp4 = null;

    @SuppressWarnings("deprecation")
    public Speaker() {
        int bufSize = AudioTrack.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT);
        audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT, Math.max(bufSize, SAMPLE_RATE), AudioTrack.MODE_STREAM);
        audioTrack.play();
    }

    public void Write(byte[] data, int len) {
        MP4 recorder = mp4;
        if (recorder != null)
            recorder.WriteAudioData(data, len);
        if (!isMute)
            audioTrack.write(data, 0, len);
    }

    public void SetMute(boolean mute) {
        isMute = mute;
    }

    public void EnableMP4Record(MP4 mp4) {
        this.mp4 = mp4;
    }

    public void Close() {
        audioTrack.stop();
        audioTrack.release();
    }
}
