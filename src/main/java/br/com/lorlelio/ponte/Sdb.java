package br.com.lorlelio.ponte;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.function.IntConsumer;

/**
 * Cliente da porta de desenvolvedor da TV (sdb, 26101): protocolo no estilo do adb, com
 * cabeçalhos de 24 bytes little-endian (comando, dois argumentos, tamanho, soma e mágica).
 */
final class Sdb implements AutoCloseable {

  private static final int CNXN = 0x4e584e43, OPEN = 0x4e45504f, OKAY = 0x59414b4f,
    WRTE = 0x45545257, CLSE = 0x45534c43;
  private static final int CHUNK = 64 * 1024; // maior DATA do serviço sync

  private final Socket socket = new Socket();
  private final DataInputStream in;
  private final OutputStream out;
  private int local = 0, remote = 0; // ids do stream aberto
  private byte[] data; // dados da última mensagem lida

  /** Conecta e faz o handshake; porta recusada sai como ConnectException. */
  Sdb(String ip) throws IOException {
    socket.connect(new InetSocketAddress(ip, 26101), 5000);
    socket.setSoTimeout(30000);
    in = new DataInputStream(socket.getInputStream());
    out = socket.getOutputStream();
    send(CNXN, 0x01000000, 256 * 1024, "host::\0".getBytes(StandardCharsets.UTF_8));
    if (read()[0] != CNXN) throw new IOException("sdb: a TV não aceitou a conexão");
  }

  /** Roda "shell:" + cmd e devolve tudo que a TV escreve até fechar o stream. */
  String shell(String cmd) throws IOException {
    open("shell:" + cmd);
    ByteArrayOutputStream buf = new ByteArrayOutputStream();
    for (int[] h; (h = read())[0] != CLSE; ) {
      if (h[0] == WRTE) { buf.write(data); send(OKAY, local, remote, new byte[0]); }
    }
    send(CLSE, local, remote, new byte[0]);
    return buf.toString(StandardCharsets.UTF_8);
  }

  /** Envia o arquivo pelo serviço sync (SEND, DATA..., DONE); progress recebe 0-100. */
  void push(byte[] bytes, String remotePath, IntConsumer progress) throws IOException {
    open("sync:");
    write(sync("SEND", (remotePath + "," + 0644).getBytes(StandardCharsets.UTF_8)));
    for (int off = 0; off < bytes.length; ) {
      int n = Math.min(CHUNK, bytes.length - off);
      write(sync("DATA", Arrays.copyOfRange(bytes, off, off + n)));
      off += n;
      progress.accept((int) (off * 100L / bytes.length));
    }
    // DONE leva o mtime no lugar do tamanho.
    write(ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).put("DONE".getBytes(StandardCharsets.US_ASCII))
      .putInt((int) (System.currentTimeMillis() / 1000)).array());
    while (read()[0] != WRTE) { /* espera a resposta OKAY ou FAIL */ }
    send(OKAY, local, remote, new byte[0]);
    String id = new String(data, 0, 4, StandardCharsets.US_ASCII);
    if ("FAIL".equals(id)) throw new IOException("sdb: " + new String(data, 8, data.length - 8, StandardCharsets.UTF_8));
    send(CLSE, local, remote, new byte[0]);
  }

  @Override public void close() throws IOException { socket.close(); }

  private void open(String service) throws IOException {
    send(OPEN, ++local, 0, (service + "\0").getBytes(StandardCharsets.UTF_8));
    int[] h = read();
    if (h[0] != OKAY) throw new IOException("sdb: a TV recusou " + service);
    remote = h[1];
  }

  /** Um WRTE no stream aberto; espera o OKAY da TV antes do próximo. */
  private void write(byte[] payload) throws IOException {
    send(WRTE, local, remote, payload);
    while (read()[0] != OKAY) { /* descarta o que vier antes */ }
  }

  private static byte[] sync(String id, byte[] body) {
    return ByteBuffer.allocate(8 + body.length).order(ByteOrder.LITTLE_ENDIAN)
      .put(id.getBytes(StandardCharsets.US_ASCII)).putInt(body.length).put(body).array();
  }

  private void send(int cmd, int arg0, int arg1, byte[] payload) throws IOException {
    int sum = 0;
    for (byte b : payload) sum += b & 0xff;
    ByteBuffer h = ByteBuffer.allocate(24).order(ByteOrder.LITTLE_ENDIAN)
      .putInt(cmd).putInt(arg0).putInt(arg1).putInt(payload.length).putInt(sum).putInt(~cmd);
    out.write(h.array());
    out.write(payload);
    out.flush();
  }

  /** Lê uma mensagem: devolve {comando, arg0, arg1} e guarda os dados em data. */
  private int[] read() throws IOException {
    byte[] raw = new byte[24];
    in.readFully(raw);
    ByteBuffer h = ByteBuffer.wrap(raw).order(ByteOrder.LITTLE_ENDIAN);
    int[] head = { h.getInt(), h.getInt(), h.getInt() };
    data = new byte[h.getInt()];
    in.readFully(data);
    return head;
  }
}
