package dev.pages.radio_alfa.twa;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.content.ContextCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Ponte entre o app e o player nativo. Recebe COMANDOS (tocar, pausar, parar,
 * volume, metadados) e dispara EVENTOS de estado de volta para o app.
 *
 * O plugin não é dono do player — apenas o controla. O estado vivo mora no
 * serviço (`AlfaPlayerService.actual`); se o serviço ainda não subiu, o pedido
 * de tocar fica pendente até ele nascer.
 */
@CapacitorPlugin(name = "AlfaAudio")
public class AlfaAudioPlugin extends Plugin implements AlfaPlayerService.Observer {

    @Override
    public void load() {
        super.load();
    }

    /** O player nativo no momento, ou null se o serviço ainda não subiu. */
    private AlfaPlayerService servico() {
        return AlfaPlayerService.actual;
    }

    private void pedeLicencaDeAviso() {
        // POST_NOTIFICATIONS is a runtime permission only from API 33, so older versions skip the
        // request.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return;
        try {
            if (ContextCompat.checkSelfPermission(getContext(),
                    Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                getActivity().requestPermissions(
                        new String[]{Manifest.permission.POST_NOTIFICATIONS}, 4201);
            }
        } catch (Exception e) {
            // Falha ao pedir a licença é ignorada.
        }
    }

    /** Garante que o serviço exista para receber o próximo comando; false se o sistema recusar. */
    private boolean levantarServico() {
        Intent i = new Intent(getContext(), AlfaPlayerService.class);
        try {
            ContextCompat.startForegroundService(getContext(), i);
            return true;
        } catch (Exception e) {
            // Se o sistema recusar o início do serviço, ninguém vai tocar o pedido.
            return false;
        }
    }

    @PluginMethod
    public void play(PluginCall call) {
        // This runs before the URL check, so even a call rejected for a missing URL may show the
        // permission prompt.
        pedeLicencaDeAviso();

        String url = call.getString("url");
        if (url == null || url.isEmpty()) {
            call.reject("sem url");
            return;
        }
        String titulo  = call.getString("title", "Rádio Alfa");
        String artista = call.getString("artist", "Transmissão ao vivo");
        // Boolean.TRUE.equals turns a null result into false instead of unboxing it into a
        // NullPointerException.
        boolean aoVivo = Boolean.TRUE.equals(call.getBoolean("live", true));
        Double volume  = call.getDouble("volume", 1.0);
        // A missing or null volume falls back to 1. No clamping happens here.
        float v = volume == null ? 1f : volume.floatValue();

        AlfaPlayerService svc = servico();
        if (svc == null) {
            // O serviço ainda não subiu: guarda o pedido para ele drenar ao
            // nascer e pede ao sistema que o levante.
            AlfaPlayerService.Pedido pedido = new AlfaPlayerService.Pedido();
            pedido.url = url;
            pedido.titulo = titulo;
            pedido.artista = artista;
            pedido.aoVivo = aoVivo;
            pedido.volume = v;
            // Only one request waits at a time. A second play before the service is up replaces
            // the first, so the latest URL wins.
            AlfaPlayerService.pendente = pedido;
            if (!levantarServico()) {
                AlfaPlayerService.pendente = null;
                call.reject("servico recusado");
                return;
            }
        } else {
            // Os eventos deste play voltam por este plugin.
            svc.observer = this;
            svc.reproduzir(url, titulo, artista, aoVivo, v);
        }
        JSObject ok = new JSObject();
        ok.put("ok", true);
        // Resolving means the command was accepted or queued, not that audio is playing. The real
        // state arrives later through alfaState events.
        call.resolve(ok);
    }

    @PluginMethod
    public void pause(PluginCall call) {
        AlfaPlayerService svc = servico();
        // With no service the call does nothing but still resolves, so the app sees no error.
        if (svc != null) svc.pausar();
        call.resolve();
    }

    @PluginMethod
    public void stop(PluginCall call) {
        AlfaPlayerService svc = servico();
        if (svc != null) svc.parar();
        call.resolve();
    }

    @PluginMethod
    public void setVolume(PluginCall call) {
        AlfaPlayerService svc = servico();
        Double value = call.getDouble("value", 1.0);
        if (svc != null) svc.volume(value == null ? 1f : value.floatValue());
        call.resolve();
    }

    @PluginMethod
    public void setMetadata(PluginCall call) {
        AlfaPlayerService svc = servico();
        // Absent title or artist keys arrive as null and are passed on as is.
        if (svc != null) svc.atualizarMetadados(call.getString("title"), call.getString("artist"));
        call.resolve();
    }

    /**
     * Estado vivo do player ("idle" se o serviço não existe), para o app se
     * realinhar.
     */
    @PluginMethod
    public void getState(PluginCall call) {
        AlfaPlayerService svc = servico();
        JSObject ret = new JSObject();
        if (svc != null) {
            // Os eventos seguintes voltam para este plugin.
            svc.observer = this;
            ret.put("state", svc.estado());
            ret.put("nativo", true);
        } else {
            ret.put("state", "idle");
            ret.put("nativo", false);
        }
        call.resolve(ret);
    }

    // --- Observer do serviço → eventos para a UI ------------------------------

    @Override
    public void onAlfaState(String state, int attempt, String detail) {
        JSObject data = new JSObject();
        data.put("state", state);
        data.put("attempt", attempt);
        // detail is left out rather than sent as null, so listeners must allow the key to be
        // missing.
        if (detail != null) data.put("detail", detail);
        notifyListeners("alfaState", data);
    }

    @Override
    protected void handleOnResume() {
        super.handleOnResume();
        // Voltando à tela, religa este plugin como observador do serviço.
        AlfaPlayerService svc = servico();
        // observer holds a single listener, so whichever plugin set it last receives the events.
        if (svc != null) svc.observer = this;
    }
}
