/*
 * Robolectric tests drive the app's sleep timer, home-screen widget, playback notification, tab
 * settings and rating dialog through the same views and intents a user or the system would
 * trigger. Each test gets the application, clears a shared static flag and sets up media under a
 * fresh temporary folder, then builds MainActivity either through Fixture or directly. Clicks,
 * alarm firings and PendingIntent sends are followed by Host.settle or idle so that queued looper
 * work and service intents are processed before asserting. Results are read back from the shadow
 * alarm and notification managers, stored preferences, widget views and the music service's media
 * session state.
 */
package com.melsatro;

import static com.melsatro.Fixture.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TabLayout;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.h6ah4i.android.widget.advrecyclerview.draggable.DraggableItemAdapter;
import com.h6ah4i.android.widget.advrecyclerview.utils.WrapperAdapterUtils;
import com.melsatro.abstract_class.BaseActivity;
import com.melsatro.activity.MainActivity;
import com.melsatro.activity.RearrangeTabActivity;
import com.melsatro.activity.SettingsActivity;
import com.melsatro.preferences.Preferences;
import com.melsatro.preferences.TabPreferences;
import com.melsatro.receiver.SleepTimerReceiver;
import com.melsatro.widget.StandardWidget;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import host.Host;

/** Sleep timer, widget, notification, tab settings and rate dialog. */
@RunWith(RobolectricTestRunner.class)
public class SystemTest {
    /**
     * JUnit creates a new root folder for each test and deletes it afterwards, so media set up in
     * one test never leaks into the next.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The flag is static, so a value left by an earlier test in the same process would
        // otherwise carry over into this one.
        GlobalVariable.isChangeTabOnSetting = false;
        // Runs before each test so every test starts with media under its own temporary root.
        Fixture.media(tmp.getRoot());
    }

    @Test
    public void sleepTimerSetsCountsDownCancelsAndStopsPlayback() throws Exception {
        MainActivity main = Fixture.main();
        play(main, 1);
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));

        MaterialDialog dialog = sleepTimer(main);
        dialog.findViewById(R.id.rd30).performClick();
        // Sampled just before the confirm click, so the expected trigger is now + 1,800,000 ms;
        // the 5000 ms tolerance absorbs the time the click and settling take.
        long now = System.currentTimeMillis();
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        Host.settle();
        // The earliest pending alarm, which here can only be the one just set.
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        assertEquals(now + 30 * 60000, alarm.triggerAtTime, 5000);
        // The alarm's PendingIntent must target the receiver that ends playback.
        assertEquals(SleepTimerReceiver.class.getName(),
                shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        // The stored timer is the absolute trigger time in milliseconds, not a duration.
        assertEquals(alarm.triggerAtTime, Preferences.getInstance().loadSleepTimer(app), 1000);

        // reopened, the dialog counts down on its cancel button; cancelling removes the alarm
        dialog = sleepTimer(main);
        String cancel = dialog.getActionButton(DialogAction.NEGATIVE).getText().toString();
        // A few seconds may pass between setting and reopening, so the label may read 30:00 or any
        // 29:ss value.
        assertTrue(cancel, cancel.matches("Cancel timer \\((29:\\d\\d|30:00)\\)"));
        dialog.getActionButton(DialogAction.NEGATIVE).performClick();
        Host.settle();
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        // Zero in the stored timer means no timer is set.
        assertEquals(0, Preferences.getInstance().loadSleepTimer(app));

        // set again and let it fire: playback stops
        dialog = sleepTimer(main);
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        Host.settle();
        // Checked before firing, so the STOPPED state below can only come from the alarm.
        assertEquals(PlaybackStateCompat.STATE_PLAYING, state());
        // fireAlarm sends the alarm's PendingIntent at once instead of waiting for the clock to
        // reach the trigger time.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        idle(500);
        assertEquals(PlaybackStateCompat.STATE_STOPPED, state());
        assertEquals(0, Preferences.getInstance().loadSleepTimer(app));
    }

    @Test
    public void sleepTimerTakesCustomMinutesFrom1To120() {
        MainActivity main = Fixture.main();
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        MaterialDialog dialog = sleepTimer(main);
        dialog.findViewById(R.id.rdCustomize).performClick();
        // The values just outside the accepted 1 to 120 range, plus an empty field; the toast is
        // reset each round so the assertion sees only this click's message.
        for (String refused : new String[]{"", "0", "121"}) {
            ShadowToast.reset();
            ((EditText) dialog.findViewById(R.id.editText)).setText(refused);
            dialog.getActionButton(DialogAction.POSITIVE).performClick();
            assertEquals("Enter 1 to 120 minutes", ShadowToast.getTextOfLatestToast());
            // A refused value keeps the dialog open and schedules nothing.
            assertTrue(dialog.isShowing());
            assertTrue(alarms.getScheduledAlarms().isEmpty());
        }
        // Both inclusive bounds; the first accepted click closes the dialog, so the second round
        // reopens it through the drawer.
        for (int accepted : new int[]{1, 120}) {
            // the custom choice stays selected in the next dialog
            dialog = dialog.isShowing() ? dialog : sleepTimer(main);
            ((EditText) dialog.findViewById(R.id.editText)).setText(String.valueOf(accepted));
            long now = System.currentTimeMillis();
            dialog.getActionButton(DialogAction.POSITIVE).performClick();
            Host.settle();
            // The long multiplier avoids int arithmetic: for 120 this expects now + 7,200,000 ms.
            assertEquals(now + accepted * 60000L, alarms.peekNextScheduledAlarm().triggerAtTime, 5000);
            assertFalse(dialog.isShowing());
        }
    }

    @Test
    public void widgetShowsSongAndStateAndItsButtonsControlPlayback() throws Exception {
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        int id = widgets.createWidget(StandardWidget.class, R.layout.widget_standard);
        MainActivity main = Fixture.main();
        play(main, 1);
        // Robolectric's rendering of the widget's current RemoteViews; after each click it is
        // fetched again through getViewFor before reading.
        View widget = widgets.getViewFor(id);
        assertEquals("Night Drive", title(widget));
        assertEquals("Aria Vale", ((TextView) widget.findViewById(R.id.textArtist)).getText().toString());
        // While playing, the play/pause button shows the pause icon.
        assertEquals(R.drawable.ic_pause_black_48dp, icon(widget));

        widget.findViewById(R.id.imgNext).performClick();
        idle(500);
        assertEquals("River Song", title(widgets.getViewFor(id)));
        widgets.getViewFor(id).findViewById(R.id.imgPrevious).performClick();
        idle(500);
        // After Previous, the current song is checked through the stored song rather than the
        // widget view.
        assertEquals("Night Drive", Preferences.getInstance().loadSongObject(app).getTitle());
        widgets.getViewFor(id).findViewById(R.id.imgPlayPause).performClick();
        idle(500);
        assertEquals(PlaybackStateCompat.STATE_PAUSED, state());
        // Once paused, the button switches to the play icon.
        assertEquals(R.drawable.ic_play_arrow_black_48dp, icon(widgets.getViewFor(id)));
    }

    @Test
    public void notificationWhilePlayingInBackground() throws Exception {
        // screens left started by earlier tests in this process would keep the app in front
        Field depth = BaseActivity.class.getDeclaredField("sessionDepth");
        // The field is private and static, so reflection is needed and setInt takes null as its
        // target.
        depth.setAccessible(true);
        depth.setInt(null, 0);
        // setup() takes the activity through create, start and resume, so the app is in front
        // here.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        Host.settle();
        play(controller.get(), 1);
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        // No notification is posted while a screen is in the foreground.
        assertTrue(shadowOf(manager).getAllNotifications().isEmpty());

        // Stopping the only screen sends the app to the background, where the service posts a
        // foreground notification.
        controller.pause().stop();
        Host.settle();
        Notification notification = shadowOf(Fixture.service).getLastForegroundNotification();
        assertNotNull(notification);
        assertEquals("Night Drive", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(Arrays.asList("Previous", "Pause", "Next"), titles(notification));

        // Index 1 is the Pause action, per the order asserted above; sending its PendingIntent
        // acts like tapping it.
        notification.actions[1].actionIntent.send();
        idle(500);
        assertEquals(PlaybackStateCompat.STATE_PAUSED, state());
        assertEquals(Arrays.asList("Previous", "Play", "Next"),
                titles(shadowOf(manager).getAllNotifications().get(0)));

        controller.restart().resume();
        Host.settle();
        // Returning to the foreground removes the notification.
        assertTrue(shadowOf(manager).getAllNotifications().isEmpty());
    }

    @Test
    public void settingsRearrangeAndHideTabsRebuildMainScreen() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        Host.settle();
        drawer(controller.get(), R.id.nav_settings);
        // Settings is built from the intent the drawer item started, so it gets exactly the extras
        // main sent.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
        // Main is stopped so the later restart and resume rebuild its tabs from the saved
        // preferences.
        controller.pause().stop();
        settings.findViewById(R.id.textRearrangeTab).performClick();
        RearrangeTabActivity rearrange = Robolectric.buildActivity(RearrangeTabActivity.class,
                shadowOf(settings).getNextStartedActivity()).setup().get();
        Host.settle();

        // drag Folders to the top
        RecyclerView list = rearrange.findViewById(R.id.recycleList);
        // The list's adapter may be wrapped, so the draggable adapter is located inside the
        // wrapper chain.
        DraggableItemAdapter<?> adapter = WrapperAdapterUtils.findWrappedAdapter(list.getAdapter(),
                DraggableItemAdapter.class);
        // Calling the drag callbacks directly moves row 5 to row 0 as a finished, confirmed drag
        // would.
        adapter.onItemDragStarted(5);
        adapter.onMoveItem(5, 0);
        adapter.onItemDragFinished(5, 0, true);
        Host.settle();
        // Every row above the moved one shifts down by one: Tracks goes from 0 to 1 and Playlists
        // from 4 to 5.
        assertEquals(0, TabPreferences.getInstance().loadFolderIndex(app));
        assertEquals(1, TabPreferences.getInstance().loadTrackIndex(app));
        assertEquals(5, TabPreferences.getInstance().loadPlaylistIndex(app));

        // hide Albums, Artists and Playlists; Tracks is refused as the third last
        for (int row : new int[]{2, 3, 5}) {
            tabSwitch(list, row).performClick();
            Host.settle();
        }
        assertFalse(TabPreferences.getInstance().isAlbumOpen(app));
        assertFalse(TabPreferences.getInstance().isPlaylistOpen(app));
        // With Albums, Artists and Playlists hidden, only Folders and Tracks remain, so hiding
        // Tracks must be refused.
        tabSwitch(list, 1).performClick();
        Host.settle();
        assertEquals("At least two tabs must stay visible", ShadowToast.getTextOfLatestToast());
        // The refused switch returns to checked.
        assertTrue(tabSwitch(list, 1).isChecked());
        assertTrue(TabPreferences.getInstance().isTrackOpen(app));

        controller.restart().resume();
        Host.settle();
        TabLayout tabs = controller.get().findViewById(R.id.tabLayout);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < tabs.getTabCount(); i++) {
            titles.add(tabs.getTabAt(i).getText().toString());
        }
        // Only the visible tabs remain, in the rearranged order.
        assertEquals(Arrays.asList("Folders", "Tracks"), titles);
    }

    @Test
    public void rateDialogShowsWhenDueAndNeverAgainOnceAnswered() {
        // two resumes short of due, the first one long ago
        app.getSharedPreferences("RatePreference", 0).edit()
                .putInt("ResumeCount", 8).putLong("FirstTime", 1L).commit();
        // setup() counts one resume, which still leaves the count short of due, so no dialog
        // appears.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        Host.settle();
        assertNull(ShadowDialog.getLatestDialog());

        // This second resume brings the count to due, and the old first time makes the dialog
        // show.
        controller.pause().resume();
        Host.settle();
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals("Enjoying the app?", dialog.getTitleView().getText().toString());
        dialog.getActionButton(DialogAction.NEGATIVE).performClick();
        Host.settle();
        assertFalse(dialog.isShowing());

        app.getSharedPreferences("RatePreference", 0).edit()
                .putInt("ResumeCount", 20).putLong("FirstTime", 1L).commit();
        // Cleared so that a null result below means no new dialog was created.
        ShadowDialog.reset();
        controller.pause().resume();
        Host.settle();
        // With the dialog already answered, a high count and an old first time still show nothing.
        assertNull(ShadowDialog.getLatestDialog());
    }

    /**
     * Fires the drawer menu item as a tap would, then waits 300 for the resulting screen or
     * dialog.
     */
    private static void drawer(MainActivity main, int item) {
        ((NavigationView) main.findViewById(R.id.navView)).getMenu().performIdentifierAction(item, 0);
        idle(300);
    }

