/*
 * Holds thread entries together with a count and an error code.
 */
package com.velnovo.gcloud.voice;

public class GVoiceThreadInfoResult {

    public int count;
    public GVoiceThreadInfo[] infos;
    public int errCode;
}
