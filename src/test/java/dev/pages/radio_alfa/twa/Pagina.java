/*
 * Acts as the page and the Android system under Robolectric. The constructor launches
 * MainActivity, finds the bridge's androidBridge JavaScript interface, and posts Capacitor-shaped
 * JSON messages to it, as the page's script would. After each step the main looper is drained task
 * by task while the system clock is advanced, and every new JavaScript string the bridge evaluates
 * is collected into respostas. Static helpers play the system's part for AlfaPlayerService: they
 * create it from the start intent the app queued, deliver later intents, attach an event observer,
 * and clean up the static service state between tests.
 */
package dev.pages.radio_alfa.twa;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.WebView;

import androidx.media3.common.Player;

import com.getcapacitor.MessageHandler;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowWebView;

/**
 * A parte do Android e da página sob o Robolectric: abre o app como o lançador,
 * entrega ao serviço os pedidos que o app fez, como o sistema, e fala com o
 * plugin AlfaAudio como o JS do Capacitor, pelo "androidBridge", guardando cada
 * window.Capacitor.fromNative(...) que volta.
 */
final class Pagina {

    /**
     * Kept as a controller so tests can stop and restart the activity.
     */
    final ActivityController<MainActivity> tela;
    /**
     * Every distinct JavaScript string evaluated on the WebView, in order of arrival.
     */
    final List<String> respostas = new ArrayList<>();
    /** Imprime cada resposta e evento ao chegar. */
    boolean eco = false;
    private final WebView webView;
    private final MessageHandler ponte;
    /**
     * Gives each call its callbackId; it is incremented before use, so ids start at 1.
     */
    private int chamada = 0;
    /**
     * Last recorded string, compared by reference to avoid recording the same evaluation twice.
     */
    private String ultima;

