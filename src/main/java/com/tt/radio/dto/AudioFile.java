/*
 * Holds one recording row's fixed values. DroidGarListAudio fills time as dd-MM-yy HH:mm text and
 * path with the file's full path; nothing here checks them.
 */
package com.tt.radio.dto;

/**
 * A recording in the Moore folder: file name, last-modified date and time as text, and full path.
 */
public class AudioFile {
    private final String name;
    private final String time;
    private final String path;

    public AudioFile(String name, String time, String path) {
        this.name = name;
        this.time = time;
        this.path = path;
    }

    public String getName() {
        return name;
    }

    public String getTime() {
        return time;
    }

    public String getPath() {
        return path;
    }
}
