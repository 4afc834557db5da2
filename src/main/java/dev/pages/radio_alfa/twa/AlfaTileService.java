package dev.pages.radio_alfa.twa;

import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.service.quicksettings.Tile;
import android.service.quicksettings.TileService;
import android.util.Log;

/**
 * O azulejo das configurações rápidas (quick settings).
 *
 * Um toque aqui liga ou pausa o áudio nativo. O estado e o rótulo do azulejo
 * seguem se o som está (ou não) no ar.
 *
 * Fluxo do toque:
 *   • serviço vivo e soando (tocando / sem sinal) → pausa, sem abrir a activity;
 *   • caso contrário → manda ao serviço o comando do azulejo via Intent.
 *   Se o sistema negar o start, cai no fallback de abrir o app.
 */
public class AlfaTileService extends TileService {

    private final Handler main = new Handler(Looper.getMainLooper());

    private static boolean noAr() {
        AlfaPlayerService svc = AlfaPlayerService.actual;
        if (svc == null) return false;
        String estado = svc.estado();
        // The "sem sinal" state counts as on air, so the tile shows pause in that state too.
        return "tocando".equals(estado) || "sem sinal".equals(estado);
    }

    @Override
    public void onStartListening() {
        super.onStartListening();
        pinta();
    }

    @Override
    public void onTileAdded() {
        super.onTileAdded();
        pinta();
    }

    @Override
    public void onClick() {
        AlfaPlayerService svc = AlfaPlayerService.actual;
        // svc is read once so pausar runs on a non-null reference. noAr reads actual again on its
        // own.
        if (svc != null && noAr()) {
            // Já soa: pausa sem erguer a activity.
            svc.pausar();
        } else {
            try {
                Intent i = new Intent(this, AlfaPlayerService.class);
                i.setAction(AlfaPlayerService.ACCAO_AZULEJO);
                // From API 26, a service started from the background must use
                // startForegroundService and then call startForeground promptly.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    startForegroundService(i);
                } else {
                    startService(i);
                }
            } catch (Exception e) {
                // O sistema recusou o serviço: abre o aplicativo.
                Log.i("AlfaSom", "azulejo negado pelo sistema; abrindo o aplicativo: " + e);
                try {
                    Intent ir = new Intent(this, MainActivity.class);
                    // NEW_TASK is required to start an activity from a service context.
                    ir.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(ir);
                } catch (Exception ignore) {}
            }
        }
        pinta();
        // The service changes state asynchronously, so a second paint after 1.5 s catches a result
        // the immediate paint may miss.
        main.postDelayed(this::pinta, 1500);
    }

    private void pinta() {
        Tile tile = getQsTile();
        if (tile == null) return;
        boolean noAr = noAr();
        tile.setState(noAr ? Tile.STATE_ACTIVE : Tile.STATE_INACTIVE);
        tile.setLabel(getString(noAr ? R.string.azulejo_pausar : R.string.azulejo_tocar));
        tile.updateTile();
    }
}
