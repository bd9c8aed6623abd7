/*
 * Shows a sleep timer dialog where the user picks a preset length or types a custom number of
 * minutes, then schedules a broadcast to SleepTimerReceiver that far ahead through AlarmManager.
 * The chosen option is saved as the default and preselected next time. The absolute fire time is
 * also saved, so a reopened dialog can count down the time left on its negative button and offer
 * to cancel the timer. showSleepTimerDialog must run first: it sets the context, builds the dialog
 * and its views in init, then starts the countdown. Every listener depends on the fields those
 * steps fill, and a stored fire time of 0 means no timer is pending.
 */
package com.melsatro.dialog;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.melsatro.R;
import com.melsatro.preferences.Preferences;
import com.melsatro.receiver.SleepTimerReceiver;
import com.melsatro.utils.Utils;

public class SleepTimerDialog {

    /**
     * Request code shared by the set and cancel paths. Together with the same receiver intent, it
     * makes both paths build a PendingIntent that matches the scheduled alarm, so cancel can find
     * it and a new set replaces the old one.
     */
    private static final short REQUEST_SET_SLEEP_TIMER = 1234;
    private MaterialDialog dialog;
    private Context context;
    private EditText editText;
    /**
     * Countdown that refreshes the cancel button label; it is created in setTimerText and stopped
     * both on cancel and on dismiss.
     */
    private CountDownTimer ct;
    private View btnSetTimer;
    private View btnCancelCurrentTimer;
    /**
     * Selected option in minutes (10, 20, 30, 60, 90 or 120), or -1 for the custom field. It stays
     * 0 when the saved default matches none of these; then no radio button is checked and setting
     * the timer falls back to the 10 minute default.
     */
    private int checkedItem;
    private RadioButton rd10,rd20,rd30,rd60,rd90,rd120, rdCustomize;
    private FirebaseAnalytics mFirebaseAnalytics;

