/*
 * Stand-in for a Samsung TV, a device this machine lacks. On a loopback address it serves REST v2
 * (http, 8001), the remote-control WebSocket (wss, 8002, a certificate made at start) and, while
 * developer mode is on and applied, the developer port (sdb, 26101). It prints what reaches it.
 * Settings: bind=IP, dev=IP (developer mode on with that IP), refuse (refuses pairing). Lines on
 * standard input: "devmode [IP]" (REST reports it at once, sdb follows at the next reboot) and
 * "reboot". main also starts the bridge stand-in. Not the real TV.
 */
package br.com.lorlelio.ponte;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import okhttp3.HttpUrl;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

import org.json.JSONArray;
import org.json.JSONObject;

final class TvStandIn extends Dispatcher {

  private static final int CNXN = 0x4e584e43, OPEN = 0x4e45504f, OKAY = 0x59414b4f,
    WRTE = 0x45545257, CLSE = 0x45534c43;
  private static final String TOOLS = "/opt/usr/home/owner/share/tmp/sdk_tools";

  final List<String> seen = new CopyOnWriteArrayList<>();
  final Map<String, String> apps = new ConcurrentHashMap<>(
    Map.of("111299001912", "YouTube", "3201907018807", "Netflix", TvRemote.BROWSERS[1], "Internet"));
  volatile String devMode = "0", devIp = "";
  volatile boolean refuse;
  private final String duid = UUID.randomUUID().toString().replace("-", "").substring(0, 20).toUpperCase();
  private final Set<String> tokens = ConcurrentHashMap.newKeySet();
  private final Map<String, byte[]> files = new ConcurrentHashMap<>();
  private final InetAddress bind;
  private final HandshakeCertificates tls = new HandshakeCertificates.Builder()
    .heldCertificate(new HeldCertificate.Builder().build()).build();
  private volatile String front = "";
  private MockWebServer rest, wss;
  private ServerSocket sdb;

  TvStandIn(String bind) throws IOException { this.bind = InetAddress.getByName(bind); }

  public static void main(String[] args) throws Exception {
    String bind = "127.0.0.1", dev = null;
    boolean refuse = false;
    for (String a : args) {
      if (a.startsWith("bind=")) bind = a.substring(5);
      if (a.startsWith("dev=")) dev = a.substring(4);
      refuse |= a.equals("refuse");
    }
    TvStandIn tv = new TvStandIn(bind);
    tv.refuse = refuse;
    if (dev != null) { tv.devMode = "1"; tv.devIp = dev; }
    BridgeStandIn.start();
    tv.up();
    tv.log("TV em " + bind + ", modo desenvolvedor " + tv.devMode + " " + tv.devIp + ", DUID " + tv.duid);
    BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
    for (String line; (line = in.readLine()) != null; ) {
      String[] w = line.trim().split("\\s+");
      if (w[0].equals("devmode")) {
        tv.devMode = w.length > 1 ? "1" : "0";
        tv.devIp = w.length > 1 ? w[1] : "";
        tv.log("modo desenvolvedor " + tv.devMode + " " + tv.devIp + " (sdb no próximo reboot)");
      } else if (w[0].equals("reboot")) tv.reboot();
    }
    Thread.currentThread().join(); // segue no ar depois da entrada
  }

  void log(String s) { seen.add(s); System.out.println("TV: " + s); }

  /** Liga a TV; a porta sdb abre se o modo desenvolvedor estava ligado. */
  synchronized void up() throws IOException {
    rest = new MockWebServer();
    rest.setDispatcher(this);
    rest.start(bind, 8001);
    wss = new MockWebServer();
    wss.useHttps(tls.sslSocketFactory(), false);
    wss.setDispatcher(this);
    wss.start(bind, 8002);
    if (!"1".equals(devMode)) return;
    ServerSocket server = sdb = new ServerSocket(26101, 50, bind);
    new Thread(() -> {
      try {
        while (true) {
          Socket s = server.accept();
          new Thread(() -> serve(s)).start();
        }
      } catch (IOException closed) { /* TV desligou */ }
    }).start();
  }

  /** Todas as portas caem por uns segundos e voltam. */
  synchronized void reboot() throws Exception {
    log("reiniciando");
    rest.shutdown();
    wss.shutdown();
    if (sdb != null) sdb.close();
    sdb = null;
    Thread.sleep(3000);
    up();
    log("voltou; sdb " + (sdb != null ? "aberto" : "fechado"));
  }

