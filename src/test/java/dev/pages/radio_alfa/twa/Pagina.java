package dev.pages.radio_alfa.twa;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowWebView;

/**
 * A parte do Android e da página sob o Robolectric: abre o app como o lançador,
 * cria o serviço que o app pediu e fala com o plugin AlfaAudio como o JS do
 * Capacitor, pelo "androidBridge", guardando cada window.Capacitor.fromNative(...).
 */
final class Pagina {

    final ActivityController<MainActivity> tela;
    final List<String> respostas = new ArrayList<>();
    private final WebView webView;
    private final MessageHandler ponte;
    /** Imprime cada resposta e evento ao chegar. */
    boolean eco = false;
    private int chamada = 0;
    private String ultima;

    Pagina() {
        PackageInfo webViewInstalado = new PackageInfo();
        webViewInstalado.packageName = "com.google.android.webview";
        webViewInstalado.versionName = "120.0.6099.0";
        ShadowWebView.setCurrentWebViewPackage(webViewInstalado);
        tela = Robolectric.buildActivity(MainActivity.class).create().start().resume().visible();
        webView = tela.get().getBridge().getWebView();
        ponte = (MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge");
    }

    /** O serviço que o app mandou iniciar, criado e com o comando entregue, como o sistema faz. */
    static AlfaPlayerService sobeServico() {
        Intent pedido = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        ServiceController<AlfaPlayerService> c = Robolectric.buildService(AlfaPlayerService.class, pedido);
        return c.create().startCommand(0, 1).get();
    }

    /** Entrega um comando ao serviço vivo, como o sistema faz com um startService. */
    static void comando(String acao) {
        AlfaPlayerService.actual.onStartCommand(
                new Intent(RuntimeEnvironment.getApplication(), AlfaPlayerService.class).setAction(acao), 0, 2);
    }

    /** AlfaAudio.<metodo>(opcoes) vindo do JS. */
    void chama(String metodo, String opcoes) {
        ponte.postMessage("{\"callbackId\":\"" + (++chamada) + "\",\"pluginId\":\"AlfaAudio\","
                + "\"methodName\":\"" + metodo + "\",\"options\":" + opcoes + "}");
        rodar(100);
    }

    /** Anda o relógio em passos de 50 ms, no compasso do tempo real quando emParalelo. */
    void rodar(long ms) {
        rodar(ms, true);
    }

    void rodar(long ms, boolean emParalelo) {
        ShadowLooper principal = shadowOf(Looper.getMainLooper());
        for (long feito = 0; feito < ms; feito += 50) {
            try {
                Thread.sleep(emParalelo ? 50 : 2);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            ShadowSystemClock.advanceBy(Duration.ofMillis(50));
            while (!principal.isIdle()) {
                principal.runOneTask();
                String js = shadowOf(webView).getLastEvaluatedJavascript();
                if (js != null && js != ultima) {
                    ultima = js;
                    respostas.add(js);
                    if (eco) System.out.println(js);
                }
            }
        }
    }

    /** A última resposta ou evento que chegou à página. */
    String ultima() {
        return respostas.isEmpty() ? "" : respostas.get(respostas.size() - 1);
    }

    static long agora() {
        return SystemClock.elapsedRealtime();
    }
}