    private View.OnClickListener setTimerClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The option is saved as the next default before any validation, so even a rejected
            // custom entry is remembered as the preferred choice.
            Preferences.getInstance().storeDefaultSleepTimer(context, checkedItem);
            long time;
            // Converts minutes to milliseconds. For example, 90 gives 90 * 60 * 1000 = 5,400,000
            // ms, and 120 is written as 2 hours, which is the same 7,200,000 ms.
            switch (checkedItem) {
                case 10:
                    time = 10 * 60 * 1000;
                    break;
                case 20:
                    time = 20 * 60 * 1000;
                    break;
                case 30:
                    time = 30 * 60 * 1000;
                    break;
                case 60:
                    time = 60 * 60 * 1000;
                    break;
                case 90:
                    time = 90 * 60 * 1000;
                    break;
                case 120:
                    time = 2 * 60 * 60 * 1000;
                    break;
                case -1:
                    // The custom field accepts 1 to 120 minutes. An empty field or a value outside
                    // that range shows the error toast and returns before scheduling or
                    // dismissing. A valid entry such as 45 becomes 2,700,000 ms.
                    if (!editText.getText().toString().equalsIgnoreCase("")) {
                        int timeInt = Integer.valueOf(editText.getText().toString());
                        if (timeInt > 120 || timeInt <= 0) {
                             Toast.makeText(context,
                                    context.getString(R.string.dg_sleep_timer_error_message),
                                    Toast.LENGTH_SHORT).show();
                            return;
                        }
                        time = timeInt * 60 * 1000;
                    } else {
                         Toast.makeText(context,
                                context.getString(R.string.dg_sleep_timer_error_message),
                                Toast.LENGTH_SHORT).show();
                        return;
                    }
                    break;
                // Reached when checkedItem is still 0 because no option was ever selected; ten
                // minutes is used.
                default:
                    time = 10 * 60 * 1000;
                    break;
            }
            Intent intent = new Intent(context, SleepTimerReceiver.class);
            // FLAG_CANCEL_CURRENT drops any earlier PendingIntent with this request code, so
            // setting a new timer replaces a pending one instead of adding a second alarm.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, REQUEST_SET_SLEEP_TIMER, intent, PendingIntent.FLAG_CANCEL_CURRENT);
            AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            // From KitKat on, set() may be deferred by the system, so setExact keeps the wake-up
            // at the requested time. RTC_WAKEUP measures wall-clock time and wakes the device.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                am.setExact(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + time, pendingIntent);
            else
                am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + time, pendingIntent);
            dialog.dismiss();
            // Stores the fire time, recomputed from the clock; setTimerText later subtracts the
            // current time from it to get the time left.
            Preferences.getInstance().storeSleepTimer(context, System.currentTimeMillis() + time);
             Toast.makeText(context,
                    context.getString(R.string.dg_sleep_timer_success_message),
                    Toast.LENGTH_SHORT).show();
        }
    };

    private View.OnClickListener cancelCurrentTimerClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(context, SleepTimerReceiver.class);
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, REQUEST_SET_SLEEP_TIMER, intent, PendingIntent.FLAG_CANCEL_CURRENT);
            AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            // The intent rebuilt here matches the scheduled one by receiver and request code. That
            // lets the alarm be removed and the PendingIntent itself be cancelled; the countdown
            // then stops and the cancel button hides.
            am.cancel(pendingIntent);
            pendingIntent.cancel();
            ct.cancel();
            btnCancelCurrentTimer.setVisibility(View.GONE);
            // Storing 0 marks that no timer is pending, which makes setTimerText hide the cancel
            // button next time.
            Preferences.getInstance().storeSleepTimer(context, 0L);
        }
    };

    /**
     * Stops the countdown when the dialog closes, so its ticks no longer rewrite the button of a
     * dialog that is gone.
     */
    private DialogInterface.OnDismissListener dismissListener = new DialogInterface.OnDismissListener() {
        @Override
        public void onDismiss(DialogInterface dialog) {
            ct.cancel();
        }
    };

    public SleepTimerDialog() {

    }

    /**
     * The order matters: init needs the context, and setTimerText uses the dialog and cancel
     * button that init creates. Each call also logs an analytics event named after this class.
     */
    public void showSleepTimerDialog(Context context) {
        this.context = context;
        init();
        setTimerText();
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
        mFirebaseAnalytics.logEvent(this.getClass().getSimpleName(), null);
    }

    private void init() {
        dialog = new MaterialDialog.Builder(context)
                .title(R.string.dm_sleep_timer)
                .positiveText(R.string.dg_sleep_timer_set_btn)
                .negativeText(R.string.dg_sleep_timer_cancel_btn)
                .customView(R.layout.dg_sleep_timer, true)
                .show();

        // The dialog's own action buttons get new click listeners below: the positive one sets the
        // timer and the negative one cancels the pending timer.
        btnCancelCurrentTimer = dialog.getActionButton(DialogAction.NEGATIVE);
        btnSetTimer = dialog.getActionButton(DialogAction.POSITIVE);

        rd10 = (RadioButton) dialog.findViewById(R.id.rd10);
        rd20 = (RadioButton) dialog.findViewById(R.id.rd20);
        rd30 = (RadioButton) dialog.findViewById(R.id.rd30);
        rd60 = (RadioButton) dialog.findViewById(R.id.rd60);
        rd90 = (RadioButton) dialog.findViewById(R.id.rd90);
        rd120 = (RadioButton) dialog.findViewById(R.id.rd120);
        rdCustomize = (RadioButton) dialog.findViewById(R.id.rdCustomize);
        editText = (EditText) dialog.findViewById(R.id.editText);

        btnSetTimer.setOnClickListener(setTimerClick);
        btnCancelCurrentTimer.setOnClickListener(cancelCurrentTimerClick);
        dialog.setOnDismissListener(dismissListener);
        // Each option handler clears every radio button and disables the custom field through
        // reset(), then checks its own button and records its minutes. This keeps exactly one
        // option checked, and only the custom option enables the text field.
        rd10.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reset();
                rd10.setChecked(true);
                checkedItem = 10;
            }
        });

        rd20.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reset();
                rd20.setChecked(true);
                checkedItem = 20;
            }
        });

        rd30.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reset();
                rd30.setChecked(true);
                checkedItem = 30;
            }
        });

        rd60.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reset();
                rd60.setChecked(true);
                checkedItem = 60;
            }
        });

        rd90.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reset();
                rd90.setChecked(true);
                checkedItem = 90;
            }
        });

        rd120.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reset();
                rd120.setChecked(true);
                checkedItem = 120;
            }
        });

        rdCustomize.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reset();
                rdCustomize.setChecked(true);
                editText.setEnabled(true);
                checkedItem = -1;
            }
        });

        // Get the default sleep timer
        int autoSleep = Preferences.getInstance().loadDefaultSleepTimer(context);
        // Preselects the saved default; a value matching no case leaves nothing checked and
        // checkedItem at 0.
        switch (autoSleep) {
            case 10:
                rd10.setChecked(true);
                checkedItem = 10;
                break;
            case 20:
                rd20.setChecked(true);
                checkedItem = 20;
                break;
            case 30:
                rd30.setChecked(true);
                checkedItem = 30;
                break;
            case 60:
                rd60.setChecked(true);
                checkedItem = 60;
                break;
            case 90:
                rd90.setChecked(true);
                checkedItem = 90;
                break;
            case 120:
                rd120.setChecked(true);
                checkedItem = 120;
                break;
            case -1:
                rdCustomize.setChecked(true);
                editText.setEnabled(true);
                checkedItem = -1;
                break;
        }

    }

    private void setTimerText() {

        long future = Preferences.getInstance().loadSleepTimer(context);
        long now = System.currentTimeMillis();
        // Time left until the stored fire time. For example, a timer due 90 seconds from now gives
        // 90000, counted down once per second.
        long diff = future - now;

        ct = new CountDownTimer(diff, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                String time = Utils.milliSecondsToTimer(millisUntilFinished);
                String negativeStr = context.getString(R.string.dg_sleep_timer_cancel_btn) + " (" + time + ")";
                // Each tick rewrites the negative button text as its cancel label followed by the
                // remaining time in parentheses, formatted by Utils.milliSecondsToTimer.
                dialog.setActionButton(DialogAction.NEGATIVE, negativeStr);
            }

            @Override
            public void onFinish() {
                btnCancelCurrentTimer.setVisibility(View.GONE);
            }
        };

        // Only a stored fire time of 0 skips the countdown and hides the cancel button; any other
        // value starts it.
        if (future == 0)
            btnCancelCurrentTimer.setVisibility(View.GONE);
        else
            ct.start();
    }

    /**
     * Unchecks all seven radio buttons and disables the custom field. The option click handlers
     * call it before checking their own button.
     */
    private void reset() {
        rd10.setChecked(false);
        rd20.setChecked(false);
        rd30.setChecked(false);
        rd60.setChecked(false);
        rd90.setChecked(false);
        rd120.setChecked(false);
        rdCustomize.setChecked(false);
        editText.setEnabled(false);
    }


}