  @Override public MockResponse dispatch(RecordedRequest r) {
    HttpUrl url = r.getRequestUrl();
    String path = url.encodedPath();
    try {
      if (path.equals("/api/v2/channels/samsung.remote.control")) return new MockResponse().withWebSocketUpgrade(remote(url));
      log("REST " + r.getMethod() + " " + path);
      // Reports only developerMode, developerIP and name under device; a real Samsung TV's
      // /api/v2/ answer carries many more fields.
      if (path.equals("/api/v2/")) return json(200, new JSONObject().put("device", new JSONObject()
        .put("developerMode", devMode).put("developerIP", devIp).put("name", "TV de teste")));
      String id = path.startsWith("/api/v2/applications/") ? path.substring(21) : "";
      if (!apps.containsKey(id)) return json(404, new JSONObject().put("message", "Not Found"));
      if (r.getMethod().equals("POST")) launch(id, "REST", null);
      return json(200, new JSONObject().put("id", id).put("name", apps.get(id)).put("visible", id.equals(front)));
    } catch (Exception e) {
      return new MockResponse().setResponseCode(500);
    }
  }

  private static MockResponse json(int code, JSONObject o) { return new MockResponse().setResponseCode(code).setBody(o.toString()); }

  private boolean launch(String id, String type, String metaTag) {
    boolean installed = apps.containsKey(id);
    log(installed ? "abre " + id + " (" + type + (metaTag == null ? "" : ", metaTag " + metaTag) + ")"
      : "app não instalado: " + id);
    if (installed) front = id;
    return installed;
  }

  private WebSocketListener remote(HttpUrl url) {
    return new WebSocketListener() {
      @Override public void onOpen(WebSocket ws, Response response) {
        String token = url.queryParameter("token");
        try {
          if (token != null && tokens.contains(token)) { emit(ws, "ms.channel.connect", new JSONObject()); return; }
          log("pedido de pareamento: " + new String(Base64.getDecoder().decode(url.queryParameter("name")), StandardCharsets.UTF_8));
          if (refuse) { emit(ws, "ms.channel.unauthorized", null); return; }
          // Pairing is granted at once with a random token; a real Samsung TV first asks the
          // viewer on screen to allow the device.
          tokens.add(token = String.valueOf(10000000 + (int) (Math.random() * 90000000)));
          emit(ws, "ms.channel.connect", new JSONObject().put("token", token));
        } catch (Exception ignored) {}
      }

      @Override public void onMessage(WebSocket ws, String text) {
        try {
          JSONObject m = new JSONObject(text), p = m.getJSONObject("params"), d = p.optJSONObject("data");
          String type = p.optString("TypeOfRemote"), event = p.optString("event");
          if (type.equals("SendRemoteKey")) {
            log("tecla " + p.getString("DataOfCmd") + " " + p.getString("Cmd"));
            // A barra de endereço do browser abre o teclado.
            if (p.getString("DataOfCmd").equals("KEY_ENTER") && !p.getString("Cmd").equals("Release")
              && Arrays.asList(TvRemote.BROWSERS).contains(front)) emit(ws, "ms.remote.imeStart", null);
          } else if (type.equals("SendInputString")) {
            log("texto " + new String(Base64.getDecoder().decode(p.getString("Cmd")), StandardCharsets.UTF_8));
          } else if (type.equals("SendInputEnd")) {
            log("fim do texto");
          } else if (event.equals("ed.apps.launch")) {
            emit(ws, event, launch(d.getString("appId"), d.optString("action_type"), d.optString("metaTag", null)) ? 200 : 404);
          } else if (event.equals("ed.installedApp.get")) {
            JSONArray list = new JSONArray();
            for (Map.Entry<String, String> a : apps.entrySet()) list.put(new JSONObject().put("appId", a.getKey()).put("name", a.getValue()));
            emit(ws, event, new JSONObject().put("data", list));
          } else log("ignorado: " + text);
        } catch (Exception e) {
          log("mensagem inválida: " + text);
        }
      }
    };
  }

  private static void emit(WebSocket ws, String event, Object data) throws Exception {
    ws.send(new JSONObject().put("event", event).put("data", data).put("from", "host").toString());
  }

