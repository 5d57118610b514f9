package com.dravovik.crashkit.crashreport.biz;

import java.util.Map;

/**
 * One launch/session summary, as ProtocolHelper encodes it into SummaryInfo and UserInfoPackageLite.
 */
public class UserInfoBean {

    public long recordTime;
    public String lastSessionId;
    public String processName;
    public String userName;

    /**
     * 1 when the launch was a cold start.
     */
    public int coldStart;

    /**
     * Start type, sent as startType / type.
     */
    public int type;

    /**
     * This starts empty, while the other strings start null.
     */
    public String userSceneTagStr = "";

    /**
     * -1 means no server scene tag.
     */
    public long serverSceneTag = -1;

    /**
     * Both maps may be null; nothing here creates them.
     */
    public Map<String, String> userKeyValue;
    public Map<String, String> serverKeyValue;

    public boolean isFrontProcess;
    public long resumeTime;
    public long pauseTime;
    public long lastSessionTime;
    public long intervalOfColdLaunch;
    public long launchTime;

    public String currentActivityName;
    public String verName;
    public String serverEnv;
}
