package com.calnozo;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The MQTT log on the phone: one file a day in cache/mqtt/ (listed by LogActivity). log2 is for
 * the events that matter most (a login elsewhere) and also goes to cache/log/mqtt.txt, the HTML
 * log MqttActivity shows.
 */
public class MqttLog {

    private static MqttLog instance;
    Context context;
    String folder = "";
    String file2 = "";

    public MqttLog(Context context) {
        this.context = context.getApplicationContext();
        folder = this.context.getCacheDir().getAbsolutePath() + "/mqtt/";
        file2 = this.context.getCacheDir().getAbsolutePath() + "/log/mqtt.txt";
    }

    public static MqttLog getInstance(Context context) {
        if (instance == null) {
            synchronized (MqttLog.class) {
                instance = new MqttLog(context);
            }
        }
        return instance;
    }

    public void log(String msg) {
        Log.i("MqttLog", msg);
        write(folder + today() + ".txt", time() + " " + msg + "\r\n");
    }

    public void log2(String msg) {
        log(msg);
        write(file2, time() + " " + msg + "<br>\r\n");
    }

    /**
     * Empties the log: every day file and the HTML log.
     */
    public void clear() {
        File[] files = new File(folder).listFiles();
        if (files != null) {
            for (File file : files) {
                file.delete();
            }
        }
        new File(file2).delete();
    }

    /**
     * There is no endpoint for the log on the server, so it stays on the phone: this only drops
     * the day files of days that are over, keeping today's.
     */
    public void upload() {
        File[] files = new File(folder).listFiles();
        if (files == null) return;
        String name = today() + ".txt";
        for (File file : files) {
            if (!file.getName().equals(name)) {
                file.delete();
            }
        }
    }

    synchronized void write(String path, String line) {
        try {
            File file = new File(path);
            if (!file.getParentFile().exists()) {
                file.getParentFile().mkdirs();
            }
            try (FileWriter writer = new FileWriter(file, true)) {
                writer.write(line);
            }
        } catch (Exception ignored) {
        }
    }

    String today() {
        return new SimpleDateFormat("yyyy-MM-dd").format(new Date());
    }

    String time() {
        return new SimpleDateFormat("HH:mm:ss").format(new Date());
    }
}
