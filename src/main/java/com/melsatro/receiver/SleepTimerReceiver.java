/*
 * Runs when the sleep-timer broadcast fires: it stores 0 as the sleep-timer value, then sends
 * MusicService an intent with ACTION_STOP through startService.
 */
package com.melsatro.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.melsatro.Constant;
import com.melsatro.preferences.Preferences;
import com.melsatro.service.MusicService;

public class SleepTimerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Preferences.getInstance().storeSleepTimer(context, 0L);
        Intent stopIntent = new Intent(context, MusicService.class);
        stopIntent.setAction(Constant.ACTION_STOP);
        context.startService(stopIntent);
    }
}
