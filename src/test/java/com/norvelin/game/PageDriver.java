package com.norvelin.game;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The app's start for a person: MainActivity under Robolectric, with this driver doing the page's
 * part. Runs only when asked: mvn -B test -Dtest=PageDriver -Drequests=FILE. Each line of FILE is
 * ROUTE (a GET), ROUTE JSON (a POST; $token stands for the latest token returned), restart,
 * online or offline. Every script the WebView receives is printed.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class PageDriver {
    @Test
    public void play() throws Exception {
        Page page = new Page();
        // Empty until a response carries a token, so until then $token is replaced by nothing.
        String token = "";
        for (String line : Files.readAllLines(Path.of(System.getProperty("requests")))) {
            line = line.strip();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            System.out.println("> " + line);
            switch (line) {
                case "restart" -> page.restart();
                case "online", "offline" -> page.network(line.equals("online"));
                default -> {
                    // Splits at the first space only, so the JSON may hold spaces.
                    String[] request = line.replace("$token", token).split(" ", 2);
                    JSONObject data = page.request(request[0], request.length > 1 ? request[1] : null).optJSONObject("data");
                    // Only a string token replaces the latest one.
                    token = data != null && data.opt("token") instanceof String latest ? latest : token;
                }
            }
            // Ends after 100 polls in a row, about 1 s, with no new script; any new script
            // restarts the count.
            for (int printed = 0, quiet = 0; quiet < 100; quiet = printed == page.received.size() ? quiet + 1 : 0) {
                printed = page.received.size();
                Thread.sleep(10);
                // The app's clock advances as the driver waits, so a loss spanning lines lasts that long.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
                page.drain();
            }
            page.received.forEach(System.out::println);
            // Cleared so each line prints only its own scripts; request ids stay unique because
            // Page counts them.
            page.received.clear();
        }
    }
}
