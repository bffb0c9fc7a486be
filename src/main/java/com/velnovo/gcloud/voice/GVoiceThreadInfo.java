/*
 * Plain holder that pairs a numeric thread id with a thread name.
 */
package com.velnovo.gcloud.voice;

public class GVoiceThreadInfo {

    public long threadid;
    public String threadname;
}
