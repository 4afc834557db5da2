/*
 * Tests AlfaPlayerService from the outside: the notification card and its intents, the quick
 * settings tile, a MediaController connected to the session, the retry schedule after errors, the
 * stall watchdog, and audio focus. Each test starts the service from an intent and attaches an
 * observer, then drives time through Pagina's clock helpers and reads state from the service, the
 * session's player and Robolectric shadows. Private listeners are reached by reflection so that
 * player errors and session commands can be injected directly. Static service state is cleared
 * after every test.
 */
package dev.pages.radio_alfa.twa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.SystemClock;
import android.service.quicksettings.Tile;

import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.session.MediaController;
import androidx.media3.session.MediaSession;
import androidx.media3.session.SessionResult;

import com.google.common.util.concurrent.ListenableFuture;

import emissora.EmissoraFalsa;

import java.lang.reflect.Field;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;

/** O cartão, o azulejo, a sessão, a vigia do sinal e o foco de áudio. */
@RunWith(RobolectricTestRunner.class)
public class ServicoTest {

    /**
     * Nothing answers at port 9 on loopback, so playing this address always ends in "sem sinal"
     * here.
     */
    private static final String FORA = "http://127.0.0.1:9/fora.wav";
    private final Application app = RuntimeEnvironment.getApplication();
    /** Os eventos do serviço, na ordem em que chegam. */
    private List<String> eventos;

    @After
    public void limpa() {
        Pagina.limpa();
    }

    /**
     * The observer is attached only after the first start command, so events produced during that
     * command are not captured.
     */
    private AlfaPlayerService servicoCom(Intent pedido) {
        AlfaPlayerService servico = Robolectric.buildService(AlfaPlayerService.class, pedido)
                .create().startCommand(0, 1).get();
        eventos = Pagina.ouve(servico);
        return servico;
    }

    private Intent pedido(String acao) {
        return new Intent(app, AlfaPlayerService.class).setAction(acao);
    }

    /**
     * Asserts the exact count after waiting, so an extra event fails the test as much as a missing
     * one.
     */
    private void esperaEventos(int quantos) {
        Pagina.esperaEventos(eventos, quantos);
        assertEquals(eventos.toString(), quantos, eventos.size());
    }

    @Test
    public void cartaoAlternaAbreOAppEParaDeVez() {
        // Sem nada tocado antes, o botão do cartão começa pelo endereço embutido.
        AlfaPlayerService servico = servicoCom(pedido(AlfaPlayerService.ACCAO_ALTERNAR));
        assertEquals(AlfaPlayerService.ZENO, Pagina.enderecoTocado(servico));
        NotificationManager avisos = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Reads the card the service posted under id 4711.
        Notification cartao = shadowOf(avisos).getNotification(4711);
        // While playing, the first action is labelled Pausar; its saved intent is reused below to
        // press the button again.
        assertEquals("Pausar", cartao.actions[0].title.toString());
        Intent alternar = shadowOf(cartao.actions[0].actionIntent).getSavedIntent();

        // This makes FORA the last played address, which the toggle then resumes.
        servico.reproduzir(FORA, "Alfa", null, true, 0.3f);
        // The first toggle pauses. The second plays again, which fails on FORA and gives sem
        // sinal, showing the toggle resumes FORA rather than ZENO.
        Pagina.entrega(alternar);
        assertEquals("pausado", servico.estado());
        Pagina.entrega(alternar);
        assertEquals("sem sinal", servico.estado());
        assertEquals(FORA, Pagina.enderecoTocado(servico));

        assertEquals(MainActivity.class.getName(),
                shadowOf(cartao.contentIntent).getSavedIntent().getComponent().getClassName());
        // Dismissing the card sends its delete intent, which stops for good: items cleared,
        // foreground dropped, and the service stopped by itself.
        Pagina.entrega(shadowOf(cartao.deleteIntent).getSavedIntent());
        assertEquals(0, Pagina.player(servico).getMediaItemCount());
        assertTrue(shadowOf(servico).isForegroundStopped());
        assertTrue(shadowOf(servico).isStoppedBySelf());
    }

    @Test
    public void azulejoSegueONoArEAlterna() {
        AlfaTileService azulejo = Robolectric.buildService(AlfaTileService.class).create().get();
        azulejo.onStartListening();
        Tile tile = azulejo.getQsTile();
        assertEquals("Tocar Alfa", tile.getLabel().toString());
        // Before any service runs, the tile shows the play label and the inactive state.
        assertEquals(Tile.STATE_INACTIVE, tile.getState());

        azulejo.onClick();
        // Without a live service, a click queues a start request, which plays ZENO.
        AlfaPlayerService servico = Pagina.sobeServico();
        assertEquals(AlfaPlayerService.ZENO, Pagina.enderecoTocado(servico));
        // The tile refresh is delayed, so 1600 ms of clock passes before the label is checked.
        Pagina.anda(1600);
        assertEquals("Pausar Alfa", tile.getLabel().toString());
        assertEquals(Tile.STATE_ACTIVE, tile.getState());

        servico.reproduzir(FORA, "Alfa", null, true, 1f);
        azulejo.onClick();
        // With the service alive, the click acts on it directly and queues no start request.
        assertNull(shadowOf(app).getNextStartedService());
        Pagina.anda(1600);
        assertEquals("pausado", servico.estado());
        assertEquals("Tocar Alfa", tile.getLabel().toString());

        azulejo.onClick();
        // A click while paused does queue a start request; delivering it resumes FORA, which fails
        // again.
        Pagina.entregaAoServico();
        assertEquals("sem sinal", servico.estado());
        assertEquals(FORA, Pagina.enderecoTocado(servico));
    }

