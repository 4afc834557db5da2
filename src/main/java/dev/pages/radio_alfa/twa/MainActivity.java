package dev.pages.radio_alfa.twa;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {

    @Override
    public void onCreate(Bundle savedState) {
        // Ponte do áudio nativo: registrada ANTES do super.onCreate para o
        // Bridge já nascer com o plugin AlfaAudio disponível na WebView.
        registerPlugin(AlfaAudioPlugin.class);
        super.onCreate(savedState);
        // No Android 13+ a notificação do player exige licença de aviso.
        pedeLicencaDeAviso();
    }

    /** Toda retomada passa aqui e avisa o serviço de que o app abriu. */
    @Override
    public void onStart() {
        super.onStart();
        // This is called on every start, including return from background, after the Bridge was
        // set up in onCreate.
        AlfaPlayerService.abrirJuntoComOApp(this);
    }

    private void pedeLicencaDeAviso() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return;
        try {
            if (ContextCompat.checkSelfPermission(this,
                    Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                // It uses request code 4201, the same as AlfaAudioPlugin, so results from the two
                // requests cannot be told apart by code.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.POST_NOTIFICATIONS}, 4201);
            }
        } catch (Exception e) {
            // Falha ao pedir a licença é ignorada.
        }
    }
}
