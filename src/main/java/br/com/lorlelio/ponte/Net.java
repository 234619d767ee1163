package br.com.lorlelio.ponte;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import okhttp3.OkHttpClient;

/**
 * Os clientes HTTP do app e o IP do celular na rede.
 */
final class Net {

  /** Internet (servidor da ponte): verificação normal de certificado. */
  static final OkHttpClient WEB = new OkHttpClient.Builder()
    .connectTimeout(15, TimeUnit.SECONDS).readTimeout(30, TimeUnit.SECONDS).build();

  /** wss da TV na rede local: a TV usa certificado autoassinado, então aceita o dela. */
  static final OkHttpClient LAN;

  /** REST rápido na TV: TV desligada falha em poucos segundos. */
  static final OkHttpClient PROBE;

  static {
    X509TrustManager tv = new X509TrustManager() {
      @Override public void checkClientTrusted(X509Certificate[] chain, String authType) {}
      @Override public void checkServerTrusted(X509Certificate[] chain, String authType) {}
      @Override public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
    };
    try {
      SSLContext tls = SSLContext.getInstance("TLS");
      tls.init(null, new TrustManager[] { tv }, null);
      LAN = new OkHttpClient.Builder().sslSocketFactory(tls.getSocketFactory(), tv)
        .hostnameVerifier((host, session) -> true).build();
    } catch (Exception e) {
      throw new ExceptionInInitializerError(e);
    }
    PROBE = LAN.newBuilder().connectTimeout(3, TimeUnit.SECONDS).readTimeout(4, TimeUnit.SECONDS).build();
  }

  private Net() {}

  /** IPv4 do celular na rede (a primeira interface ativa que não é loopback), ou null. */
  static String localIp() {
    try {
      for (NetworkInterface n : Collections.list(NetworkInterface.getNetworkInterfaces())) {
        if (!n.isUp() || n.isLoopback()) continue;
        for (InetAddress a : Collections.list(n.getInetAddresses())) {
          if (a instanceof Inet4Address) return a.getHostAddress();
        }
      }
    } catch (Exception ignored) {}
    return null;
  }
}