    @Test
    public void controlesDeForaSoAlternamEPausam() throws Exception {
        AlfaPlayerService servico = servicoCom(pedido(AlfaPlayerService.ACCAO_AUTO));
        MediaSession sessao = servico.onGetSession(null);
        ListenableFuture<MediaController> ligando = new MediaController.Builder(app, sessao.getToken()).buildAsync();
        // The controller connects asynchronously; the loop allows up to 50 rounds of 100 ms.
        for (int i = 0; i < 50 && !ligando.isDone(); i++) Pagina.anda(100);
        MediaController controle = ligando.get();
        // The session offers play/pause but hides skipping, seeking and setting items.
        assertFalse(controle.isCommandAvailable(Player.COMMAND_SEEK_TO_NEXT));
        assertFalse(controle.isCommandAvailable(Player.COMMAND_SEEK_IN_CURRENT_MEDIA_ITEM));
        assertFalse(controle.isCommandAvailable(Player.COMMAND_SET_MEDIA_ITEM));
        assertTrue(controle.isCommandAvailable(Player.COMMAND_PLAY_PAUSE));

        controle.pause();
        Pagina.anda(200);
        assertEquals("pausado", servico.estado());
        controle.play();
        Pagina.anda(200);
        assertEquals("sem sinal", servico.estado());
        // Um play de fora enquanto tenta sem som alterna para pausado, e o player não toca.
        controle.play();
        Pagina.anda(200);
        assertEquals("pausado", servico.estado());
        assertFalse(Pagina.player(servico).getPlayWhenReady());
        // An outside stop behaves like pause: the state is pausado and the item stays loaded,
        // unlike a stop from the page.
        controle.stop();
        Pagina.anda(200);
        assertEquals("pausado", servico.estado());
        assertEquals(1, Pagina.player(servico).getMediaItemCount());

        // Um pedido de pular que chegue à sessão é recusado.
        Field portal = AlfaPlayerService.class.getDeclaredField("portalDaSessao");
        portal.setAccessible(true);
        MediaSession.Callback callback = (MediaSession.Callback) portal.get(servico);
        assertEquals(SessionResult.RESULT_ERROR_NOT_SUPPORTED, callback.onPlayerCommandRequest(
                sessao, sessao.getConnectedControllers().get(0), Player.COMMAND_SEEK_TO_NEXT));
        controle.release();
    }

    @Test
    public void errosReligamComEsperasCrescentesARedeReligaNaHoraEAPausaPara() {
        AlfaPlayerService servico = servicoCom(new Intent(app, AlfaPlayerService.class));
        Player player = Pagina.player(servico);
        servico.reproduzir(FORA, "Alfa", null, true, 1f);
        // Expected delay before each retry: it doubles from 1 s up to 8 s, then becomes 15 s, then
        // holds at 30 s.
        long[] esperas = {1000, 2000, 4000, 8000, 15000, 30000, 30000};
        for (int n = 1; n <= esperas.length; n++) {
            esperaEventos(n);
            assertEquals("sem sinal#" + n + " codigo 2001", eventos.get(n - 1));
            // The delay is measured from the failure event until the player leaves IDLE for the
            // next attempt. Since the clock moves in 100 ms steps, the gaps compare exactly.
            long erro = SystemClock.elapsedRealtime();
            // 400 rounds of 100 ms give 40 s, more than the longest 30 s delay.
            for (int i = 0; i < 400 && player.getPlaybackState() == Player.STATE_IDLE; i++) Pagina.anda(100);
            assertEquals("tentativa " + n, esperas[n - 1], SystemClock.elapsedRealtime() - erro);
        }

        // A rede volta durante uma espera: religa na hora e zera a conta.
        esperaEventos(8);
        ConnectivityManager rede = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Fires onAvailable on every network callback the service registered.
        shadowOf(rede).getNetworkCallbacks().forEach(c -> c.onAvailable(ShadowNetwork.newInstance(7)));
        Pagina.anda(100);
        // The network event retries at once and reports attempt 1. The next failure is counted as
        // #1 again, so the count was reset.
        assertEquals("rede voltou#1", eventos.get(8));
        assertEquals(Player.STATE_BUFFERING, player.getPlaybackState());
        esperaEventos(10);
        assertEquals("sem sinal#1 codigo 2001", eventos.get(9));

        // Pausado, nenhum erro nem espera religa.
        servico.pausar();
        // 40 s is longer than the longest delay, so no retry happens while paused, and the last
        // event is the pause with attempt 0.
        Pagina.anda(40_000);
        assertEquals("pausado#0", eventos.get(eventos.size() - 1));
        assertEquals(Player.STATE_IDLE, player.getPlaybackState());
    }

