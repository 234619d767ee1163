package br.com.lorlelio.ponte;

import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * Instala o app Xará TV (Tizen) direto do celular, pela porta de desenvolvedor da TV.
 */
final class TvInstaller {

  interface Host {
    String bridgeId();
    String bridgeSecret();
    TvRemote tv();
    void changed(); // estado mudou
  }

  static final String APP_ID = "XaraTVnat1.XaraTV";
  static final String PKG = "XaraTVnat1";

  /**
   * Only the read timeout changes, to 90 s; every other setting comes from Net.WEB.
   */
  private static final OkHttpClient HTTP =
    Net.WEB.newBuilder().readTimeout(90, TimeUnit.SECONDS).build();


  volatile String step = "idle"; // idle | working | reboot | login | devmode | done | error
  volatile String msg = "";
  volatile int pct = 0;
  volatile Boolean installed = null; // null=desconhecido | true | false
  volatile String devMode = null;    // "0" | "1" | null
  volatile String devIp = null;
  private volatile String room = "";

  private final Host host;
  private volatile boolean busy = false;
  private volatile long watchUntil = 0; // prazo da espera pelo reinício da TV

  TvInstaller(Host h) { this.host = h; }

  JSONObject state() {
    JSONObject o = new JSONObject();
    try {
      o.put("step", step).put("msg", msg).put("pct", pct)
       .put("installed", installed == null ? JSONObject.NULL : installed)
       .put("devMode", devMode == null ? JSONObject.NULL : devMode)
       .put("devIp", devIp == null ? JSONObject.NULL : devIp)
       .put("appId", APP_ID);
    } catch (Exception ignored) {}
    return o;
  }

  /**
   * Every state change goes through here, so the host is notified once per change.
   */
  private void set(String step, String msg, int pct) {
    this.step = step; this.msg = msg; this.pct = pct; host.changed();
  }

  /** Lê o modo desenvolvedor da TV: /api/v2/ → body.device.developerMode / developerIP. */
  JSONObject devStatus() throws Exception {
    JSONObject r = host.tv().rest("GET", "/api/v2/");
    // When the TV's reply is not JSON, rest() stores the body as a string, so optJSONObject yields
    // null and this becomes "TV não respondeu".
    JSONObject dev = r.optJSONObject("body") != null
      ? r.getJSONObject("body").optJSONObject("device") : null;
    if (dev == null) throw new Exception("TV não respondeu");
    // A missing developerMode counts as "0" and a missing IP as empty, so devReady() is then
    // false.
    devMode = dev.optString("developerMode", "0");
    devIp = dev.optString("developerIP", "");
    return new JSONObject().put("developerMode", devMode)
      .put("developerIP", devIp).put("phoneIp", Net.localIp());
  }

  boolean devReady() {
    String ip = Net.localIp();
    // Ready only when dev mode is on and the IP registered on the TV equals the phone's current
    // address; with no local IP it is never ready.
    return "1".equals(devMode) && ip != null && ip.equals(devIp);
  }

  boolean checkInstalled() {
    installed = host.tv().restExists(APP_ID);
    return installed;
  }

  /** Atualiza o estado em segundo plano. */
  void refresh() {
    // Each check swallows its own failure, so the installed check still runs when devStatus fails,
    // and the host is notified either way.
    new Thread(() -> { try { devStatus(); } catch (Exception ignored) {}
      try { checkInstalled(); } catch (Exception ignored) {}
      host.changed(); }).start();
  }

  /** Inicia a instalação em segundo plano; ignora se já houver uma em andamento. */
  void start(String roomId) {
    // A null or empty roomId keeps the stored room; watchReboot relies on this to resume. The room
    // is updated even when the call is then ignored as busy.
    if (roomId != null && !roomId.isEmpty()) room = roomId;
    if (busy) return;
    busy = true;
    new Thread(() -> {
      // busy is cleared in finally, so a later start works after an error too.
      try { run(); } catch (Exception e) { set("error", friendly(e), 0); }
      finally { busy = false; }
    }).start();
  }

  /** Cancela a espera do reinício. */
  void cancel() { watchUntil = 0; if (!busy) set("idle", "", 0); }

  /**
   * Espera até 4 min a TV voltar com o modo desenvolvedor pronto e retoma a instalação.
   */
  void watchReboot() {
    // 240_000 ms is 4 min; with a 3 s sleep per pass that is about 80 polls.
    watchUntil = System.currentTimeMillis() + 240_000;
    set("reboot", "Esperando a TV voltar…", 0);
    new Thread(() -> {
      while (System.currentTimeMillis() < watchUntil) {
        try { Thread.sleep(3000); } catch (InterruptedException ignored) {}
        if (System.currentTimeMillis() >= watchUntil) break; // cancelada durante a espera
        try {
          devStatus();
          if (devReady()) {
            watchUntil = 0;
            start(null); // continua com a sala guardada
            return;
          }
        } catch (Exception ignored) { /* ainda sem rede*/ }
      }
      // Reports "devmode" only if nothing else, such as cancel or a resumed install, changed the
      // step meanwhile.
      if ("reboot".equals(step)) {
        set("devmode", "A TV voltou sem o modo desenvolvedor. Confira os passos.", 0);
      }
    }).start();
  }


