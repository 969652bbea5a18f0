/*
 * Holds only constants and has no behaviour: a group of string values, a parallel group marked
 * "Sdcard", a few extra string values, and int codes for player status and commands. Status codes
 * chain by adding one, so playing, paused and stopped are 0, 1 and 2. Play, pause and stop
 * commands are also 0, 1 and 2, so an int value alone does not say which set it belongs to.
 */
package com.quarerex.utility;

public class IntentParam {
	public final static String TO_ACTIVITY ="toActivitysnda";
	public final static String TO_SERVICE ="toServicesnda";
	public final static String TO_ACTIVITY_PLAYTIME ="toActivityplaytimesnda";
	public final static String TO_SERVICE_PLAYTIME ="toServiceplaytimesnda";
	public final static String TO_SERVICE_SEEKBAR ="toServiceseekbarsnda";
	public final static String TO_ACTIVITY_PLAYNEXTMP3 ="toServiceplaynextmp3snda";
	public final static String TO_ACTIVITY_STOPTHREAD ="toServicestopthreadsnda";

	/**
	 * Each constant here has a counterpart above with the same name minus _SDCARD, and its value
	 * inserts "Sdcard" after the "toActivity" or "toService" prefix, so every string stays
	 * distinct from its counterpart.
	 */
	public final static String TO_ACTIVITY_SDCARD ="toActivitySdcardsnda";
	public final static String TO_SERVICE_SDCARD ="toServiceSdcardsnda";
	public final static String TO_ACTIVITY_PLAYTIME_SDCARD ="toActivitySdcardplaytimesnda";
	public final static String TO_SERVICE_PLAYTIME_SDCARD ="toServiceSdcardplaytimesnda";
	public final static String TO_SERVICE_SEEKBAR_SDCARD ="toServiceSdcardseekbarsnda";
	public final static String TO_ACTIVITY_PLAYNEXTMP3_SDCARD ="toServiceSdcardplaynextmp3snda";
	public final static String TO_ACTIVITY_STOPTHREAD_SDCARD ="toServiceSdcardstopthreadsnda";

	public final static String TO_ACTIVITY_Play ="toServiceurlmp3play";
	public final static String TO_ACTIVITY_Pause ="toServiceurlmp3pause";
	
	public final static String TO_ACTIVITY_CHONGBO ="toServiceurlchongbomp3";
	public final static String TO_ACTIVITY_CHONGBO_SDCARD ="toServiceSdcardchongbomp3";
	public final static String TO_ACTIVITY_ActivityBookPlayUrl_ShouCang ="toActivityBookPlayUrlShouCang";


    /** Current status: playing */
    public static final int STATUS_PLAYING = 0;
    /** Current status: paused */
    public static final int STATUS_PAUSED = STATUS_PLAYING+1;
    /** Current status: stopped */
    public static final int STATUS_STOPPED = STATUS_PAUSED+1;
	
    /** Start playing */
    public static final int CMD_PLAY = 0;
    /** Pause */
    public static final int CMD_PAUSE = CMD_PLAY+1;
    /** Stop playing */
    public static final int CMD_STOP = CMD_PAUSE+1;
	
	
}