  /** O lado da TV do sdb: CNXN, OPEN, OKAY, WRTE, CLSE; serviços shell: e sync:. */
  private void serve(Socket s) {
    try (s) {
      DataInputStream in = new DataInputStream(s.getInputStream());
      OutputStream out = s.getOutputStream();
      ByteArrayOutputStream sync = new ByteArrayOutputStream();
      int mine = 0, theirs = 0;
      while (true) {
        byte[] raw = new byte[24];
        in.readFully(raw);
        ByteBuffer h = ByteBuffer.wrap(raw).order(ByteOrder.LITTLE_ENDIAN);
        byte[] data = new byte[h.getInt(12)];
        in.readFully(data);
        int cmd = h.getInt(0);
        if (cmd == CNXN) send(out, CNXN, 0x01000000, 256 * 1024, "device::ro.product.name=TV;\0".getBytes(StandardCharsets.UTF_8));
        if (cmd == OPEN) {
          theirs = h.getInt(4);
          send(out, OKAY, ++mine, theirs, new byte[0]);
          String service = new String(data, StandardCharsets.UTF_8).replace("\0", "");
          sync.reset();
          if (service.startsWith("shell:")) {
            send(out, WRTE, mine, theirs, shell(service.substring(6)).getBytes(StandardCharsets.UTF_8));
            send(out, CLSE, mine, theirs, new byte[0]);
          }
        }
        if (cmd == WRTE) {
          send(out, OKAY, mine, theirs, new byte[0]);
          sync.write(data);
          byte[] reply = sync(sync.toByteArray());
          if (reply != null) { sync.reset(); send(out, WRTE, mine, theirs, reply); }
        }
      }
    } catch (IOException closed) { /* o host fechou */ }
  }

  private static void send(OutputStream out, int cmd, int arg0, int arg1, byte[] data) throws IOException {
    int sum = 0;
    for (byte b : data) sum += b & 0xff;
    out.write(ByteBuffer.allocate(24 + data.length).order(ByteOrder.LITTLE_ENDIAN)
      .putInt(cmd).putInt(arg0).putInt(arg1).putInt(data.length).putInt(sum).putInt(~cmd).put(data).array());
    out.flush();
  }

  /** Lê os pacotes sync recebidos; no DONE guarda o arquivo e responde OKAY ou FAIL, antes disso null. */
  private byte[] sync(byte[] all) {
    ByteBuffer b = ByteBuffer.wrap(all).order(ByteOrder.LITTLE_ENDIAN);
    ByteArrayOutputStream file = new ByteArrayOutputStream();
    String path = "";
    while (b.remaining() >= 8) {
      String id = new String(all, b.position(), 4, StandardCharsets.US_ASCII);
      b.position(b.position() + 4);
      int n = b.getInt();
      if (id.equals("DONE")) {
        String fail = path.startsWith(TOOLS + "/") ? null : "Permission denied: " + path;
        log(fail != null ? "push recusado: " + fail : "recebeu " + path + " (" + file.size() + " bytes)");
        if (fail == null) { files.put(path, file.toByteArray()); return "OKAY\0\0\0\0".getBytes(StandardCharsets.US_ASCII); }
        byte[] msg = fail.getBytes(StandardCharsets.UTF_8);
        return ByteBuffer.allocate(8 + msg.length).order(ByteOrder.LITTLE_ENDIAN).put("FAIL".getBytes(StandardCharsets.US_ASCII))
          .putInt(msg.length).put(msg).array();
      }
      if (b.remaining() < n) return null;
      byte[] body = new byte[n];
      b.get(body);
      if (id.equals("SEND")) path = new String(body, StandardCharsets.UTF_8).split(",")[0];
      else file.write(body, 0, n);
    }
    return null;
  }

  private String shell(String cmd) {
    log("sdb shell " + cmd);
    String[] w = cmd.split(" ");
    if (cmd.equals("0 getduid")) return duid + "\n";
    if (cmd.equals("capability")) return "secure_protocol:disabled\nsdk_toolpath:" + TOOLS + "\n";
    // Only these commands are answered and any other line reports not found, whereas a real TV's
    // sdb shell runs the command.
    if (w.length != 4 || !w[1].equals("vd_appinstall")) return "sh: " + w[0] + ": not found\n";
    // Instala se o pacote foi feito para esta TV e nomeia o id (ou o pacote).
    String config = "", why;
    boolean forThisTv = false;
    try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(files.getOrDefault(w[3], new byte[0])))) {
      for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
        if (e.getName().equals("config.xml")) config = new String(zip.readAllBytes(), StandardCharsets.UTF_8);
        forThisTv |= e.getName().equals("duid/" + duid);
      }
    } catch (IOException ignored) {}
    if (!files.containsKey(w[3])) why = "arquivo não existe: " + w[3];
    else if (!forThisTv) why = "o pacote não foi feito para esta TV";
    else if (!config.contains("\"" + w[2] + "\"")) why = "o pacote não é " + w[2];
    else {
      String app = config.replaceAll("(?s).* id=\"([^\"]+)\".*", "$1");
      apps.put(app, "Xará TV");
      log("instalou " + app);
      return "install completed\n";
    }
    log("instalação falhou: " + why);
    return "install failed[118, -12]: " + why + "\n";
  }
}
