/*
 * Drives the app end to end as a user would. Each test opens a new MainActivity, types commands
 * through Start.send and waits for text in its output, while one TvStandIn and the bridge server,
 * started once, answer over the network. run and screen poll the output from a given offset, and
 * tvSaw checks, in order, what TvStandIn logged in seen. That way each assertion only looks at
 * what happened after its own step. The per-test setup restores developer mode and removes the
 * installed app, so tests don't depend on each other's order.
 */
package br.com.lorlelio.ponte;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Each job as a user runs it: commands typed on the app's screen, against the stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class JobsTest {

  /**
   * Shared by all tests and never stopped, so its tokens, files and seen list carry over between
   * tests; tests read seen only past an index taken beforehand.
   */
  static TvStandIn tv;
  MainActivity app;

  @BeforeClass public static void standIns() throws Exception {
    BridgeStandIn.start();
    tv = new TvStandIn("127.0.0.1");
    tv.up();
  }

  /**
   * Developer mode on with the phone's own IP is the state the installer accepts; tests that
   * change devMode or devIp rely on this reset.
   */
  @Before public void openApp() {
    tv.devMode = "1";
    tv.devIp = Net.localIp();
    tv.apps.remove(TvInstaller.APP_ID);
    app = Start.open();
  }

  @After public void leave() throws Exception { run("disconnect", "ok"); }

  /** Sends the command and waits for the screen to show expect; returns what showed since. */
  private String run(String line, String expect) throws Exception {
    int from = app.out.length();
    Start.send(app, line);
    return screen(from, expect);
  }

  private String screen(int from, String expect) throws Exception {
    // Start.idle runs the main looper, which is where show appends; without it nothing would reach
    // out and this would fail after 30 s.
    for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; Start.idle()) {
      String shown = app.out.getText().toString().substring(from);
      if (shown.contains(expect)) return shown;
    }
    throw new AssertionError("expected \"" + expect + "\" on the screen:\n" + app.out.getText());
  }

  /** Waits until the TV stand-in has received these, in this order, after index from. */
  private void tvSaw(int from, String... things) throws Exception {
    for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Start.idle()) {
      int found = 0;
      // Matches things as an ordered subsequence with other entries allowed between: for things
      // {Press, Release} and seen {Press, REST GET, Release}, found reaches 2.
      for (String s : tv.seen.subList(from, tv.seen.size())) if (found < things.length && s.equals(things[found])) found++;
      if (found == things.length) return;
    }
    throw new AssertionError("the TV did not receive " + String.join(", ", things) + ": " + tv.seen);
  }

  private void connect() throws Exception { run("connect 127.0.0.1", "tv: connected"); }

  @Test public void connectPairsThenReconnectsToTheSavedTv() throws Exception {
    int from = tv.seen.size();
    run("connect 127.0.0.1", "tv: waiting_allow");
    // Offset 0 searches the whole output, since connected may already have shown before the
    // previous call returned.
    screen(0, "tv: connected");
    tvSaw(from, "pedido de pareamento: Max Ponte");
    app = Start.open(); // o app abre de novo: a TV e o token salvos
    screen(0, "tv: connecting");
    screen(0, "tv: connected");
  }

  @Test public void connectShowsRefusalAndFailure() throws Exception {
    tv.refuse = true;
    try {
      run("connect 127.0.0.1", "tv: denied A TV recusou");
    } finally {
      tv.refuse = false;
    }
    run("key HOME", "TV não conectada (denied)");
    run("connect 127.0.0.2", "tv: error");
  }

  @Test public void disconnectLeavesTheTvOff() throws Exception {
    connect();
    run("disconnect", "ok");
    run("key HOME", "TV não conectada (off)");
    run("connect 127.0.0.2", "tv: error"); // a falha agenda outra tentativa em 3 s
    run("disconnect", "ok");
    int from = app.out.length();
    // Waiting 5 s, longer than the 3 s retry, shows the second disconnect cancelled the pending
    // retry: any later status line would start with "tv: ".
    for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; ) Start.idle();
    assertFalse(app.out.getText().toString().substring(from).contains("tv: "));
  }

  @Test public void keyPressesTheRemoteKey() throws Exception {
    connect();
    int from = tv.seen.size();
    run("key volup Press", "ok");
    tvSaw(from, "tecla KEY_VOLUP Press");
  }

  @Test public void holdPressesThenReleases() throws Exception {
    connect();
    int from = tv.seen.size();
    run("hold KEY_UP 300", "ok");
    tvSaw(from, "tecla KEY_UP Press", "tecla KEY_UP Release");
  }

  @Test public void textEndAndTypeReachTheTv() throws Exception {
    connect();
    int from = tv.seen.size();
    run("text Olá mundo", "ok");
    run("end", "ok");
    run("type abc", "ok");
    tvSaw(from, "texto Olá mundo", "fim do texto", "texto abc", "fim do texto");
  }

  @Test public void launchGoesByRestOrByWebSocket() throws Exception {
    connect();
    // Without action or metaTag the launch goes over REST; with them it goes over the WebSocket,
    // and the TV's 200 or 404 comes back as tvResponse.
    run("launch 111299001912", "\"via\":\"rest\"");
    int from = tv.seen.size();
    run("launch 111299001912 DEEP_LINK page=2", "\"tvResponse\":200");
    tvSaw(from, "abre 111299001912 (DEEP_LINK, metaTag page=2)");
    run("launch nada.instalado", "\"tvResponse\":404");
  }

  @Test public void openUrlIsTypedWhenTheKeyboardOpens() throws Exception {
    connect();
    run("open http://exemplo.com", "\"browser\":\"org.tizen.browser\"");
    int from = tv.seen.size();
    // ENTER while the browser is in front makes TvStandIn emit ms.remote.imeStart, which is what
    // releases the text that open or arm queued.
    run("key ENTER", "ms.remote.imeStart");
    tvSaw(from, "texto http://exemplo.com", "fim do texto");
    run("arm segunda 5000", "ok");
    from = tv.seen.size();
    run("key ENTER", "ms.remote.imeStart");
    tvSaw(from, "texto segunda", "fim do texto");
  }

  @Test public void appsListsTheInstalledApps() throws Exception {
    connect();
    run("apps", "\"name\":\"YouTube\"");
  }

  @Test public void restCallsTheTvAndChecksItsPath() throws Exception {
    run("rest GET /api/v2/", "Nenhuma TV selecionada");
    connect();
    run("rest GET /api/v2/applications/111299001912", "{\"status\":200,\"body\":{\"id\":\"111299001912\"");
    run("rest GET /apps", "path deve começar com /api/v2/");
  }

  @Test public void devmodeShowsTheTvAndThePhone() throws Exception {
    connect();
    run("devmode", "{\"developerMode\":\"1\",\"developerIP\":\"" + tv.devIp + "\",\"phoneIp\":\"" + tv.devIp + "\"}");
  }

  @Test public void statusRefreshesTheInstaller() throws Exception {
    connect();
    run("status", "\"installed\":false,\"devMode\":\"1\"");
  }

  @Test public void installAsksForLoginThenInstallsAndOpens() throws Exception {
    connect();
    run("install sala-7", "\"step\":\"login\"");
    run("login nada", "Servidor não aceitou o login (400)");
    run("login {\"email\":\"a@b.c\"}", "ok");
    int from = tv.seen.size();
    run("install", "\"step\":\"done\"");
    tvSaw(from, "instalou " + TvInstaller.APP_ID, "abre " + TvInstaller.APP_ID + " (REST)");
  }

  @Test public void installStopsWhenDevModeHasAnotherIp() throws Exception {
    connect();
    tv.devIp = "10.9.8.7";
    // The installer compares the TV's developerIP with Net.localIp and stops before pushing
    // anything, so the app stays uninstalled.
    run("install", "ligado com outro IP (10.9.8.7). Troque para " + Net.localIp());
    assertFalse(tv.apps.containsKey(TvInstaller.APP_ID));
  }

  @Test public void waitResumesTheInstallAfterTheRebootAndCancelStopsIt() throws Exception {
    connect();
    run("login {}", "ok");
    run("wait", "\"step\":\"reboot\"");
    int from = app.out.length();
    run("cancel", "\"step\":\"idle\"");
    // A TV está pronta, mas a espera foi cancelada: nada retoma.
    for (long end = System.currentTimeMillis() + 4000; System.currentTimeMillis() < end; ) Start.idle();
    assertFalse(app.out.getText().toString().substring(from).contains("\"step\":\"working\""));
    // Turning devMode off across a reboot leaves the sdb port closed, so this wait keeps waiting
    // on a TV that is up but not ready. Setting it back on before waiting means only the next
    // reboot opens sdb.
    tv.devMode = "0";
    tv.reboot(); // a porta sdb fica fechada
    tv.devMode = "1";
    run("wait", "\"step\":\"reboot\"");
    tv.reboot(); // volta com o modo desenvolvedor aplicado
    screen(0, "\"step\":\"done\"");
    assertTrue(tv.apps.containsKey(TvInstaller.APP_ID));
  }
}
