package br.com.lorlelio.ponte;

import android.content.SharedPreferences;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import org.json.JSONObject;

/**
 * Controle remoto da TV Samsung: WebSocket samsung.remote.control na porta 8002
 * e REST v2 na porta 8001.
 */
final class TvRemote {

  private static final String APP_NAME = "Max Ponte"; // aparece no pedido de permissão da TV

  interface Listener {
    void onTvEvent(JSONObject msg); // evento vindo da TV
    void onTvChanged();             // estado da conexão mudou
  }

  private final SharedPreferences sp;
  private final Listener listener;
  private volatile String ip;
  private volatile WebSocket ws; // read by the retry thread after disconnect

  volatile String status = "off";
  volatile String lastError = "";
  /**
   * Keyed by event name, so only one waiter per event; a second emitAndWait for the same event
   * replaces the first, which then ends only by its timeout.
   */
  private final Map<String, CompletableFuture<JSONObject>> waiting = new ConcurrentHashMap<>();

  // URL a digitar quando a TV abrir o teclado, e até quando.
  private volatile String pendingUrl;
  private volatile long pendingUntil;
  /**
   * Backoff step; reset to 0 once the TV confirms the connection.
   */
  private int attempt = 0;

  TvRemote(SharedPreferences sp, Listener l) {
    this.sp = sp;
    this.listener = l;
    this.ip = sp.getString("tv_ip", null);
  }

  String ip() { return ip; }
  boolean connected() { return "connected".equals(status); }