    Pagina() {
        PackageInfo webViewInstalado = new PackageInfo();
        webViewInstalado.packageName = "com.google.android.webview";
        webViewInstalado.versionName = "120.0.6099.0";
        // Set before the activity is built, so the WebView package is in place when the bridge
        // creates its WebView.
        ShadowWebView.setCurrentWebViewPackage(webViewInstalado);
        tela = Robolectric.buildActivity(MainActivity.class).create().start().resume().visible();
        webView = tela.get().getBridge().getWebView();
        // The bridge's message handler, registered as the androidBridge interface; posting to it
        // is exactly what the JS side does.
        ponte = (MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge");
        // Como a página faz ao carregar.
        chama("addListener", "{\"eventName\":\"alfaState\"}");
    }

    /** Roda até a última resposta trazer o trecho, por no máximo 30 s do relógio. */
    void esperaChegar(String trecho) {
        // 300 rounds of 100 ms give 30 s of clock. It returns quietly if the text never arrives,
        // leaving the caller's assertion to report it.
        for (int i = 0; i < 300 && !ultima().contains(trecho); i++) rodar(100);
    }

    /** AlfaAudio.<metodo>(opcoes) vindo do JS. */
    void chama(String metodo, String opcoes) {
        // The options are inserted as raw text, so they must already be a valid JSON object.
        ponte.postMessage("{\"callbackId\":\"" + (++chamada) + "\",\"pluginId\":\"AlfaAudio\","
                + "\"methodName\":\"" + metodo + "\",\"options\":" + opcoes + "}");
        // Runs 100 ms so the plugin's reply, posted to the main looper, is evaluated and captured.
        rodar(100);
    }

    /** A última resposta ou evento que chegou à página. */
    String ultima() {
        // Gives an empty string rather than null, so callers can use contains() before anything
        // has arrived.
        return respostas.isEmpty() ? "" : respostas.get(respostas.size() - 1);
    }

    /** Anda o relógio no compasso do tempo real (a emissora manda em tempo real), colhendo o que volta. */
    void rodar(long ms) {
        anda(ms, true, () -> {
            // The shadow keeps only the latest evaluated script, so it is sampled after every
            // single task. If two replies came in one task, the earlier one would be missed.
            String js = shadowOf(webView).getLastEvaluatedJavascript();
            if (js != null && js != ultima) {
                ultima = js;
                respostas.add(js);
                if (eco) System.out.println(js);
            }
        });
    }

    /** Anda o relógio no compasso do tempo real. */
    static void noCompasso(long ms) {
        anda(ms, true, () -> {});
    }

    /** Anda o relógio depressa, sem esperar o tempo real. */
    static void anda(long ms) {
        anda(ms, false, () -> {});
    }

    /**
     * In real-time mode each step is 50 ms of clock and 50 ms of real sleep; in fast mode it is
     * 100 ms of clock and only 2 ms of sleep. For example, anda(1600) takes 16 steps and about 32
     * ms of real time.
     */
    private static void anda(long ms, boolean noCompasso, Runnable aCadaTarefa) {
        ShadowLooper principal = shadowOf(Looper.getMainLooper());
        long passo = noCompasso ? 50 : 100;
        // Amounts that are not a multiple of the step are rounded up: anda(130) advances 200 ms in
        // two steps.
        for (long feito = 0; feito < ms; feito += passo) {
            try {
                // The real sleep lets threads outside the main looper, such as network loading,
                // make progress between steps.
                Thread.sleep(noCompasso ? passo : 2);
            } catch (InterruptedException e) {
                // The interrupt flag is restored and the loop carries on, so the clock still
                // advances the full amount.
                Thread.currentThread().interrupt();
            }
            // The clock moves first, so tasks whose delay has just expired become runnable in this
            // step.
            ShadowSystemClock.advanceBy(Duration.ofMillis(passo));
            while (!principal.isIdle()) {
                principal.runOneTask();
                aCadaTarefa.run();
            }
        }
    }

    /** O serviço que o app mandou iniciar, criado e com o comando entregue, como o sistema faz. */
    static AlfaPlayerService sobeServico() {
        // Takes the next start request the app queued; each call consumes one request.
        Intent pedido = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // The first command is delivered with start id 1.
        return Robolectric.buildService(AlfaPlayerService.class, pedido).create().startCommand(0, 1).get();
    }

    /** O próximo início que o app pediu, entregue ao serviço que já vive. */
    static void entregaAoServico() {
        entrega(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
    }

    static void entrega(Intent pedido) {
        // Needs a live instance in actual. It uses start id 2, then runs 100 ms so the command's
        // effects settle.
        AlfaPlayerService.actual.onStartCommand(pedido, 0, 2);
        anda(100);
    }

    /** Liga ao serviço um observador, como o plugin faz, e devolve os eventos ("sem sinal#1 codigo 2001"). */
    static List<String> ouve(AlfaPlayerService servico) {
        List<String> eventos = new ArrayList<>();
        // Replaces any observer already set. Entries look like "sem sinal#1 codigo 2001", or
        // "pausado#0" when there is no reason.
        servico.observer = (estado, tentativa, motivo) -> eventos.add(estado + "#" + tentativa
                + (motivo == null ? "" : " " + motivo));
        return eventos;
    }

    /** Anda até haver tantos eventos, por no máximo 100 s do relógio. */
    static void esperaEventos(List<String> eventos, int quantos) {
        // 1000 rounds of 100 ms give 100 s of clock. It does not assert, so callers check the
        // count themselves.
        for (int i = 0; i < 1000 && eventos.size() < quantos; i++) anda(100);
    }

    /** O player que a sessão mostra aos controles de fora. */
    static Player player(AlfaPlayerService servico) {
        // Passes null as the controller info and reads the player the session exposes.
        return servico.onGetSession(null).getPlayer();
    }

    static String enderecoTocado(AlfaPlayerService servico) {
        return player(servico).getCurrentMediaItem().localConfiguration.uri.toString();
    }

    /** Encerra o serviço que sobrou (o estado estático vive entre os testes). */
    static void limpa() {
        // Destroys whatever instance is left and drops any pending play, since both are static and
        // would otherwise reach the next test.
        if (AlfaPlayerService.actual != null) AlfaPlayerService.actual.onDestroy();
        AlfaPlayerService.pendente = null;
    }
}
