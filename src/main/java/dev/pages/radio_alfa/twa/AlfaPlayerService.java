/*
 * Plays one internet radio stream in a foreground MediaSessionService, using an ExoPlayer that is
 * wrapped for the session and controlled by the service itself. Control arrives through
 * onStartCommand actions, through session commands filtered by portalDaSessao, and through the
 * public methods reproduzir, pausar, parar and volume, and all state changes run on the main
 * thread via naMain. The shared flag queroTocar records that the listener wants sound: while it is
 * set, a 5 s heartbeat watches position and schedules backoff retries, network callbacks restart
 * playback, and focus loss puts the stream aside with 2 s polls until it can return. The
 * notification is the media3 card from CartaoAlfa, or a simple fallback, and its buttons fire the
 * toggle or stop intents. The static fields actual and pendente let other code reach the running
 * instance or queue a request before onCreate.
 */
package dev.pages.radio_alfa.twa;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.core.app.ServiceCompat;
import androidx.core.graphics.drawable.IconCompat;
import androidx.media3.common.C;
import androidx.media3.common.ForwardingPlayer;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MediaMetadata;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.session.CommandButton;
import androidx.media3.session.DefaultMediaNotificationProvider;
import androidx.media3.session.MediaNotification;
import androidx.media3.session.MediaSession;
import androidx.media3.session.MediaSessionService;
import androidx.media3.session.SessionResult;

import com.google.common.collect.ImmutableList;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * Serviço que toca a transmissão da Rádio Alfa em primeiro plano, com MediaSession
 * e aviso persistente.
 */
public class AlfaPlayerService extends MediaSessionService {

    /**
     * Action strings are matched in onStartCommand. This one runs alternar, and it is what every
     * notification button built by troca() sends.
     */
    public static final String ACCAO_ALTERNAR = "dev.pages.radio_alfa.twa.ALTERNAR";
    /**
     * Sent by abrirJuntoComOApp. On first use it starts the embedded stream; if sound is wanted
     * but not playing, it retries at once.
     */
    public static final String ACCAO_AUTO = "dev.pages.radio_alfa.twa.AUTO";
    /**
     * Only ever starts playback. With no URL and no queued request it plays the embedded stream;
     * otherwise it resumes the last URL when not already playing.
     */
    public static final String ACCAO_AZULEJO = "dev.pages.radio_alfa.twa.AZULEJO";
    /** Parar de vez: a Alfa não volta a tocar sozinha. */
    public static final String ACCAO_PARAR = "dev.pages.radio_alfa.twa.PARAR";

    /**
     * Default stream address. conferirEnderecoNoSite may replace it, but only while this address
     * is still the one playing live.
     */
    static final String ZENO = "https://stream.zeno.fm/0pfusmuvzlruv";
    /**
     * Notification channel id. It is created with low importance on API 26+ in
     * garantirPrimeiroPlano and also passed to CartaoAlfa.
     */
    private static final String CANAL = "radio-alfa-som";
    /**
     * One notification id is shared by startForeground, notify and CartaoAlfa's id provider, so
     * the rich card and the simple fallback replace each other in a single slot.
     */
    private static final int AVISO_ID = 4711;
    /** Código do PendingIntent que alterna tocar/pausar. */
    private static final int PID_TROCA = 4712;
    /**
     * Request code for the PendingIntent that opens MainActivity. Distinct codes keep the three
     * PendingIntents apart.
     */
    private static final int PID_ABRIR = 4713;
    /** Código do PendingIntent do botão de parar de fora. */
    private static final int PID_PARAR = 4714;
    /**
     * FLAG_UPDATE_CURRENT reuses and refreshes a matching PendingIntent. API 31+ requires an
     * explicit mutability flag, and these intents need none.
     */
    private static final int MARCAS = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;

    /** Esperas entre as tentativas de religar, pela ordem da tentativa. */
    private static final long[] BACKOFF_MS = {1000, 2000, 4000, 8000, 15000, 30000};
    /** Confere o avanço do som a cada 5s. */
    private static final long BATIMENTO_MS = 5000;
    /** Sem avanço por essa graça (20s), o sinal está de fato travado: religa. */
    private static final long GRACA_MS = 20000;
    /** Espera máxima de lado enquanto há uma chamada. */
    private static final long ESPERA_COMUNICACAO_MS = 60_000;
    /** Espera máxima de lado enquanto o aparelho grava. */
    private static final long ESPERA_GRAVACAO_MS = 600_000;
    /** Logo depois de uma troca de foco, espera assentar antes de decidir. */
    private static final long PISCADA_DE_FOCO_MS = 1500;
    /** Intervalo entre as espreitas enquanto a Alfa está de lado. */
    private static final long ESPREITA_MS = 2000;

    /**
     * Set in onCreate and cleared in onDestroy, so outside code can reach the running service. It
     * is volatile because it may be read from other threads.
     */
    public static volatile AlfaPlayerService actual;
    /** Pedido guardado para quando o serviço nascer. */
    static Pedido pendente;

    /**
     * All entries share one log tag, so the play, aside and retry sequence can be filtered
     * together.
     */
    private static void rastro(String nota) {
        Log.i("AlfaSom", nota);
    }

    /** Trava a CPU uns instantes para a tentativa; o sistema solta sozinho. */
    private void seguraCpu() {
        // The lock is created once and is not reference counted, so a single release frees it.
        // Releasing a held lock before acquiring restarts the 60 s timeout instead of stacking
        // holds.
        try {
            if (travaDeTentativa == null) {
                PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
                if (pm == null) return;
                travaDeTentativa = pm.newWakeLock(
                        PowerManager.PARTIAL_WAKE_LOCK, "radio-alfa:tentativa");
                travaDeTentativa.setReferenceCounted(false);
            }
            if (travaDeTentativa.isHeld()) travaDeTentativa.release();
            // Each silent heartbeat calls this again, renewing the lock every 5 s while sound is
            // wanted but absent. The timeout lets it lapse 60 s after the last renewal if soltaCpu
            // is never reached.
            travaDeTentativa.acquire(60_000);
        } catch (Exception e) { /* sem trava a tentativa segue do mesmo jeito */ }
    }

    /**
     * Called once sound is flowing again in saudeDoSom, or when the heartbeat is switched off.
     */
    private void soltaCpu() {
        try {
            if (travaDeTentativa != null && travaDeTentativa.isHeld()) {
                travaDeTentativa.release();
            }
        } catch (Exception e) {}
    }

