/*
 * Static helpers for the app: one launches an activity and turns a missing target into a short
 * toast plus an error log instead of a crash, the other plays one of two bundled raw sounds chosen
 * by an int code and frees the player itself when playback ends.
 */
package com.bh.android.CirculationRecord;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.util.Log;
import android.widget.Toast;

/**
 *  BHAppUtility :
 *
 *  utility
 */
public class BHAppUtility
{

    private static final boolean DBG = FeatureList.DBG;
    private static final String LOG_TAG = "BH_BHAppUtility";

    
    // constant
    public static final int SOUND_PRESS_BUTTON = 1;
    /**
     * Sound type codes accepted by playSound; any other value plays nothing.
     */
    public static final int SOUND_VIEW_MORE_APPS = 2;
    
    /**
    * constructor
    * 
    */
    public BHAppUtility()
    {
      if(DBG) Log.v(LOG_TAG, "BHAppUtility: Constructor !");
    }

    /**
     * start activity safely
     *
     */
    public static void startActivitySafely(Context context, Intent intent) {
        // The new-task flag lets a Context that is not an Activity, such as an application
        // context, start the activity; note that it changes the caller's intent object.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context, R.string.activity_not_found, 
                Toast.LENGTH_SHORT).show();
	     Log.e(LOG_TAG,"Does not have the permission to launch " 
                + intent +".Make sure to create a MAIN intent-filter for the corresponding activity"
                + "or use the exported attribute for this activity");
	     
        }
    }
    
    /**
     * play sounds
     *
     * @param type is the sound type of enum sounds type
     */
    public static void playSound(Context context, int type) 
    {
        MediaPlayer mp = null;
        // Unknown type codes leave mp null, and MediaPlayer.create also returns null when it
        // cannot prepare the resource; both cases end in the warning branch.
        switch (type) {
        case SOUND_PRESS_BUTTON:
            mp = MediaPlayer.create(context, R.raw.info);
            break;
        case SOUND_VIEW_MORE_APPS:
            mp = MediaPlayer.create(context, R.raw.ohya);
            break;
        default:
            break;
        }
        
        if(mp != null){
            // The player is released once it has played to its end.
            mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                public void onCompletion(MediaPlayer player) {
                    player.release();
                }
            });
            mp.start();
        }
        else{
            if(DBG) Log.w(LOG_TAG,"can not playSound via MediaPlayer !!");
        }
    }
    
}
