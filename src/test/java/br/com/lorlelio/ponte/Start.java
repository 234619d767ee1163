package br.com.lorlelio.ponte;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app here, under Robolectric (the README's start command): each line of standard input
 * is typed into the command field and sent, and what the screen shows is printed as it comes, until
 * the input ends and the app has been quiet for 5 s.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

  static MainActivity open() { return Robolectric.buildActivity(MainActivity.class).setup().get(); }

  static void send(MainActivity app, String line) {
    app.input.setText(line);
    app.send.performClick();
  }

  /** Runs the UI thread's queue for a moment. */
  static void idle() throws InterruptedException {
    shadowOf(getMainLooper()).idle();
    Thread.sleep(20);
  }

  @Test public void run() throws Exception {
    MainActivity app = open();
    BlockingQueue<String> lines = new LinkedBlockingQueue<>();
    Thread reader = new Thread(() -> {
      try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
        for (String line; (line = in.readLine()) != null; ) lines.add(line);
      } catch (Exception ignored) {}
    });
    reader.start();
    int shown = 0;
    for (long quiet = System.currentTimeMillis(); reader.isAlive() || !lines.isEmpty()
      || System.currentTimeMillis() - quiet < 5000; idle()) {
      String line = lines.poll();
      if (line != null) send(app, line);
      CharSequence screen = app.out.getText();
      if (screen.length() > shown) {
        System.out.print(screen.subSequence(shown, screen.length()));
        shown = screen.length();
        quiet = System.currentTimeMillis();
      }
    }
  }
}
