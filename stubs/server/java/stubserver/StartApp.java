package stubserver;

import android.content.Context;
import android.content.Intent;
import android.content.RestrictionsManager;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.dalrenex.triofox.MainActivity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * The start command (mvn -q test-compile exec:exec): the host's part only. Starts the server
 * replacement on a data folder with a few files and one user, has Robolectric (the app's host
 * here) start MainActivity as the launcher does, and prints what the first screen shows.
 */
public class StartApp {
    public static void main(String[] args) throws Exception {
        File data = Files.createTempDirectory("stubserver").toFile();
        File docs = new File(data, "files/Documents");
        docs.mkdirs();
        Files.write(new File(docs, "notes.txt").toPath(), "First notes\n".getBytes(StandardCharsets.UTF_8));
        Files.write(new File(data, "files/report.txt").toPath(), "Quarterly report\n".getBytes(StandardCharsets.UTF_8));
        StubServer server = new StubServer(data).addUser("demo@example.com", "demo-pass", "Demo", "User").start(0);
        System.out.println("Server replacement: " + server.url() + "  (user demo@example.com, password demo-pass)");
        Result r = JUnitCore.runClasses(FirstScreen.class);
        r.getFailures().forEach(f -> System.out.println(f.getTrace()));
        server.stop();
        System.exit(r.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    public static class FirstScreen {
        @Test
        public void show() {
            // a device with no managed configuration hands an empty bundle; Robolectric's hands none
            RestrictionsManager rm = (RestrictionsManager) RuntimeEnvironment.getApplication()
                    .getSystemService(Context.RESTRICTIONS_SERVICE);
            Shadows.shadowOf(rm).setApplicationRestrictions(new Bundle());
            Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
            MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
            System.out.println("First screen: " + activity.getTitle());
            print(activity.getWindow().getDecorView());
        }

        private static void print(View v) {
            if (v.getVisibility() != View.VISIBLE) return;
            if (v instanceof EditText) {
                EditText e = (EditText) v;
                System.out.println("  [field " + e.getHint() + "] " + e.getText());
            } else if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
                System.out.println("  " + ((TextView) v).getText());
            }
            if (v instanceof ViewGroup)
                for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i));
        }
    }
}
