package host;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start's run, driven by {@link Start}: launches the app's launcher activity on a folder of
 * audio files (or opens one file through the VIEW intent, as a file manager does), grants storage
 * permission at the prompt, lets the app settle, prints the visible screen and writes a
 * screenshot. Not a test: its name keeps surefire away from it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartScreen {

    @Test
    public void start() throws Exception {
        File target = new File(System.getProperty("start.target"));
        Host.setUpMedia(target);
        Host.bindMusicService();

        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        if (target.isFile()) {
            // A file is opened with storage permission granted at an earlier run's prompt.
            Host.grantStoragePermission(null);
            Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(target),
                    "audio/*");
            ResolveInfo handler = RuntimeEnvironment.getApplication().getPackageManager()
                    .resolveActivity(view, 0);
            intent = view.setClassName(handler.activityInfo.packageName, handler.activityInfo.name);
        }
        Class<? extends Activity> activityClass = Class.forName(intent.getComponent().getClassName())
                .asSubclass(Activity.class);
        Activity app = Robolectric.buildActivity(activityClass, intent).setup().get();
        Host.settle();
        Host.grantStoragePermission(app);
        Host.settle();
        if (target.isFile()) {
            // MainActivity sends the opened song to the service after one second.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));
            Host.settle();
        }

        Bitmap screenshot = Host.draw(app);
        StringBuilder screen = new StringBuilder();
        describe(app.getWindow().getDecorView(), screen);
        System.out.print(screen);

        File png = new File(System.getProperty("start.screenshot"));
        png.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(png)) {
            screenshot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png);
    }

    /**
     * Toolbar titles, tab titles (the selected one in brackets), the visible list rows and the
     * other visible texts (such as the player panel's).
     */
    private static void describe(View view, StringBuilder screen) {
        if (!view.isShown() || !view.getGlobalVisibleRect(new Rect())) {
            return;
        }
        if (view instanceof Toolbar) {
            screen.append("Toolbar: ").append(((Toolbar) view).getTitle()).append('\n');
            return;
        } else if (view instanceof TabLayout) {
            TabLayout tabs = (TabLayout) view;
            screen.append("Tabs:");
            for (int i = 0; i < tabs.getTabCount(); i++) {
                boolean selected = i == tabs.getSelectedTabPosition();
                screen.append(selected ? " [" : " ").append(tabs.getTabAt(i).getText())
                        .append(selected ? "]" : "");
            }
            screen.append('\n');
            return;
        } else if (view instanceof RecyclerView) {
            RecyclerView list = (RecyclerView) view;
            screen.append("List (").append(list.getAdapter() == null ? 0
                    : list.getAdapter().getItemCount()).append(" rows):\n");
            for (int i = 0; i < list.getChildCount(); i++) {
                StringBuilder row = new StringBuilder();
                texts(list.getChildAt(i), row);
                if (row.length() > 0 && list.getChildAt(i).getGlobalVisibleRect(new Rect())) {
                    screen.append("  ").append(row).append('\n');
                }
            }
            return;
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            screen.append("Text: ").append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                describe(((ViewGroup) view).getChildAt(i), screen);
            }
        }
    }

    private static void texts(View view, StringBuilder row) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            row.append(row.length() > 0 ? " | " : "").append(((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), row);
            }
        }
    }
}
