/*
 * Checks the app end to end under Robolectric: the activity opened from the launcher, the
 * AlfaAudio plugin driven by JSON messages the way the page's JS sends them, and the
 * AlfaPlayerService that does the playing. Each test builds a Pagina, which starts the activity
 * and records every reply and event sent back to the WebView. The test then brings the service up
 * by delivering the start request the app made, and checks both the page's view and the player's
 * view. The service instance and any pending play live in static fields, so every test resets them
 * afterwards.
 */
package dev.pages.radio_alfa.twa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.NotificationManager;
import android.content.Context;

import androidx.media3.common.Player;

import emissora.EmissoraFalsa;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** O app aberto pelo lançador e a página falando com o AlfaAudio. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {

    /**
     * Runs after every test, so a service left alive or a play still pending cannot carry into the
     * next test through the static fields.
     */
    @After
    public void limpa() {
        Pagina.limpa();
    }

    @Test
    public void abrirRegistraOPluginPedeOAvisoEToca() {
        // Building a Pagina launches the activity through its full start sequence and subscribes
        // to alfaState, so later state events land in its replies.
        Pagina pagina = new Pagina();
        MainActivity tela = pagina.tela.get();
        assertNotNull(tela.getBridge().getPlugin("AlfaAudio"));
        // Launching must ask for the notification permission; the shadow keeps only the most
        // recent request, and this reads its first permission.
        assertEquals(Manifest.permission.POST_NOTIFICATIONS,
                shadowOf(tela).getLastRequestedPermission().requestedPermissions[0]);

        // Primeira vez: o AUTO toca o endereço embutido (que daqui não responde).
        AlfaPlayerService servico = Pagina.sobeServico();
        // With nothing played before, the automatic start uses the built-in ZENO address, which
        // cannot be reached here, so exactly one failure event with attempt 1 is expected.
        assertEquals(AlfaPlayerService.ZENO, Pagina.enderecoTocado(servico));
        List<String> eventos = Pagina.ouve(servico);
        Pagina.esperaEventos(eventos, 1);
        assertEquals(List.of("sem sinal#1 codigo 2001"), eventos);

        // De volta à tela com o som preso: tenta na hora, sem esperar a espera de 1 s.
        pagina.tela.stop().start();
        // Stopping and restarting the activity makes it ask for another service start. Delivering
        // that request must put the player into buffering at once, without waiting out the first 1
        // s retry delay.
        Pagina.entregaAoServico();
        assertEquals(Player.STATE_BUFFERING, Pagina.player(servico).getPlaybackState());
        Pagina.esperaEventos(eventos, 2);
        // The retry caused by coming back to the screen still reports attempt 1: it does not
        // advance the failure count.
        assertEquals(List.of("sem sinal#1 codigo 2001", "sem sinal#1 codigo 2001"), eventos);
    }

    @Test
    public void playDaPaginaAntesDoServicoFicaPendente() throws Exception {
        try (EmissoraFalsa emissora = new EmissoraFalsa()) {
            Pagina pagina = new Pagina();
            // No service exists yet, so the plugin answers idle with nativo false.
            pagina.chama("getState", "{}");
            assertTrue(pagina.ultima(), pagina.ultima().contains("\"state\":\"idle\",\"nativo\":false"));
            // An empty url is refused with success false and a message containing "sem url".
            pagina.chama("play", "{\"url\":\"\"}");
            assertTrue(pagina.ultima(), pagina.ultima().contains("\"success\":false")
                    && pagina.ultima().contains("sem url"));

            // Dois plays antes de o serviço nascer: vale o último, com o volume preso a 0..1.
            pagina.chama("play", "{\"url\":\"http://127.0.0.1:9/velho.wav\"}");
            // This play replaces the earlier one, which is never played. Its volume of 1.7 is
            // outside 0..1.
            pagina.chama("play", "{\"url\":\"" + emissora.url() + "\",\"volume\":1.7}");
            // Both plays arrived before any service existed, so no instance has been created; the
            // request is held as pending until one starts.
            assertNull(AlfaPlayerService.actual);
            AlfaPlayerService servico = Pagina.sobeServico();
            // Once the service starts, it applies the pending request: the second URL, with 1.7
            // clamped to 1.
            assertEquals(emissora.url(), Pagina.enderecoTocado(servico));
            assertEquals(1f, Pagina.player(servico).getVolume(), 0f);

            pagina.chama("getState", "{}");
            // The reply to getState can come before the stream starts, so this keeps running the
            // clock for up to 30 s until an event mentions tocando.
            pagina.esperaChegar("tocando");
            assertTrue(pagina.ultima(), pagina.ultima().contains("\"state\":\"tocando\""));
        }
    }

    @Test
    public void pausaVolumeMetadadosEParadaDaPagina() throws Exception {
        try (EmissoraFalsa emissora = new EmissoraFalsa()) {
            Pagina pagina = new Pagina();
            AlfaPlayerService servico = Pagina.sobeServico();
            pagina.chama("play", "{\"url\":\"" + emissora.url() + "\"}");
            pagina.esperaChegar("tocando");
            Player player = Pagina.player(servico);

            // A negative volume is clamped to 0, and 0.4 is passed through unchanged.
            pagina.chama("setVolume", "{\"value\":-0.5}");
            assertEquals(0f, player.getVolume(), 0f);
            pagina.chama("setVolume", "{\"value\":0.4}");
            assertEquals(0.4f, player.getVolume(), 0f);

            pagina.chama("pause", "{}");
            assertEquals("pausado", servico.estado());
            // Pausing keeps the media item loaded, which is what lets a later play resume the same
            // stream.
            assertEquals(1, player.getMediaItemCount());

            // Setting metadata changes the player's title and the notification's title. The event
            // it triggers still reports pausado, so the state is left as it was.
            pagina.chama("setMetadata", "{\"title\":\"Jornal da Alfa\",\"artist\":\"Reda\u00e7\u00e3o\"}");
            assertEquals("Jornal da Alfa", String.valueOf(player.getMediaMetadata().title));
            assertTrue(pagina.ultima(), pagina.ultima().contains("\"state\":\"pausado\""));
            NotificationManager avisos = (NotificationManager) RuntimeEnvironment.getApplication()
                    .getSystemService(Context.NOTIFICATION_SERVICE);
            // Reads the notification title from the standard android.title extra of the first
            // posted notification.
            assertEquals("Jornal da Alfa", String.valueOf(shadowOf(avisos).getAllNotifications()
                    .get(0).extras.getCharSequence("android.title")));

            pagina.chama("stop", "{}");
            // A stop from the page clears the media items and takes the service out of the
            // foreground, unlike pause.
            assertEquals(0, player.getMediaItemCount());
            assertTrue(shadowOf(servico).isForegroundStopped());
            assertTrue(pagina.ultima(), pagina.ultima().contains("\"state\":\"parado\""));
        }
    }

    @Test
    public void estadoParaAPaginaComTentativaEDetalhe() {
        Pagina pagina = new Pagina();
        // O serviço nasce sem tocar, como quando um controle de fora se liga a ele.
        AlfaPlayerService servico = Robolectric.buildService(AlfaPlayerService.class).create().get();
        pagina.chama("getState", "{}");
        assertTrue(pagina.ultima(), pagina.ultima().contains("\"state\":\"idle\",\"nativo\":true"));

        // Nothing answers at port 9 on loopback, so this play ends in a failure event.
        pagina.chama("play", "{\"url\":\"http://127.0.0.1:9/fora.wav\"}");
        pagina.esperaChegar("sem sinal");
        // Shows the exact JSON shape of the event: state, then attempt count, then detail.
        assertTrue(pagina.ultima(), pagina.ultima().contains(
                "{\"state\":\"sem sinal\",\"attempt\":1,\"detail\":\"codigo 2001\"}"));
        pagina.chama("getState", "{}");
        assertTrue(pagina.ultima(), pagina.ultima().contains("\"state\":\"sem sinal\""));
        assertEquals("sem sinal", servico.estado());
    }
}
