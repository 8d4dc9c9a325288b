package com.siemens.mp.game;

/**
 * Stand-in for the Siemens backlight API: records whether the light is on.
 */
public class Light {
    public static boolean on = false;

    public static void setLightOn() {
        on = true;
    }

    public static void setLightOff() {
        on = false;
    }
}