    /**
     * The newest dialog is the one the sleep timer item just opened.
     */
    private static MaterialDialog sleepTimer(MainActivity main) {
        drawer(main, R.id.nav_sleep_timer);
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * The row must already be laid out, or findViewHolderForAdapterPosition returns null and the
     * click throws.
     */
    private static void play(MainActivity main, int row) {
        RecyclerView list = main.findViewById(R.id.recycleList);
        list.findViewHolderForAdapterPosition(row).itemView.performClick();
        Host.settle();
        idle(500);
    }

    /**
     * Reads the state through a controller bound to the service's own session token, so it
     * reflects the service and not any screen.
     */
    private static int state() throws Exception {
        return new MediaControllerCompat(RuntimeEnvironment.getApplication(),
                Fixture.service.getSessionToken()).getPlaybackState().getState();
    }

    private static String title(View widget) {
        return ((TextView) widget.findViewById(R.id.textTitle)).getText().toString();
    }

    /**
     * Compares the drawable's source resource id, since drawable objects cannot be compared
     * directly.
     */
    private static int icon(View widget) {
        ImageView image = widget.findViewById(R.id.imgPlayPause);
        return shadowOf(image.getDrawable()).getCreatedFromResId();
    }

    /**
     * Titles are kept in action order, so assertions also check button positions.
     */
    private static List<String> titles(Notification notification) {
        List<String> titles = new ArrayList<>();
        for (Notification.Action action : notification.actions) {
            titles.add(action.title.toString());
        }
        return titles;
    }

    /**
     * The switch of a row that is laid out on screen; off-screen rows give null.
     */
    private static SwitchCompat tabSwitch(RecyclerView list, int row) {
        return list.findViewHolderForAdapterPosition(row).itemView.findViewById(R.id.switchWidget);
    }
}