  /**
   * Conecta na TV (ou reconecta na atual se newIp for null). Trocar de IP descarta o token salvo.
   */
  synchronized void connect(String newIp) {
    // Reconnecting to the same IP keeps the saved token; a new IP clears it, so the TV asks for
    // permission again.
    if (newIp != null && !newIp.equals(ip)) {
      ip = newIp;
      sp.edit().putString("tv_ip", ip).remove("tv_token").apply();
    }
    if (ip == null) return;
    // The old socket's later callbacks are dropped by the w != ws checks below.
    if (ws != null) ws.cancel();
    String nameB64 = Base64.encodeToString(APP_NAME.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    String token = sp.getString("tv_token", "");
    String url = "wss://" + ip + ":8002/api/v2/channels/samsung.remote.control?name=" + nameB64
      + (token.isEmpty() ? "" : "&token=" + token);
    // Sem token a TV pede permissão na tela.
    status = token.isEmpty() ? "waiting_allow" : "connecting";
    listener.onTvChanged();

    // Captured so that pending retries stop once another TV is selected.
    final String myIp = ip;
    ws = Net.LAN.newWebSocket(new Request.Builder().url(url).build(), new WebSocketListener() {
      @Override public void onMessage(WebSocket w, String text) {
        try { handle(new JSONObject(text)); } catch (Exception ignored) {}
      }
      @Override public void onFailure(WebSocket w, Throwable t, Response r) {
        // Locked so that a fast failure waits until connect has set ws to this socket.
        synchronized (TvRemote.this) { if (w != ws) return; } // vindo do ws antigo que a gente cortou de propósito
        status = "error";
        lastError = String.valueOf(t.getMessage());
        listener.onTvChanged();
        retry(myIp);
      }
      @Override public void onClosed(WebSocket w, int code, String reason) {
        if (w != ws) return;
        if (!"denied".equals(status)) { // recusado na TV: não tenta de novo
          status = "off";
          listener.onTvChanged();
          retry(myIp);
        }
      }
    });
  }

  /** Tenta reconectar com espera crescente, até 18 s. */
  private void retry(String myIp) {
    // attempt goes 1..6, giving delays of 3, 6, 9, 12, 15 and then 18 s.
    long delay = 3000L * (attempt = Math.min(attempt + 1, 6));
    new Thread(() -> {
      try { Thread.sleep(delay); } catch (InterruptedException ignored) {}
      // Só reconecta se a TV ainda for a mesma, não houve recusa e ninguém chamou disconnect.
      if (myIp.equals(ip) && ws != null && !connected() && !"denied".equals(status)) connect(null);
    }).start();
  }

  private void handle(JSONObject msg) {
    String event = msg.optString("event");
    if ("ms.channel.connect".equals(event)) {
      JSONObject data = msg.optJSONObject("data");
      String token = data != null ? data.optString("token", "") : "";
      // An empty token keeps the one already saved.
      if (!token.isEmpty()) sp.edit().putString("tv_token", token).apply();
      status = "connected";
      attempt = 0;
      listener.onTvChanged();
    } else if ("ms.channel.unauthorized".equals(event)) {
      status = "denied";
      lastError = "A TV recusou. Aceite o pedido \"" + APP_NAME + "\" na tela da TV.";
      listener.onTvChanged();
    } else if ("ms.channel.timeOut".equals(event)) {
      status = "error";
      lastError = "Tempo esgotado esperando você aceitar na TV";
      listener.onTvChanged();
    }

    // Quando a TV abre o teclado (imeStart) dentro do prazo, digita a URL armada.
    if ("ms.remote.imeStart".equals(event)) {
      String url = pendingUrl;
      // One-shot: cleared before typing, so a second imeStart does not type it again.
      if (url != null && System.currentTimeMillis() < pendingUntil) {
        pendingUrl = null;
        // Typing runs on its own thread so the socket callback is not blocked by the sleeps.
        new Thread(() -> {
          try {
            Thread.sleep(400);
            text(url);
            Thread.sleep(300);
            inputEnd();
          } catch (Exception ignored) {}
        }).start();
      }
    }

    // Any incoming event also completes an emitAndWait waiting on the same event name, and then
    // still reaches the listener.
    CompletableFuture<JSONObject> f = waiting.remove(event);
    if (f != null) f.complete(msg);

    listener.onTvEvent(msg);
  }

  private void requireConnected() throws Exception {
    if (!connected()) throw new Exception("TV não conectada (" + status + ")");
  }

  /** Manda ms.channel.emit e espera a resposta do mesmo evento (null se estourar o prazo). */
  private JSONObject emitAndWait(String event, JSONObject data, long timeoutMs) throws Exception {
    requireConnected();
    CompletableFuture<JSONObject> f = new CompletableFuture<>();
    // Registered before sending, so a fast reply is not missed.
    waiting.put(event, f);
    JSONObject params = new JSONObject().put("event", event).put("to", "host");
    if (data != null) params.put("data", data);
    ws.send(new JSONObject().put("method", "ms.channel.emit").put("params", params).toString());
    try {
      return f.get(timeoutMs, TimeUnit.MILLISECONDS);
    } catch (TimeoutException e) {
      // Removed on timeout so that a late reply does not complete a stale future.
      waiting.remove(event);
      return null;
    }
  }

  /** key como "ENTER" => KEY_ENTER (ou já como "KEY_ENTER", fica). */
  void key(String key, String cmd) throws Exception {
    requireConnected();
    JSONObject params = new JSONObject()
      .put("Cmd", cmd == null ? "Click" : cmd)
      .put("DataOfCmd", key.startsWith("KEY_") ? key : "KEY_" + key.toUpperCase())
      .put("Option", "false")
      .put("TypeOfRemote", "SendRemoteKey");
    ws.send(new JSONObject().put("method", "ms.remote.control").put("params", params).toString());
  }

  /** Digita no campo de texto que tem foco na TV. */
  void text(String s) throws Exception {
    requireConnected();
    String b64 = Base64.encodeToString(s.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    JSONObject params = new JSONObject()
      .put("Cmd", b64).put("DataOfCmd", "base64").put("TypeOfRemote", "SendInputString");
    ws.send(new JSONObject().put("method", "ms.remote.control").put("params", params).toString());
  }

  void inputEnd() throws Exception {
    requireConnected();
    ws.send(new JSONObject().put("method", "ms.remote.control")
      .put("params", new JSONObject().put("TypeOfRemote", "SendInputEnd")).toString());
  }

  /**
   * Abre o app via REST: POST :8001/api/v2/applications/{appId}.
   */
  boolean restLaunch(String appId) {
    if (ip == null) return false;
    Request req = new Request.Builder().url("http://" + ip + ":8001/api/v2/applications/" + appId)
      .post(RequestBody.create(new byte[0])).build();
    OkHttpClient http = Net.PROBE.newBuilder().readTimeout(10, TimeUnit.SECONDS).build();
    try (Response r = http.newCall(req).execute()) {
      // Only exactly 200 counts as launched; any exception gives false.
      return r.code() == 200;
    } catch (Exception e) {
      return false;
    }
  }

  /** Verifica via REST se o app está instalado. */
  boolean restExists(String appId) {
    try {
      // Any failure, such as the TV being unreachable or the status missing, counts as not
      // installed.
      return rest("GET", "/api/v2/applications/" + appId).getInt("status") == 200;
    } catch (Exception e) { return false; }
  }

  /**
   * Abre um app instalado.
   * 1) Sem metaTag, tenta primeiro o launch REST v2.
   * 2) Senão, ou se falhar, ws ms.channel.emit "ed.apps.launch".
   */
  JSONObject launch(String appId, String actionType, String metaTag) throws Exception {
    // A metaTag forces the WebSocket path, because the REST launch carries no metaTag.
    if (metaTag == null && restLaunch(appId)) {
      return new JSONObject().put("appId", appId).put("via", "rest").put("ok", true);
    }
    return wsLaunch(appId, actionType, metaTag);
  }

  /** Abre via ms.channel.emit "ed.apps.launch" e espera a resposta da TV. */
  JSONObject wsLaunch(String appId, String actionType, String metaTag) throws Exception {
    JSONObject data = new JSONObject()
      .put("appId", appId)
      .put("action_type", actionType == null ? "DEEP_LINK" : actionType);
    if (metaTag != null) data.put("metaTag", metaTag);
    JSONObject resp = emitAndWait("ed.apps.launch", data, 5000);
    JSONObject o = new JSONObject().put("appId", appId)
      .put("action_type", data.getString("action_type"));
    // On timeout the result holds NULL instead of throwing.
    o.put("tvResponse", resp == null ? JSONObject.NULL : resp.opt("data"));
    return o;
  }

  /** Browsers candidatos, em ordem de preferência; o primeiro é o padrão. */
  static final String[] BROWSERS = { "3202010022079", "org.tizen.browser" };

  /**
   * Abre o browser da TV e arma a URL para ser digitada quando a TV abrir o teclado.
   */
  JSONObject openUrl(String url) throws Exception {
    requireConnected();
    String browser = null;
    for (String b : BROWSERS) {
      // Picks the first browser the TV reports as installed; if none is found, it uses the first
      // entry anyway.
      if (restExists(b)) { browser = b; break; }
    }
    if (browser == null) browser = BROWSERS[0];

    // 1) Digita a URL se a TV abrir o teclado (imeStart) nos próximos 2 min.
    pendingUrl = url;
    // 120_000 ms is the 2 minutes named above.
    pendingUntil = System.currentTimeMillis() + 120_000;
    // Sem esperar resposta: o browser pode nunca responder ao evento.
    try { wsLaunchNoWait(browser, "NATIVE_LAUNCH", url); } catch (Exception ignored) {}

    // 2) REST abre/foca o browser.
    boolean launched = restLaunch(browser);
    return new JSONObject().put("ok", launched).put("browser", browser)
      .put("typing", "selecione a barra de endereço na TV que o celular digita a URL");
  }

  /** Arma a URL para digitar no próximo imeStart dentro de onMs. */
  void armText(String url, long onMs) { pendingUrl = url; pendingUntil = System.currentTimeMillis() + onMs; }

  /** Segura a tecla por holdMs e depois solta. */
  void keyHold(String key, long holdMs) throws Exception {
    key(key, "Press");
    Thread.sleep(holdMs);
    // Release is attempted after the hold and its failure is ignored; if the press itself throws,
    // no release is sent.
    try { key(key, "Release"); } catch (Exception ignored) {}
  }

  /** Digita agora no que tiver foco, sem armar espera. */
  void typeUrlNow(String url) throws Exception {
    // Clears any armed URL so a later imeStart does not type it a second time.
    pendingUrl = null;
    text(url);
    Thread.sleep(300);
    inputEnd();
  }

  /** ed.apps.launch sem esperar resposta. */
  private void wsLaunchNoWait(String appId, String actionType, String metaTag) throws Exception {
    JSONObject data = new JSONObject().put("appId", appId).put("action_type", actionType);
    if (metaTag != null) data.put("metaTag", metaTag);
    JSONObject params = new JSONObject().put("event", "ed.apps.launch").put("to", "host").put("data", data);
    ws.send(new JSONObject().put("method", "ms.channel.emit").put("params", params).toString());
  }

  /** Lista de apps instalados — ed.installedApp.get via WebSocket. */
  JSONObject installedApps() throws Exception {
    JSONObject resp = emitAndWait("ed.installedApp.get", null, 6000);
    if (resp == null) throw new Exception("TV não respondeu a lista de apps");
    // Returns the "data" object when present, otherwise the whole response under "raw".
    return resp.optJSONObject("data") != null ? resp.optJSONObject("data")
      : new JSONObject().put("raw", resp);
  }

  /** Escape hatch pro REST v2 da TV (path /api/v2/...). */
  JSONObject rest(String method, String path) throws Exception {
    if (ip == null) throw new Exception("Nenhuma TV selecionada");
    if (path == null || !path.startsWith("/api/v2/")) throw new Exception("path deve começar com /api/v2/");
    // GET goes without a body; other methods send an empty one.
    RequestBody body = "GET".equals(method) ? null : RequestBody.create(new byte[0]);
    Request req = new Request.Builder().url("http://" + ip + ":8001" + path)
      .method(method == null ? "GET" : method, body).build();
    try (Response r = Net.PROBE.newCall(req).execute()) {
      String text = r.body() != null ? r.body().string() : "";
      JSONObject o = new JSONObject().put("status", r.code());
      // The body is parsed as JSON when possible, otherwise kept as text; the status is returned
      // even for error codes.
      try { o.put("body", new JSONObject(text)); } catch (Exception e) { o.put("body", text); }
      return o;
    }
  }

  void disconnect() {
    if (ws != null) ws.cancel();
    // With ws null, the cancelled socket's callbacks fail the w != ws check, so no retry follows
    // and the listener is not notified; a retry already scheduled sees ws null and stops.
    ws = null;
    status = "off";
  }
}