    @Test
    public void vigiaReligaOSinalParadoENaoContaAtrasDaJanelaAoVivo() throws Exception {
        try (EmissoraFalsa emissora = new EmissoraFalsa()) {
            AlfaPlayerService servico = servicoCom(new Intent(app, AlfaPlayerService.class));
            servico.reproduzir(emissora.url(), "Alfa", null, true, 1f);
            // Runs in real-time steps for 5 s so the local stream has time to reach tocando.
            Pagina.noCompasso(5000);
            assertEquals("tocando", servico.estado());

            // Atrás da janela ao vivo: volta à borda sem contar tentativa nem avisar "sem sinal".
            Field ouvinte = AlfaPlayerService.class.getDeclaredField("estadoDoPlayer");
            ouvinte.setAccessible(true);
            ((Player.Listener) ouvinte.get(servico)).onPlayerError(new PlaybackException(
                    "atr\u00e1s da janela", null, PlaybackException.ERROR_CODE_BEHIND_LIVE_WINDOW));
            Pagina.anda(100);
            assertTrue(Pagina.player(servico).getPlayWhenReady());
            // That error returns to the live edge with playback still wanted, and produces no sem
            // sinal event.
            assertFalse(eventos.toString(), eventos.stream().anyMatch(e -> e.startsWith("sem sinal")));

            // O sinal para de andar (o que já veio ainda toca): só depois de 20 s sem avanço,
            // conferidos a cada 5 s, religa.
            emissora.calar();
            Player player = Pagina.player(servico);
            long posicao = -1;
            // Advances 1 s at a time until the position stops changing, which happens once the
            // buffered audio is used up; the limit is 120 rounds.
            for (int i = 0; i < 120 && player.getCurrentPosition() != posicao; i++) {
                posicao = player.getCurrentPosition();
                Pagina.anda(1000);
            }
            // Avisos de rede enquanto o som espera não recomeçam a transmissão.
            NetworkCapabilities comInternet = ShadowNetworkCapabilities.newInstance();
            // A network change that still reports internet arrives while playback is stalled.
            shadowOf(comInternet).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
            ConnectivityManager rede = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
            shadowOf(rede).getNetworkCallbacks().forEach(
                    c -> c.onCapabilitiesChanged(ShadowNetwork.newInstance(7), comInternet));
            Pagina.anda(100);
            // The position has not moved, so the network event did not restart the stream.
            assertEquals(posicao, player.getCurrentPosition());
            eventos.clear();
            // Events are cleared and the clock moves 13 s with no retry. By 26 s a retry is
            // reported, which fits a 20 s no-progress limit checked every 5 s, counted from when
            // the position stopped.
            Pagina.anda(13_000);
            assertEquals(List.of(), eventos);
            Pagina.anda(13_000);
            assertEquals("sem sinal#1 o sinal parou de andar", eventos.get(0));
        }
    }

    @Test
    public void focoPerdidoPausaOuEmudeceEVoltaNoVolumeDoOuvinte() {
        AlfaPlayerService servico = servicoCom(new Intent(app, AlfaPlayerService.class));
        Player player = Pagina.player(servico);
        servico.reproduzir(FORA, "Alfa", null, true, 0.6f);
        Pagina.anda(100);
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // Takes the focus listener from the service's last focus request, so focus changes can be
        // fed in by hand.
        AudioManager.OnAudioFocusChangeListener foco = shadowOf(audio).getLastAudioFocusRequest().listener;

        foco.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        Pagina.anda(100);
        // A duckable loss mutes to 0 but keeps playback on.
        assertEquals(0f, player.getVolume(), 0f);
        assertTrue(player.getPlayWhenReady());
        foco.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        Pagina.anda(2000);
        // Regaining focus brings back the listener's own 0.6 within 2 s.
        assertEquals(0.6f, player.getVolume(), 0f);

        // Numa chamada, fica de lado mesmo com o foco de volta, até 60 s.
        foco.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        Pagina.anda(100);
        // A transient loss pauses playback.
        assertFalse(player.getPlayWhenReady());
        audio.setMode(AudioManager.MODE_IN_CALL);
        foco.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        // In call mode, regaining focus does not resume within 55 s, but by 65 s playback is back
        // at 0.6.
        Pagina.anda(55_000);
        assertFalse(player.getPlayWhenReady());
        Pagina.anda(10_000);
        assertTrue(player.getPlayWhenReady());
        assertEquals(0.6f, player.getVolume(), 0f);
    }
}
