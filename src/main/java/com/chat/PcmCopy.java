package com.chat;

import android.util.Log;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class PcmCopy {

    private static final int BYTES_PER_SAMPLE = 2; // 16-bit

    /**
     * Copies frames from startFrame up to, but not including, endFrame of raw 16-bit PCM. With 2
     * channels a frame is 4 bytes, so frame 100 starts at byte 400.
     */
    public static void copy(String inputFilePath, String outputFilePath, int startFrame, int endFrame, int channels) {
        Log.e("--","copy:"+inputFilePath+" start:"+startFrame+" "+endFrame);
        try (FileInputStream inputStream = new FileInputStream(inputFilePath);
             FileOutputStream outputStream = new FileOutputStream(outputFilePath)) {


            Log.e("--","copy:"+startFrame+"-"+endFrame);

            int bytesPerSample = BYTES_PER_SAMPLE * channels;
            int startByte = startFrame * bytesPerSample;
            int endByte = endFrame * bytesPerSample;
            byte[] buffer = new byte[1024];
            inputStream.skip(startByte);
            // Stops early at end of input. IOExceptions are rethrown to the caller as unchecked
            // exceptions.
            while (inputStream.available() > 0 && startByte < endByte) {
                int bytesRead = inputStream.read(buffer, 0, Math.min(buffer.length, endByte - startByte));
                outputStream.write(buffer, 0, bytesRead);
                startByte += bytesRead;
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

}
