package com.ralvatia;

/**
 * One face of the emoji grid: img names the drawable "version_img", name is its Chinese label. The
 * version is "d" (the default set) or "e"; codes in text read "[d_img]" or "[e_img]".
 */
public class Emoji
{
    public String img;
    public String name;
    public String version = "d";

    public Emoji(String img, String name)
    {
        this.img = img;
        this.name = name;
    }

    public Emoji(String img, String name, String version)
    {
        this.img = img;
        this.name = name;
        this.version = version;
    }
}
