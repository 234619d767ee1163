/*
 * Builds a one-screen console in code and turns each typed line into a call on the TV remote or
 * the installer. submit echoes the line and runs it through run on a new background thread. show
 * then posts each result back to the UI thread, where it is appended to out. The activity is also
 * the remote's listener and the installer's host, handing the installer the remote and a bridge id
 * and secret kept in shared preferences.
 */
package br.com.lorlelio.ponte;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.UUID;

import org.json.JSONObject;

/**
 * A tela do app: um campo de comando, o botão que envia e o que voltou. Cria o controle da TV e o
 * instalador; é o Listener de um e o Host do outro.
 */
public class MainActivity extends Activity implements TvRemote.Listener, TvInstaller.Host {

  private static final String HELP = "Comandos: connect [IP] | disconnect | key KEY [CMD] | hold KEY MS"
    + " | text … | end | type … | launch APPID [ACTION [META]] | open URL | arm TEXT MS | apps"
    + " | rest METHOD PATH | devmode | status | install [SALA] | login JSON | wait | cancel";

  private SharedPreferences sp;
  private TvRemote tv;
  private TvInstaller installer;
  EditText input;
  Button send;
  TextView out;

  @Override protected void onCreate(Bundle saved) {
    super.onCreate(saved);
    input = new EditText(this);
    input.setSingleLine();
    input.setImeOptions(EditorInfo.IME_ACTION_SEND);
    // Returning true consumes every editor action, so the keyboard's Send key submits just like
    // the button.
    input.setOnEditorActionListener((v, action, event) -> { submit(); return true; });
    send = new Button(this);
    send.setText("Enviar");
    send.setOnClickListener(v -> submit());
    out = new TextView(this);
    ScrollView scroll = new ScrollView(this);
    scroll.addView(out);
    LinearLayout root = new LinearLayout(this);
    root.setOrientation(LinearLayout.VERTICAL);
    root.addView(input);
    root.addView(send);
    root.addView(scroll);
    setContentView(root);

    sp = getSharedPreferences("ponte", MODE_PRIVATE);
    tv = new TvRemote(sp, this);
    installer = new TvInstaller(this);
    tv.connect(null); // reconecta na TV salva
    installer.refresh();
  }

  /** Roda o comando digitado fora da thread de UI e mostra o resultado. */
  private void submit() {
    String line = input.getText().toString().trim();
    input.setText("");
    show("> " + line);
    // Commands may block on the network, so each line gets its own thread; lines typed in quick
    // succession can run at once and report out of order.
    new Thread(() -> {
      String result;
      try {
        // The line is split twice: a holds every word, and all holds only the command and the
        // untouched rest. So "text Olá  mundo" sends "Olá  mundo" with both spaces. An empty line
        // gives a[0] = "" and reaches the default.
        result = String.valueOf(run(line.split("\\s+"), line.split("\\s+", 2)));
      } catch (ArrayIndexOutOfBoundsException | NumberFormatException incomplete) {
        // A missing word or a non-numeric time, as in "hold KEY_UP" or "arm x soon", shows the
        // usage instead of an error.
        result = HELP;
      } catch (Exception e) {
        result = String.valueOf(e.getMessage());
      }
      show(result);
    }).start();
  }

  /** a: as palavras do comando; all: o comando e o resto da linha. */
  private Object run(String[] a, String[] all) throws Exception {
    switch (a[0]) {
      case "connect": tv.connect(a.length > 1 ? a[1] : null); return "ok";
      case "disconnect": tv.disconnect(); return "ok";
      case "key": tv.key(a[1], a.length > 2 ? a[2] : null); return "ok";
      case "hold": tv.keyHold(a[1], Long.parseLong(a[2])); return "ok";
      case "text": tv.text(all[1]); return "ok";
      case "end": tv.inputEnd(); return "ok";
      case "type": tv.typeUrlNow(all[1]); return "ok";
      case "launch": return tv.launch(a[1], a.length > 2 ? a[2] : null, a.length > 3 ? a[3] : null);
      case "open": return tv.openUrl(a[1]);
      case "arm": tv.armText(a[1], Long.parseLong(a[2])); return "ok";
      case "apps": return tv.installedApps();
      case "rest": return tv.rest(a[1], a[2]);
      case "devmode": return installer.devStatus();
      case "status": installer.refresh(); return "ok";
      case "install": installer.start(a.length > 1 ? a[1] : null); return "ok";
      case "login": installer.sendLogin(all[1]); return "ok";
      case "wait": installer.watchReboot(); return "ok";
      case "cancel": installer.cancel(); return "ok";
      default: return HELP;
    }
  }

  /**
   * Results come from worker threads and remote callbacks, and the TextView may only be changed on
   * the UI thread.
   */
  private void show(String s) { runOnUiThread(() -> out.append(s + "\n")); }

  @Override public void onTvEvent(JSONObject msg) { show("evento: " + msg); }
  @Override public void onTvChanged() { show("tv: " + tv.status + " " + tv.lastError); }

  @Override public TvRemote tv() { return tv; }
  @Override public void changed() { show("instalador: " + installer.state()); }
  @Override public String bridgeId() { return kept("bridge_id"); }
  @Override public String bridgeSecret() { return kept("bridge_secret"); }

  /** Feito uma vez ao acaso e guardado nas preferências. */
  private String kept(String key) {
    String v = sp.getString(key, null);
    // The first call for a key stores a random UUID; every later call, including after a restart,
    // returns the same value.
    if (v == null) sp.edit().putString(key, v = UUID.randomUUID().toString()).apply();
    return v;
  }
}