  private void run() throws Exception {
    set("working", "Verificando a TV…", 0);

    String phoneIp = Net.localIp();
    if (phoneIp == null) throw new Exception("Conecte o celular na mesma Wi-Fi da TV");

    // 1) O modo desenvolvedor precisa estar ligado com o IP do celular.
    devStatus();
    // The message is empty unless dev mode is on with a different, non-empty IP.
    if (!devReady()) {
      set("devmode", "1".equals(devMode) && devIp != null && !devIp.isEmpty()
        && !devIp.equals(phoneIp)
        ? "O modo desenvolvedor está ligado com outro IP (" + devIp + "). Troque para " + phoneIp + "." : "", 0);
      return;
    }

    //------------------------------------------------------------------------------------------------
    // 2) Lê o DUID e o caminho do sdk pela porta de desenvolvedor
    //------------------------------------------------------------------------------------------------
    String ip = host.tv().ip();
    String sdkShare = "/home/owner/share/tmp/sdk_tools"; // padrão; a TV pode informar outro em capability
    set("working", "Conectando na porta de desenvolvedor…", 5);
    String duid;
    try (Sdb s = new Sdb(ip)) {
      // Keeps the first whitespace-separated token; empty output gives "" and fails the length
      // check below.
      duid = s.shell("0 getduid").trim().split("\\s+")[0];
      try {
        for (String line : s.shell("capability").split("\n")) {
          String[] kv = line.trim().split(":", 2);
          // Only an absolute path replaces the default; if capability fails, the default stays.
          if (kv.length == 2 && "sdk_toolpath".equals(kv[0].trim()) && kv[1].trim().startsWith("/"))
            sdkShare = kv[1].trim();
        }
      } catch (Exception ignored) {}
    } catch (ConnectException refused) {
      // Porta recusada: espera a TV reiniciar e voltar.
      set("reboot", "", 0);
      watchReboot();
      // Returning ends run() and clears busy, so the watcher's start(null) is not ignored.
      return;
    }
    if (duid.length() < 8) throw new Exception("A TV não informou o identificador (DUID)");

    // 3) Baixa o pacote assinado para este DUID
    set("working", "Preparando o app para a sua TV…", 15);
    byte[] wgt = fetchPackage(duid);
    // null means the server answered 409; the flow stops in "login" instead of "error".
    if (wgt == null) { set("login", "", 0); return; }

    // With the default share this is "/home/owner/share/tmp/sdk_tools/tmp/XaraTV.wgt".
    String wgtPath = sdkShare + "/tmp/XaraTV.wgt";
    try (Sdb s = new Sdb(ip)) {
      set("working", "Enviando para a TV…", 20);
      // Maps push progress 0–100 onto 20–70 overall, e.g. 50 → 45; it writes the field directly,
      // so step and msg stay as they are.
      s.push(wgt, wgtPath, pct -> { this.pct = 20 + pct * 50 / 100; host.changed(); });
      set("working", "Instalando…", 75);
      // Tenta pelo id do app e depois pelo pacote.
      String out1 = s.shell("0 vd_appinstall " + APP_ID + " " + wgtPath);
      // Success is judged by the REST existence check, not by the shell output; the package-name
      // install runs only when the first attempt left nothing visible.
      if (!host.tv().restExists(APP_ID)) {
        String out2 = s.shell("0 vd_appinstall " + PKG + " " + wgtPath);
        if (!host.tv().restExists(APP_ID)) {
          throw new Exception("A TV recusou a instalação: " + tail(out1 + "\n" + out2));
        }
      }
    }
    installed = true;
    set("working", "Abrindo a Xará TV…", 95);
    // The launch result is ignored; the state becomes "done" either way.
    host.tv().restLaunch(APP_ID);
    set("done", "Xará TV instalada", 100);
  }

  /** Retorna null quando o servidor responde 409 (precisa de login). */
  private byte[] fetchPackage(String duid) throws Exception {
    JSONObject body = new JSONObject().put("duid", duid).put("room", room);
    Request req = new Request.Builder().url("https://tv.bridge.example/api/tizen/package")
      .header("x-bridge-id", host.bridgeId())
      .header("x-bridge-secret", host.bridgeSecret())
      .post(RequestBody.create(body.toString(), MediaType.get("application/json")))
      .build();
    try (Response r = HTTP.newCall(req).execute()) {
      if (r.code() == 409) return null;
      if (!r.isSuccessful()) {
        String err = r.body() != null ? r.body().string() : "";
        // Uses the "error" field when the body is JSON, otherwise the raw text; an empty body
        // falls back to the status code.
        try { err = new JSONObject(err).optString("error", err); } catch (Exception ignored) {}
        throw new Exception(err.isEmpty() ? "Servidor respondeu " + r.code() : err);
      }
      return r.body().bytes();
    }
  }

  /** Repassa o login ao servidor. */
  void sendLogin(String body) throws Exception {
    Request req = new Request.Builder().url("https://tv.bridge.example/api/tizen/login")
      .header("x-bridge-id", host.bridgeId())
      .header("x-bridge-secret", host.bridgeSecret())
      .post(RequestBody.create(body, MediaType.get("application/json")))
      .build();
    try (Response r = HTTP.newCall(req).execute()) {
      if (!r.isSuccessful()) throw new Exception("Servidor não aceitou o login (" + r.code() + ")");
    }
  }

  private static String tail(String s) {
    String t = s.trim().replaceAll("\\s+", " ");
    // Keeps the last 220 characters after collapsing whitespace, e.g. 300 characters → characters
    // 80 to 299.
    return t.length() > 220 ? t.substring(t.length() - 220) : t;
  }

  private static String friendly(Exception e) {
    // valueOf turns a null message into "null", so the contains checks below cannot throw.
    String m = String.valueOf(e.getMessage());
    if (e instanceof SocketTimeoutException) return "A TV demorou para responder. Tente de novo.";
    if (m.contains("ECONNREFUSED") || m.contains("Connection refused"))
      return "A porta de desenvolvedor da TV está fechada. Reinicie a TV.";
    return m;
  }
}
