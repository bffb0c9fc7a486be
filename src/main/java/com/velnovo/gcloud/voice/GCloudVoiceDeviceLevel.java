/*
 * Three device levels, low to high, each carrying an integer code from 0 to 2.
 */
package com.velnovo.gcloud.voice;

public enum GCloudVoiceDeviceLevel {

    GV_DEVICE_LEVEL_LOW(0), GV_DEVICE_LEVEL_MID(1), GV_DEVICE_LEVEL_HIGH(2);

    private int value;
    private GCloudVoiceDeviceLevel(int value) {
        this.value = value;
    }

    public int getValue() {
            return value;
    }

}
