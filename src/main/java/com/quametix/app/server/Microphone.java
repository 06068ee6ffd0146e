package com.quametix.app.server;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

/**
 * Records 8 kHz mono 16-bit PCM on its own thread and hands each block to Server.PutAudio.
 */
public class Microphone {
    private static final int SAMPLE_RATE = 8000;
    private static final int BLOCK_SIZE = 640;

    private final Server server;
    private final Thread thread;
    private volatile boolean bRunning = true;

    public Microphone(Server server) {
        this.server = server;
        thread = new Thread(this::Run);
        thread.start();
    }

    private void Run() {
        int bufSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT);
        AudioRecord record = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, Math.max(bufSize, BLOCK_SIZE * 4));
        record.startRecording();
        byte[] buf = new byte[BLOCK_SIZE];
        while (bRunning) {
            int len = record.read(buf, 0, BLOCK_SIZE);
            if (len > 0)
                server.PutAudio(buf, len);
        }
        record.stop();
        record.release();
    }

    public void close() {
        bRunning = false;
        try {
            thread.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
