/*
 * Stand-in for the company's bridge server (https://tv.bridge.example), which can't be had here.
 * HTTPS on 127.0.0.1:443 with a certificate made at start and written into the trust store that
 * javax.net.ssl.trustStore names; stubs/hosts points the host here. Login signs a bridge (id and
 * secret) in; package answers a zip made for the TV's DUID and the room. Not the real server.
 */
package br.com.lorlelio.ponte;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;
import okio.Buffer;

import org.json.JSONObject;

final class BridgeStandIn extends Dispatcher {

  private final Set<String> signedIn = ConcurrentHashMap.newKeySet();

  static void start() throws Exception {
    HeldCertificate cert = new HeldCertificate.Builder().addSubjectAlternativeName("tv.bridge.example").build();
    KeyStore trust = KeyStore.getInstance("PKCS12");
    trust.load(null, null);
    trust.setCertificateEntry("bridge", cert.certificate());
    try (OutputStream o = new FileOutputStream(System.getProperty("javax.net.ssl.trustStore"))) {
      trust.store(o, System.getProperty("javax.net.ssl.trustStorePassword").toCharArray());
    }
    MockWebServer server = new MockWebServer();
    server.useHttps(new HandshakeCertificates.Builder().heldCertificate(cert).build().sslSocketFactory(), false);
    server.setDispatcher(new BridgeStandIn());
    server.start(InetAddress.getByName("127.0.0.1"), 443);
  }

  @Override public MockResponse dispatch(RecordedRequest r) {
    String body = r.getBody().readUtf8(), id = r.getHeader("x-bridge-id"), secret = r.getHeader("x-bridge-secret");
    System.out.println("ponte: " + r.getMethod() + " " + r.getPath() + " " + body);
    if (id == null || secret == null) return new MockResponse().setResponseCode(401);
    JSONObject o;
    try { o = new JSONObject(body); } catch (Exception e) { o = null; }
    if ("/api/tizen/login".equals(r.getPath())) {
      if (o == null) return error("o corpo não é um objeto JSON");
      signedIn.add(id + "\n" + secret);
      return new MockResponse();
    }
    if (!"/api/tizen/package".equals(r.getPath())) return new MockResponse().setResponseCode(404);
    if (!signedIn.contains(id + "\n" + secret)) return new MockResponse().setResponseCode(409);
    String duid = o == null ? "" : o.optString("duid");
    if (duid.isEmpty()) return error("falta o duid");
    // The package: config.xml names the app, its package and the room; an entry names the DUID.
    ByteArrayOutputStream wgt = new ByteArrayOutputStream();
    try (ZipOutputStream zip = new ZipOutputStream(wgt)) {
      zip.putNextEntry(new ZipEntry("config.xml"));
      zip.write(("<widget><tizen:application id=\"" + TvInstaller.APP_ID + "\" package=\"" + TvInstaller.PKG
        + "\"/><room>" + o.optString("room") + "</room></widget>").getBytes(StandardCharsets.UTF_8));
      zip.putNextEntry(new ZipEntry("duid/" + duid));
    } catch (Exception e) {
      return new MockResponse().setResponseCode(500);
    }
    return new MockResponse().setBody(new Buffer().write(wgt.toByteArray()));
  }

  private static MockResponse error(String msg) {
    return new MockResponse().setResponseCode(400).setBody("{\"error\":" + JSONObject.quote(msg) + "}");
  }
}
