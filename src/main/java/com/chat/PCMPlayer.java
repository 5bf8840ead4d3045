package com.chat;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Plays one raw 16-bit mono PCM file at 48 kHz on its own thread. Call init before start, because
 * run uses the stream, buffer and track that init creates.
 */
public class PCMPlayer extends Thread {

    File file;
    protected int mMiniBufferSize;
    protected byte[] mBuffer;
    FileInputStream in;
    public AudioTrack mAudioTrack;

    public void init(File file) {
        try {

            this.in = new FileInputStream(file);
            mMiniBufferSize = AudioTrack.getMinBufferSize(48000,
                    AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);// PCM
            mAudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, 48000,
                    AudioFormat.CHANNEL_OUT_MONO,
                    AudioFormat.ENCODING_PCM_16BIT, mMiniBufferSize,
                    AudioTrack.MODE_STREAM);// MODE_STREAM

            // The read buffer is the track's minimum buffer size, so each write passes at most one
            // buffer's worth of bytes.
            mBuffer = new byte[mMiniBufferSize];

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void run() {


        mAudioTrack.play();
        try {
            int count = 0;
            while ((count = in.read(mBuffer)) != -1) {

                try {
                    mAudioTrack.write(mBuffer, 0, count);//播放PCM流
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }


        // The track is cleared after stopping, so a second run on this object needs another init
        // first.
        mAudioTrack.stop();
        mAudioTrack.release();
        mAudioTrack = null;

        try {
            in.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

}