    /** Por que a Alfa deve ficar muda: gravação, chamada, ou nenhum motivo conhecido (null). */
    @Nullable
    private String motivoSilencio() {
        // Recording is checked first. When a recording and a call are both active, "gravando" wins
        // and the longer 10 min ceiling from tetoDeEspera applies. Exceptions from either check
        // are swallowed and fall through.
        try {
            if (!audio.getActiveRecordingConfigurations().isEmpty()) {
                return "gravando";
            }
        } catch (Exception e) {}
        try {
            // Any mode other than MODE_NORMAL, such as ringing or in communication, counts as a
            // call.
            if (audio.getMode() != AudioManager.MODE_NORMAL) {
                return "chamada";
            }
        } catch (Exception e) {}
        return null;
    }

    private void pedeFoco() {
        // On API 26+ the request object is built once and kept, so soltaFoco can abandon that same
        // object. Older devices use the listener-based form.
        if (audio == null) return;
        // A refused request or an exception leaves resposta at 0, which is not
        // AUDIOFOCUS_REQUEST_GRANTED, so comFoco ends up false.
        int resposta = 0;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                if (pedidoDeFoco == null) {
                    pedidoDeFoco = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                            .setAudioAttributes(new AudioAttributes.Builder()
                                    .setUsage(AudioAttributes.USAGE_MEDIA)
                                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                                    .build())
                            .setWillPauseWhenDucked(false)
                            .setOnAudioFocusChangeListener(ouvinteDeFoco)
                            .build();
                }
                resposta = audio.requestAudioFocus(pedidoDeFoco);
            } else {
                resposta = audio.requestAudioFocus(ouvinteDeFoco,
                        AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
            }
        } catch (Exception e) {}
        // Denied focus does not block playback. comFoco matters later, in voltaDoLado, where
        // lacking it keeps the stream aside for up to ESPERA_TITULAR_MS.
        comFoco = resposta == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        if (!comFoco) {
            rastro("o Android n\u00e3o devolveu o \u00e1udio agora; a Alfa toca do mesmo jeito");
        }
    }

    private void soltaFoco() {
        // Cleared first, so the flag is false even when there is no AudioManager or abandoning
        // throws.
        comFoco = false;
        if (audio == null) return;
        try {
            // On API 26+ the same object that pedeFoco built is abandoned. The legacy listener
            // form covers older devices and the case where no request object exists.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && pedidoDeFoco != null) {
                audio.abandonAudioFocusRequest(pedidoDeFoco);
                return;
            }
            audio.abandonAudioFocus(ouvinteDeFoco);
        } catch (Exception e) {}
    }

    /** Outro som tomou o foco: pausa, ou só emudece quando pode abaixar. */
    private void vaiParaOLado(boolean pausa, String motivo) {
        // Ignored when the listener doesn't want sound, so focus changes after pausar or parar
        // never touch the player.
        if (!queroTocar || player == null) return;
        // deLadoDesde is stamped only on the first entry into an aside block, so repeated focus
        // losses don't reset the ceilings that voltaDoLado measures against.
        if (!deLado) {
            deLadoDesde = SystemClock.elapsedRealtime();
            rastro("a Alfa vai para o lado (" + motivo + "); estado " + estado());
        }
        deLado = true;
        // A loss that allows ducking only mutes, so the stream keeps running at volume 0. Other
        // losses pause, which clears playWhenReady, so voltaDoLado later prepares and plays again.
        if (pausa) {
            player.pause();
        } else {
            player.setVolume(0f);
        }
        // Starts the 2 s poll loop. Each poll runs voltaDoLado, which schedules the next poll
        // itself while it still has to wait.
        reavaliarEm(ESPREITA_MS);
    }

    /** Tenta voltar a tocar depois de ter ficado de lado, respeitando os tetos de espera. */
    private void voltaDoLado(String motivo) {
        // Nothing to restore unless an aside block is active.
        if (!deLado) return;
        if (queroTocar && player != null) {
            long agora = SystemClock.elapsedRealtime();
            long espera = agora - deLadoDesde;
            // A focus change in the last 1.5 s may be followed by another, so the decision is
            // postponed. Example: focus changes at t=10.0 s and a poll comes at t=10.4 s; the poll
            // reschedules for about t=11.9 s.
            if (agora - ultimoChoqueDeFoco < PISCADA_DE_FOCO_MS) {
                reavaliarEm(PISCADA_DE_FOCO_MS);
                return;
            }
            String silencio = motivoSilencio();
            // While a recording or call is still active, the stream waits up to that reason's
            // ceiling: 60 s for a call, 600 s for recording. Example: aside since t=0 during a
            // call, the 2 s polls keep waiting until espera reaches 60 s, then control falls
            // through and reclaims the audio.
            if (silencio != null && espera < tetoDeEspera(silencio)) {
                anotaSilencio(silencio);
                reavaliarEm(ESPREITA_MS);
                return;
            }
            // There is no known silence reason, but focus is still held elsewhere. The stream
            // waits up to ten minutes for the other holder to give focus back.
            if (!comFoco && espera < ESPERA_TITULAR_MS) {
                anotaSilencio("outra pessoa com o \u00e1udio");
                reavaliarEm(ESPREITA_MS);
                return;
            }
            // Reaching this point with a silence reason or without focus means a ceiling expired;
            // the log records the elapsed seconds.
            if (silencio != null || !comFoco) {
                rastro("a espera (" + (silencio == null ? "sem o foco" : silencio) + ") passou de "
                        + (espera / 1000) + "s; a Alfa reclama o \u00e1udio de volta");
            }
            deLado = false;
            silencioAnotado = false;
            // Focus is requested again and the listener's volume restored, undoing the mute left
            // by a duck.
            pedeFoco();
            player.setVolume(volumeDesejado);
            // After a duck the player never stopped, so only the volume changes. After a pause
            // playWhenReady is off, so the stream is prepared and played again, with the stall
            // markers reset so the heartbeat counts from now.
            if (!player.getPlayWhenReady()) {
                ultimoAvanco = agora;
                ultimaPosicao = -1;
                player.prepare();
                player.play();
            }
            rastro("o \u00e1udio voltou para a Alfa (" + motivo + "); estado " + estado());
            return;
        }
        // The listener no longer wants sound or there is no player, so the aside state is simply
        // left without touching playback.
        deLado = false;
        silencioAnotado = false;
    }

    /** Teto que vale para o motivo agora. */
    private long tetoDeEspera(String motivo) {
        // Any other reason, including "chamada", gets the call ceiling.
        if ("gravando".equals(motivo)) {
            return ESPERA_GRAVACAO_MS;
        }
        return ESPERA_COMUNICACAO_MS;
    }

    /** Registra uma vez quando a Alfa fica muda. */
    private void anotaSilencio(String motivo) {
        // The flag is cleared whenever an aside block ends (voltaDoLado, saiDoLado, pausar,
        // parar), so each block logs its silence once.
        if (silencioAnotado) return;
        silencioAnotado = true;
        rastro("a Alfa fica muda: " + motivo);
    }

    private void reavaliarEm(long espera) {
        // At most one poll is pending: the earlier one is removed before posting, so the focus
        // listener, heartbeat and tocarAgora can call this without multiplying polls.
        if (reavaliacao != null) {
            main.removeCallbacks(reavaliacao);
        }
        reavaliacao = () -> {
            // Cleared before running, so voltaDoLado can schedule a fresh poll.
            reavaliacao = null;
            voltaDoLado("espreita");
        };
        main.postDelayed(reavaliacao, espera);
    }

    private void esquecerReavaliacao() {
        // Cancels the aside poll. Used when the listener takes control or the service stops.
        if (reavaliacao != null) {
            main.removeCallbacks(reavaliacao);
            reavaliacao = null;
        }
    }

    /** O ouvinte mandou tocar: a Alfa sai do lado e pede o foco. */
    private void saiDoLado(String motivo) {
        // An explicit play overrides the aside state without checking silence reasons or ceilings,
        // then requests focus.
        if (deLado) {
            rastro("a Alfa desocupa o lado por ordem do ouvinte (" + motivo + ")");
        }
        deLado = false;
        silencioAnotado = false;
        esquecerReavaliacao();
        pedeFoco();
    }

    /**
     * Obtained in onCreate; the focus methods check it for null.
     */
    private AudioManager audio;

    /**
     * Built lazily on API 26+ by pedeFoco and kept for abandoning.
     */
    private AudioFocusRequest pedidoDeFoco;
    /** Sem o foco, espera até esse teto antes de reclamar o áudio. */
    private static final long ESPERA_TITULAR_MS = 600_000;

    /**
     * Rich notification provider, also registered with MediaSessionService in onCreate.
     */
    private CartaoAlfa cartao;
    /**
     * Pending heartbeat runnable, or null when the watchdog is off. ligarBatimento checks it to
     * avoid posting a second loop.
     */
    private Runnable batimento;
    /**
     * Default-network callback, registered in onCreate and unregistered in onDestroy.
     */
    private ConnectivityManager.NetworkCallback cambioDeRede;

    /**
     * The real player, used directly by the service. Session controllers see it only through
     * playerDaSessao.
     */
    private ExoPlayer player;
    private PlayerDaSessao playerDaSessao;
    private MediaSession session;
    /**
     * The single scheduled retry, or null. saudeDoSom and onCapabilitiesChanged check it to tell
     * whether a retry is already waiting.
     */
    private Runnable pendingRetry;
    /**
     * The single scheduled aside poll, managed by reavaliarEm and esquecerReavaliacao.
     */
    private Runnable reavaliacao;

    /**
     * Receives every state report from avisa. It is volatile because it may be set from another
     * thread.
     */
    public volatile Observer observer;

    /** A trava da CPU para a tentativa. */
    private PowerManager.WakeLock travaDeTentativa;

    /** Já virou o aviso persistente (evita repetir a entrada). */
    private volatile boolean emPrimeiroPlano = false;

    /**
     * Heartbeat, retries, aside polls and network reactions are all posted here, so they run one
     * after another on the main thread.
     */
    private final Handler main = new Handler(Looper.getMainLooper());

    /**
     * Null until the first reproduzir. While it stays null, estado reports idle and the toggle
     * starts the embedded stream.
     */
    private volatile String url = null;
    /**
     * Defaults shown until a request overrides them. Null or empty values from callers never
     * replace them.
     */
    private String titulo = "Rádio Alfa";
    private String artista = "Transmissão ao vivo";
    /**
     * When true, the item gets a LiveConfiguration and the station label says "ao vivo".
     * conferirEnderecoNoSite also swaps the address only while this is true.
     */
    private boolean aoVivo = true;

    /** Se o ouvinte mandou tocar (controla se o serviço pode religar sozinho). */
    private volatile boolean queroTocar = false;
    /** Contador de tentativas (volta a 0 quando o som se restabelece). */
    private int tentativa = 0;
    /**
     * Mirrors ExoPlayer's isPlaying through onIsPlayingChanged. Together with queroTocar it drives
     * estado and the button icons.
     */
    private volatile boolean tocando = false;
    /** Momento (relógio desde o arranque) em que o som avançou pela última vez. */
    private long ultimoAvanco = 0L;
    /** Posição do player medida no último batimento. */
    private long ultimaPosicao = -1L;
    /** Se a Alfa está com o foco de áudio. */
    private volatile boolean comFoco = false;

    /** Volume pedido pelo ouvinte, reposto ao voltar do lado. */
    private float volumeDesejado = 1.0f;

    /** A Alfa cedeu o áudio a outro som e espera para voltar. */
    private volatile boolean deLado = false;
    /**
     * Start of the current aside block on the elapsedRealtime clock. voltaDoLado measures its
     * ceilings from here.
     */
    private long deLadoDesde = 0L;
    /** Momento da última troca de foco. */
    private long ultimoChoqueDeFoco = 0L;
    /** Já registrou a mudez deste bloco (evita repetir a mesma entrada). */
    private boolean silencioAnotado = false;

    /**
     * Focus callbacks may arrive off the main thread. Only the timestamp and comFoco are written
     * directly; the playback change is handed to naMain.
     */
    private final AudioManager.OnAudioFocusChangeListener ouvinteDeFoco = focusChange -> {
        ultimoChoqueDeFoco = SystemClock.elapsedRealtime();
        // Any loss, including a permanent one, puts the stream aside. Only
        // AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK keeps it running muted, and the raw focus code goes
        // into the log reason.
        if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
            comFoco = true;
            naMain(() -> voltaDoLado("o \u00e1udio voltou para a Alfa"));
        } else {
            comFoco = false;
            final boolean podeAbaixar = focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK;
            final String motivo = "foco " + focusChange;
            naMain(() -> vaiParaOLado(!podeAbaixar, motivo));
        }
    };

    /**
     * Intercepts commands from outside controllers before they reach playerDaSessao.
     */
    private final MediaSession.Callback portalDaSessao =
            new MediaSession.Callback() {
                @Override public int onPlayerCommandRequest(
                        MediaSession sessao,
                        MediaSession.ControllerInfo quem,
                        int comando) {
                    // Play/pause goes through alternar, so queroTocar, focus and the heartbeat
                    // change as well as the player.
                    if (comando == Player.COMMAND_PLAY_PAUSE) {
                        rastro("botao de fora pediu para alternar; estado " + estado());
                        naMain(() -> alternar());
                        // O alternar já fez tudo; o player não repete o comando de fora.
                        return SessionResult.RESULT_INFO_SKIPPED;
                    }
                    // O botão de parar de fora só pausa.
                    if (comando == Player.COMMAND_STOP) {
                        // A stop from outside is downgraded to pausar: the player keeps its item
                        // and the service stays in the foreground.
                        rastro("botao de fora pediu parar; estado " + estado());
                        naMain(() -> pausar());
                        return SessionResult.RESULT_SUCCESS;
                    }
                    // A Alfa é transmissão ao vivo: não há para onde voltar nem avançar.
                    if (comando == Player.COMMAND_SEEK_BACK
                            || comando == Player.COMMAND_SEEK_FORWARD
                            || comando == Player.COMMAND_SEEK_TO_PREVIOUS
                            || comando == Player.COMMAND_SEEK_TO_NEXT
                            || comando == Player.COMMAND_SEEK_TO_PREVIOUS_MEDIA_ITEM
                            || comando == Player.COMMAND_SEEK_TO_NEXT_MEDIA_ITEM) {
                        // PlayerDaSessao already hides these commands; this rejects controllers
                        // that send them anyway.
                        rastro("voltar/avan\u00e7ar negado: ao vivo nao tem para onde voltar");
                        return SessionResult.RESULT_ERROR_NOT_SUPPORTED;
                    }
                    // All other commands get the default handling.
                    return MediaSession.Callback.super.onPlayerCommandRequest(
                            sessao, quem, comando);
                }
            };

    /**
     * Every media or custom button in the rich card fires the same toggle PendingIntent, whatever
     * command it was built for. Only a stop media action goes to pararDeFora.
     */
    private final MediaNotification.ActionFactory fabricaDeBotoes =
            new MediaNotification.ActionFactory() {
                @Override public NotificationCompat.Action createMediaAction(
                        MediaSession sessao, IconCompat icone,
                        CharSequence titulo, @Player.Command int comando) {
                    return new NotificationCompat.Action(icone, titulo, troca());
                }

                @Override public NotificationCompat.Action createCustomAction(
                        MediaSession sessao, IconCompat icone,
                        CharSequence titulo, String acao, Bundle extras) {
                    return new NotificationCompat.Action(icone, titulo, troca());
                }

                @Override public NotificationCompat.Action createCustomActionFromCustomCommandButton(
                        MediaSession sessao, CommandButton botao) {
                    // O nosso botão é só "alternar", não importa qual ícone se desenhe.
                    return new NotificationCompat.Action(
                            IconCompat.createWithResource(AlfaPlayerService.this, R.drawable.ic_alfa_pausar),
                            botao.displayName, troca());
                }

                // PendingIntent for system media actions. Stop maps to ACCAO_PARAR, which stops
                // playback and ends the service; every other command toggles.
                @Override public PendingIntent createMediaActionPendingIntent(
                        MediaSession sessao, long comando) {
                    if (comando == Player.COMMAND_STOP) {
                        return pararDeFora();
                    }
                    return troca();
                }
            };

    /**
     * When media3 rebuilds the card later, the new notification goes through notifica, which drops
     * it unless the service is in the foreground.
     */
    private final MediaNotification.Provider.Callback avisoMudou =
            notificacao -> notifica(notificacao == null ? null : notificacao.notification);

    private final Player.Listener estadoDoPlayer = new Player.Listener() {
        @Override
        public void onIsPlayingChanged(boolean isPlaying) {
            // Every transition refreshes the card, so the toggle icon and label match the new
            // state.
            tocando = isPlaying;
            renovarAviso();
            // Sound flowing means recovery: the attempt counter resets and any queued retry is
            // dropped.
            if (isPlaying) {
                tentativa = 0;
                cancelarRetry();
                avisa("tocando", 0, null);
            } else if (queroTocar && player != null && !player.getPlayWhenReady()) {
                rastro("o som parou de sair; " + (deLado
                        ? "a Alfa est\u00e1 de lado de prop\u00f3sito, esperando o \u00e1udio dos outros"
                        : "motivo playWhenReady desligado (outro app pediu o alto-falante?)"));
                avisa("pausado", 0, null);
            }
        }

        @Override
        public void onPlayerError(PlaybackException erro) {
            // Falling behind the live window is recovered by jumping to the default position,
            // without counting an attempt or waiting for backoff.
            if (erro.errorCode == PlaybackException.ERROR_CODE_BEHIND_LIVE_WINDOW) {
                // A posição ficou atrás da janela viva. Só volta ao vivo e
                // segue, sem contar tentativa.
                player.seekToDefaultPosition();
                player.prepare();
                player.play();
                return;
            }
            // Other errors count an attempt and schedule a retry only while sound is wanted.
            // tentativa is incremented first, so agendaRetry picks BACKOFF_MS[tentativa-1]; the
            // first error waits 1 s.
            if (queroTocar) {
                avisa("sem sinal", ++tentativa, "codigo " + erro.errorCode);
                agendaRetry();
            }
        }
    };

    /** Roda na thread principal. */
    private void naMain(Runnable trabalho) {
        // Runs inline when already on the main thread, so the change is applied before the caller
        // continues. Otherwise it is posted and applied later.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            trabalho.run();
        } else {
            main.post(trabalho);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Published first, so other components can reach this instance.
        actual = this;
        audio = (AudioManager) getSystemService(AUDIO_SERVICE);
        // The second argument of setAudioAttributes (false) keeps ExoPlayer out of focus handling,
        // which pedeFoco and ouvinteDeFoco manage. The player still pauses when audio becomes
        // noisy, and WAKE_MODE_NETWORK keeps wake and Wi-Fi locks while it plays.
        player = new ExoPlayer.Builder(this)
                .setAudioAttributes(new androidx.media3.common.AudioAttributes.Builder()
                        .setUsage(C.USAGE_MEDIA).setContentType(C.AUDIO_CONTENT_TYPE_MUSIC).build(),
                        // O foco de áudio é gerido por este serviço, não pelo ExoPlayer.
                        /* handleAudioFocus */ false)
                .setHandleAudioBecomingNoisy(true)
                .setWakeMode(C.WAKE_MODE_NETWORK)
                .build();
        player.addListener(estadoDoPlayer);

        // Registered as the notification provider, so media3 builds the card from CartaoAlfa.
        cartao = new CartaoAlfa();
        setMediaNotificationProvider(cartao);

        // A sessão vê o player sem os comandos de navegação.
        playerDaSessao = new PlayerDaSessao(player);
        // The session activity opens the app. The callback filters commands before they reach the
        // wrapped player.
        session = new MediaSession.Builder(this, playerDaSessao)
                .setSessionActivity(abrir())
                .setCallback(portalDaSessao)
                .build();

        escutaDeRede();
        // A request stored in pendente before the service existed is taken once and cleared, then
        // played through the normal reproduzir path.
        if (pendente != null) {
            final Pedido p = pendente;
            pendente = null;
            reproduzir(p.url, p.titulo, p.artista, p.aoVivo, p.volume);
        }
    }

    /** Se a rede volta e a Alfa queria estar no ar, tenta tocar de novo. */
    private void escutaDeRede() {
        try {
            ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
            if (cm == null) return;
            cambioDeRede = new ConnectivityManager.NetworkCallback() {
                // When a default network becomes available and sound is wanted but not playing,
                // the counter resets and playback restarts at once instead of waiting out the
                // backoff; the observer sees attempt 1.
                @Override public void onAvailable(@NonNull Network rede) {
                    main.post(() -> {
                        if (queroTocar && (player == null || !player.isPlaying())) {
                            tentativa = 0;
                            avisa("rede voltou", 1, null);
                            cancelarRetry();
                            tocarAgora();
                        }
                    });
                }

                @Override public void onCapabilitiesChanged(@NonNull Network rede,
                                                            @NonNull NetworkCapabilities capacidades) {
                    // Capability changes without internet are ignored. A qualifying change only
                    // brings forward a retry that is already waiting, so a stream that is still
                    // buffering is left alone.
                    if (!capacidades.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) return;
                    // Posted to the main thread, so pendingRetry is read on the thread that sets
                    // and clears it.
                    main.post(() -> {
                        if (queroTocar && player != null && pendingRetry != null) {
                            cancelarRetry();
                            tocarAgora();
                        }
                    });
                }
            };
            // Tracks the system default network, so a switch to another network reports
            // onAvailable for the new one.
            cm.registerDefaultNetworkCallback(cambioDeRede);
        } catch (Exception e) { /* sem o aviso de rede a Alfa segue do mesmo jeito */ }
    }

    /** O item da transmissão, com título, artista, estação e arte. */
    private MediaItem item() {
        // The artwork is decoded and PNG-encoded on every call, which means on every play, retry
        // and metadata change.
        byte[] arte = arte();
        MediaMetadata.Builder metadados = new MediaMetadata.Builder()
                .setTitle(titulo)
                .setArtist(artista)
                .setStation(aoVivo ? "Rádio Alfa \u00b7 ao vivo" : "Rádio Alfa");
        if (arte != null) {
            metadados.setArtworkData(arte);
        }
        // Only reached after a non-null url has been stored, since every caller checks url first
        // or has just set it.
        MediaItem.Builder item = new MediaItem.Builder()
                .setUri(Uri.parse(url))
                .setMediaMetadata(metadados.build());
        // A default LiveConfiguration marks the item as live, so ExoPlayer applies its live
        // playback defaults.
        if (aoVivo) {
            item.setLiveConfiguration(new MediaItem.LiveConfiguration.Builder().build());
        }
        return item.build();
    }

    /** A arte da vitrine em PNG, ou null se não der para ler. */
    private byte[] arte() {
        try {
            // decodeResource returns null when the resource can't be decoded. The PNG quality
            // value of 100 is ignored because PNG is lossless.
            Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.drawable.alfa_art);
            if (bmp == null) return null;
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            bmp.compress(Bitmap.CompressFormat.PNG, 100, png);
            return png.toByteArray();
        } catch (Exception ignorada) {
            return null;
        }
    }

    // --- Controles ---

    public void reproduzir(String url, @Nullable String titulo, @Nullable String artista,
                           boolean aoVivo, float volume) {
        // Null or empty URLs are rejected before any state changes.
        if (url == null || url.isEmpty()) return;
        // Order matters here: the flags are set and the heartbeat armed before saiDoLado requests
        // focus and the player starts, so the stall timer counts from this request.
        naMain(() -> {
            this.url = url;
            if (titulo != null && !titulo.isEmpty()) this.titulo = titulo;
            if (artista != null && !artista.isEmpty()) this.artista = artista;
            this.aoVivo = aoVivo;
            queroTocar = true;
            tentativa = 0;
            cancelarRetry();
            ligarBatimento();
            renovarAviso();
            saiDoLado("reproduzir");
            // Volume is clamped to [0,1]; for example 1.4 becomes 1.0 and -0.2 becomes 0.
            volumeDesejado = Math.max(0f, Math.min(1f, volume));
            if (player != null) {
                player.setVolume(volumeDesejado);
                // The item is replaced every time, so playback restarts even when the same URL was
                // already loaded.
                player.setMediaItem(item());
                player.prepare();
                player.play();
            }
        });
    }

    public void atualizarMetadados(@Nullable String titulo, @Nullable String artista) {
        naMain(() -> {
            if (titulo != null && !titulo.isEmpty()) this.titulo = titulo;
            if (artista != null && !artista.isEmpty()) this.artista = artista;
            // Replaces the current item in place rather than setting a new one, so playback isn't
            // restarted. Before any URL exists, only the stored title and artist change.
            if (player != null && url != null) {
                player.replaceMediaItem(player.getCurrentMediaItemIndex(), item());
            }
            renovarAviso();
            // Reports the current state with the unchanged attempt count.
            avisa(estado(), tentativa, null);
        });
    }

    private void alternar() {
        // Checking queroTocar as well as tocando means a stream that is stuck retrying or aside
        // still pauses rather than restarting.
        if (tocando || queroTocar) {
            pausar();
        } else if (url == null && pendente == null) {
            // Nunca tocou: começa pelo endereço embutido e confere se há outro.
            reproduzir(ZENO, "Rádio Alfa", "Transmissão ao vivo", true, 1.0f);
            conferirEnderecoNoSite();
        } else if (url != null) {
            reproduzir(url, titulo, artista, aoVivo, 1.0f);
        }
    }

    public void pausar() {
        // Logged on the calling thread before the state change is queued.
        rastro("pausar; estado " + estado());
        naMain(() -> {
            // The media item and foreground state are kept; only the want flag, watchdog, aside
            // polling and focus are cleared, so a later toggle can resume.
            queroTocar = false;
            cancelarRetry();
            desligarBatimento();
            esquecerReavaliacao();
            deLado = false;
            silencioAnotado = false;
            soltaFoco();
            if (player != null) {
                // Restores the wanted volume in case a duck left it at 0, so the next play isn't
                // silent.
                player.setVolume(volumeDesejado);
                player.pause();
            }
            avisa("pausado", 0, null);
        });
    }

    public void parar() {
        // Unlike pausar, this clears the media item and leaves the foreground, removing the
        // notification. url stays set, so a later toggle or tile resumes the last address.
        naMain(() -> {
            queroTocar = false;
            cancelarRetry();
            desligarBatimento();
            esquecerReavaliacao();
            deLado = false;
            silencioAnotado = false;
            soltaFoco();
            if (player != null) {
                player.stop();
                player.clearMediaItems();
            }
            // Once emPrimeiroPlano is false, notifica drops card updates until
            // garantirPrimeiroPlano runs again.
            if (emPrimeiroPlano) {
                try {
                    ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE);
                } catch (Exception e) {}
                emPrimeiroPlano = false;
            }
            avisa("parado", 0, null);
        });
    }

    public void volume(float volume) {
        naMain(() -> {
            // While aside the player stays muted or paused, so the new value is only stored;
            // voltaDoLado applies it on return.
            volumeDesejado = Math.max(0f, Math.min(1f, volume));
            if (player != null && !deLado) {
                player.setVolume(volumeDesejado);
            }
        });
    }

    /**
     * Derived, not stored. Example: url set and not playing with queroTocar true, whether retrying
     * or aside, gives "sem sinal".
     */
    public String estado() {
        if (url == null) return "idle";
        if (tocando) return "tocando";
        if (queroTocar) return "sem sinal";
        return "pausado";
    }

    /**
     * Pergunta ao site se há um endereço novo para a transmissão; só aceita HTTPS.
     */
    private void conferirEnderecoNoSite() {
        // The network read runs on its own thread, and any result is handed back to the main
        // thread.
        new Thread(() -> {
            String novo = null;
            HttpURLConnection http = null;
            try {
                http = (HttpURLConnection)
                        new URL("https://sinal.example/sinal.json").openConnection();
                // 6 s connect and read timeouts bound how long the thread waits on a dead network.
                http.setConnectTimeout(6000);
                http.setReadTimeout(6000);
                http.setRequestProperty("Cache-Control", "no-cache");
                ByteArrayOutputStream corpo = new ByteArrayOutputStream();
                byte[] blocoLido = new byte[1024];
                // The whole body is collected before it is parsed as UTF-8 JSON.
                try (InputStream fluxo = http.getInputStream()) {
                    int lidos;
                    while ((lidos = fluxo.read(blocoLido)) > 0) corpo.write(blocoLido, 0, lidos);
                }
                // A missing "url" field yields an empty string, which fails the https prefix
                // check. An answer equal to the embedded address counts as no change.
                String lido = new JSONObject(corpo.toString("UTF-8")).optString("url", "");
                if (lido.startsWith("https://") && !lido.equals(ZENO)) novo = lido;
            } catch (Exception queda) {
                // Sem resposta, fica o endereço embutido.
            } finally {
                if (http != null) http.disconnect();
            }
            if (novo == null) return;
            final String entregue = novo;
            // Applied only if the service is still live on the embedded address. If another URL
            // was chosen meanwhile, the answer is dropped.
            main.post(() -> {
                // Só troca se ainda toca o endereço embutido ao vivo.
                if (aoVivo && ZENO.equals(url)) {
                    reproduzir(entregue, "Rádio Alfa", "Transmissão ao vivo", true, 1.0f);
                }
            });
        }).start();
    }

    /** Pedido guardado para tocar quando o serviço nascer. */
    static final class Pedido {
        /**
         * Filled by other code before the service exists. onCreate passes it to reproduzir, where
         * empty titles keep the defaults and the volume is clamped.
         */
        String url;
        String titulo;
        String artista;
        boolean aoVivo;
        /**
         * Full volume unless the creator sets another value.
         */
        float volume = 1.0f;
    }

    // --- Ciclo de vida ---

    @Override
    public void onTaskRemoved(@Nullable Intent intent) {
        // Fechar a tarefa não mexe no som.
    }

    @Override
    public void onDestroy() {
        // Timers and focus are cleared before the session and player are released. The session is
        // released before the player it wraps.
        try {
            if (cambioDeRede != null) {
                ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
                if (cm != null) cm.unregisterNetworkCallback(cambioDeRede);
            }
        } catch (Exception ignorada) {}
        cancelarRetry();
        desligarBatimento();
        esquecerReavaliacao();
        soltaFoco();
        rastro("servico encerrado");
        if (session != null) {
            session.release();
        }
        if (player != null) {
            player.release();
        }
        // Clears the static only if it still points to this instance.
        if (actual == this) actual = null;
        super.onDestroy();
    }

    @Override
    public MediaSession onGetSession(MediaSession.ControllerInfo controller) {
        // Every controller gets the same session.
        return session;
    }

    /** Liga o serviço quando o aplicativo abre. */
    public static void abrirJuntoComOApp(Context context) {
        // Uses startService rather than startForegroundService; onStartCommand then promotes the
        // service through garantirPrimeiroPlano. Exceptions from starting are swallowed.
        try {
            Intent intent = new Intent(context, AlfaPlayerService.class);
            intent.setAction(ACCAO_AUTO);
            context.startService(intent);
        } catch (Exception e) {}
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs before any action, so each start puts the service in the foreground with a current
        // notification.
        garantirPrimeiroPlano();
        // The actions are tested one after another rather than as else-if. An intent carries one
        // action, so at most one branch runs.
        if (intent != null && ACCAO_ALTERNAR.equals(intent.getAction())) {
            rastro("cartao pediu para alternar; estado " + estado());
            alternar();
        }
        if (intent != null && ACCAO_AZULEJO.equals(intent.getAction())) {
            rastro("azulejo mandou tocar; estado " + estado());
            // Unlike the toggle, the tile never pauses: it starts the embedded stream the first
            // time, or resumes the last URL when not playing.
            if (url == null && pendente == null) {
                reproduzir(ZENO, "Rádio Alfa", "Transmissão ao vivo", true, 1.0f);
                conferirEnderecoNoSite();
            } else if (!tocando && url != null) {
                reproduzir(url, titulo, artista, aoVivo, 1.0f);
            }
        }
        // Parar de vez: para e encerra o serviço, sem religar sozinho.
        if (intent != null && ACCAO_PARAR.equals(intent.getAction())) {
            // Logs the stop-for-good request together with the state it interrupts.
            rastro("cartao arrastado para fora; a Alfa para e nao volta sozinha; estado " + estado());
            parar();
            // parar runs inline on the main thread, and posting stopSelf defers it until
            // onStartCommand has returned.
            main.post(() -> { try { stopSelf(); } catch (Exception ignorada) {} });
        }
        if (intent != null && ACCAO_AUTO.equals(intent.getAction())) {
            rastro("aplicativo abriu; estado " + estado());
            // First open starts the embedded stream and asks the site for a newer address.
            if (url == null && pendente == null) {
                reproduzir(ZENO, "Rádio Alfa", "Transmissão ao vivo", true, 1.0f);
                conferirEnderecoNoSite();
            } else if (queroTocar && !tocando) {
                tentativa = 0;
                cancelarRetry();
                rastro("volta para a tela com o som preso; tenta agora");
                tocarAgora();
            }
        }
        // Hands the intent to MediaSessionService for its own handling and return value.
        return super.onStartCommand(intent, flags, startId);
    }

    // --- Aviso persistente no primeiro plano ---

    /** Garante o canal, o aviso persistente e o primeiro plano. Seguro repetido. */
    private void garantirPrimeiroPlano() {
        // Below API 26 this returns at once, so emPrimeiroPlano stays false there and notifica
        // never posts updates.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        try {
            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            // The channel is created only once; low importance keeps it silent.
            if (nm != null && nm.getNotificationChannel(CANAL) == null) {
                nm.createNotificationChannel(new NotificationChannel(
                        CANAL, "Rádio Alfa", NotificationManager.IMPORTANCE_LOW));
            }
            // emPrimeiroPlano is set only after startForeground returns. An exception leaves the
            // flag unchanged.
            startForeground(AVISO_ID, avisoAtual());
            emPrimeiroPlano = true;
        } catch (Exception e) { /* sem aviso o serviço não vira primeiro plano; segue o possível */ }
    }

    /** O aviso simples, usado quando o cartão rico não monta. */
    private Notification aviso() {
        // A stream that is wanted but silent counts as active, so the single action shows pause.
        boolean ativo = tocando || queroTocar;
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CANAL)
                .setSmallIcon(R.drawable.stat_alfa)
                .setContentTitle(titulo)
                .setContentText(artista)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setSilent(true)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setContentIntent(abrir())
                .addAction(new NotificationCompat.Action(
                        ativo ? R.drawable.ic_alfa_pausar : R.drawable.ic_alfa_play,
                        getString(ativo ? R.string.aviso_pausar : R.string.aviso_tocar), troca()));
        try {
            Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.drawable.alfa_art);
            if (bmp != null) builder.setLargeIcon(bmp);
        } catch (Exception ignorada) {}
        // MediaStyle puts action 0, the only one, in the compact view.
        try {
            builder.setStyle(new androidx.media.app.NotificationCompat.MediaStyle()
                    .setShowActionsInCompactView(0));
        } catch (Exception ignorada) {}
        return builder.build();
    }

    /** O cartão rico do media3, ou null se não houver sessão ou não montar. */
    private Notification avisoRico() {
        // Needs both the provider and the session from onCreate; without them the simple
        // notification is used.
        if (cartao == null || session == null) return null;
        try {
            // Built with an empty custom button list. CartaoAlfa.getMediaButtons supplies the only
            // button, and fabricaDeBotoes maps it to the toggle.
            MediaNotification aviso = cartao.createNotification(
                    session, ImmutableList.of(), fabricaDeBotoes, avisoMudou);
            return aviso == null ? null : aviso.notification;
        } catch (Exception e) {
            rastro("cartao rico nao montou: " + e);
            return null;
        }
    }

    /**
     * Prefers the media3 card and falls back to the simple one whenever the card is null or fails
     * to build.
     */
    private Notification avisoAtual() {
        Notification rico = avisoRico();
        if (rico != null) return rico;
        return aviso();
    }

    private void renovarAviso() {
        notifica(avisoAtual());
    }

    /** Mete o aviso na barra, só enquanto o serviço está em primeiro plano. */
    private void notifica(@Nullable Notification aviso) {
        // Updates are dropped before the service enters the foreground and after parar removes it.
        if (!emPrimeiroPlano || aviso == null) return;
        try {
            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            if (nm != null) {
                nm.notify(AVISO_ID, aviso);
            }
        } catch (Exception ignorada) {}
    }

    private Intent intent(String acao) {
        return new Intent(this, AlfaPlayerService.class).setAction(acao);
    }

    /** Alterna tocar/pausar. */
    private PendingIntent troca() {
        // A fixed request code with FLAG_UPDATE_CURRENT makes every call return the same
        // PendingIntent.
        return PendingIntent.getService(this, PID_TROCA,
                intent(ACCAO_ALTERNAR), MARCAS);
    }

    /** Para de vez, sem religar sozinho. */
    private PendingIntent pararDeFora() {
        return PendingIntent.getService(this, PID_PARAR, intent(ACCAO_PARAR), MARCAS);
    }

    /**
     * SINGLE_TOP reuses a MainActivity already at the top instead of stacking a new one.
     */
    private PendingIntent abrir() {
        Intent i = new Intent(this, MainActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return PendingIntent.getActivity(this, PID_ABRIR, i, MARCAS);
    }

    // --- Vigia do som ---

    private void ligarBatimento() {
        // A running heartbeat is kept, so repeated reproduzir calls don't stack loops; the stall
        // timer starts when the heartbeat is armed.
        if (batimento != null) return;
        ultimoAvanco = SystemClock.elapsedRealtime();
        ultimaPosicao = -1;
        batimento = new Runnable() {
                @Override public void run() {
                    // The runnable reposts itself every 5 s and stops once queroTocar is false,
                    // leaving batimento null.
                    batimento = null;
                    saudeDoSom();
                    if (queroTocar) {
                        batimento = this;
                        main.postDelayed(this, BATIMENTO_MS);
                    }
                }
            };
        main.postDelayed(batimento, BATIMENTO_MS);
    }

    private void desligarBatimento() {
        if (batimento != null) {
            main.removeCallbacks(batimento);
            batimento = null;
        }
        // The CPU lock belongs to the watchdog, so switching the watchdog off also releases the
        // lock.
        soltaCpu();
    }

    /**
     * Lê a posição do player. Se mexeu, o som vive. Se não andou pela graça
     * e o ouvinte quer tocar, agenda uma nova tentativa.
     */
    private void saudeDoSom() {
        long agora = SystemClock.elapsedRealtime();
        // De lado não é falha: só confere se já pode voltar.
        if (deLado && queroTocar) {
            ultimoAvanco = agora;
            seguraCpu();
            voltaDoLado("batimento");
            return;
        }
        // Progress needs isPlaying and a positive content position that differs from the last
        // sample. Example: samples of 12000 then 17000 ms count as moved; 17000 again does not.
        long posicao = player != null ? player.getContentPosition() : 0;
        boolean andou = tocando && posicao > 0 && posicao != ultimaPosicao;
        if (andou) ultimaPosicao = posicao;

        // While the player reports playing, the stall timer resets and the CPU lock is released.
        if (tocando || andou) {
            ultimoAvanco = agora;
            soltaCpu();
            return;
        }
        // Nothing to watch once the listener has stopped wanting sound.
        if (!queroTocar) return; // Parou de vez. Não tem o que olhar.

        // Silent but wanted: after 20 s without progress and with no retry queued, a retry starts.
        // Example: last progress at t=100 s, so checks at 105, 110 and 115 s pass; at 120 s
        // tentativa goes from 0 to 1 and a retry is scheduled 1 s later.
        seguraCpu();
        if (agora - ultimoAvanco >= GRACA_MS && pendingRetry == null) {
            // Resetting ultimoAvanco means stall-triggered retries come at most once every 20 s.
            ultimoAvanco = agora;
            rastro("som parado ha 20s; retomando");
            avisa("sem sinal", ++tentativa, "o sinal parou de andar");
            agendaRetry();
        }
    }

    // --- Retentativas ---

    private void tocarAgora() {
        // Does nothing before a URL exists.
        if (player == null || url == null) return;
        // A retry during an aside block doesn't override the other app; it only makes sure a poll
        // is scheduled.
        if (deLado) {
            rastro("tentaram religar durante o sil\u00eancio; espera o \u00e1udio desocupar");
            reavaliarEm(ESPREITA_MS);
            return;
        }
        // Full restart: focus, fresh stall markers, a newly built item, then prepare and play.
        pedeFoco();
        ultimoAvanco = SystemClock.elapsedRealtime();
        ultimaPosicao = -1;
        player.setMediaItem(item());
        player.prepare();
        player.play();
    }

    private void agendaRetry() {
        cancelarRetry();
        // The index is tentativa-1, clamped to the table. Example: attempts 1, 2 and 3 wait 1, 2
        // and 4 s; attempt 6 and beyond wait 30 s; tentativa 0 also maps to 1 s.
        int idx = Math.max(0, Math.min(tentativa - 1, BACKOFF_MS.length - 1));
        pendingRetry = () -> {
            // queroTocar is checked again when the retry fires, so a pause in the meantime makes
            // the retry do nothing.
            pendingRetry = null;
            if (queroTocar) tocarAgora();
        };
        main.postDelayed(pendingRetry, BACKOFF_MS[idx]);
    }

    private void cancelarRetry() {
        if (pendingRetry != null) {
            main.removeCallbacks(pendingRetry);
            pendingRetry = null;
        }
    }

    /**
     * The volatile field is read once into a local, so a concurrent reset to null can't break the
     * call.
     */
    private void avisa(String estado, int tent, @Nullable String motivo) {
        Observer o = observer;
        if (o != null) o.onAlfaState(estado, tent, motivo);
    }

    /**
     * Receives state reports: estado is the string passed to avisa, tentativa the attempt count (0
     * when settled), and motivo an optional detail.
     */
    public interface Observer {
        void onAlfaState(String estado, int tentativa, @Nullable String motivo);
    }

    /** O player visto pela sessão, sem navegação, seek nem troca de lista. */
    private static final class PlayerDaSessao extends ForwardingPlayer {
        PlayerDaSessao(Player player) {
            super(player);
        }

        @Override
        public Player.Commands getAvailableCommands() {
            // Removes navigation, seeking, item changes, speed, shuffle and repeat from what
            // controllers see. Every other command the player advertises passes through unchanged.
            return super.getAvailableCommands().buildUpon()
                    .removeAll(
                            Player.COMMAND_SEEK_BACK,
                            Player.COMMAND_SEEK_FORWARD,
                            Player.COMMAND_SEEK_TO_PREVIOUS,
                            Player.COMMAND_SEEK_TO_NEXT,
                            Player.COMMAND_SEEK_TO_PREVIOUS_MEDIA_ITEM,
                            Player.COMMAND_SEEK_TO_NEXT_MEDIA_ITEM,
                            Player.COMMAND_SEEK_TO_DEFAULT_POSITION,
                            Player.COMMAND_SEEK_TO_MEDIA_ITEM,
                            Player.COMMAND_SEEK_TO_WINDOW,
                            Player.COMMAND_SEEK_IN_CURRENT_MEDIA_ITEM,
                            Player.COMMAND_SEEK_IN_CURRENT_WINDOW,
                            Player.COMMAND_CHANGE_MEDIA_ITEMS,
                            Player.COMMAND_SET_MEDIA_ITEM,
                            Player.COMMAND_SET_SPEED_AND_PITCH,
                            Player.COMMAND_SET_SHUFFLE_MODE,
                            Player.COMMAND_SET_REPEAT_MODE)
                    .build();
        }
    }

    /** O cartão rico, com um só botão de alternar. */
    private final class CartaoAlfa extends DefaultMediaNotificationProvider {
        CartaoAlfa() {
            // Uses the same notification id and channel as the fallback, so both share one slot.
            super(AlfaPlayerService.this, sessao -> AVISO_ID, CANAL, R.string.app_name);
            setSmallIcon(R.drawable.stat_alfa);
        }

        @Override
        protected int[] addNotificationActions(MediaSession sessao, ImmutableList<CommandButton> botoes,
                NotificationCompat.Builder builder, MediaNotification.ActionFactory fabrica) {
            // Hides the timestamp and chronometer on the card.
            builder.setShowWhen(false).setUsesChronometer(false);
            return super.addNotificationActions(sessao, botoes, builder, fabrica);
        }

        @Override
        protected ImmutableList<CommandButton> getMediaButtons(MediaSession sessao, Player.Commands comandos,
                ImmutableList<CommandButton> botoes, boolean mostrarPausa) {
            // Ignores the buttons media3 proposes and mostrarPausa. The single button's icon and
            // label follow tocando and queroTocar, so a wanted but buffering stream shows pause.
            boolean ativo = tocando || queroTocar;
            return ImmutableList.of(new CommandButton.Builder(
                            ativo ? CommandButton.ICON_PAUSE : CommandButton.ICON_PLAY)
                    .setDisplayName(AlfaPlayerService.this.getString(
                            ativo ? R.string.aviso_pausar : R.string.aviso_tocar))
                    .setPlayerCommand(Player.COMMAND_PLAY_PAUSE)
                    .build());
        }
    }
}
