package emissora;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Stand-in do servidor da transmissão da Rádio Alfa, que daqui não se alcança:
 * um servidor HTTP em 127.0.0.1 (porta livre) que transmite ao vivo um tom
 * gerado na hora, em WAV PCM de 16 bits (o ExoPlayer toca sem decodificador).
 * Manda tão rápido quanto o ouvinte lê: o AudioTrack do Robolectric dá por
 * tocado na hora tudo o que recebe, e um sinal no compasso do tempo real deixaria
 * o player sempre à espera. calar() segura as conexões sem mandar mais nada,
 * como um sinal que trava.
 */
public final class EmissoraFalsa implements AutoCloseable {

    private static final int TAXA = 8000;

    private final ServerSocket servidor;
    private volatile boolean calada = false;

    public EmissoraFalsa() throws IOException {
        servidor = new ServerSocket(0, 8, InetAddress.getLoopbackAddress());
        Thread aceita = new Thread(this::aceitar, "emissora-falsa");
        aceita.setDaemon(true);
        aceita.start();
    }

    /** Endereço da transmissão. */
    public String url() {
        return "http://127.0.0.1:" + servidor.getLocalPort() + "/alfa.wav";
    }

    /** Daqui em diante o sinal para de andar, com as conexões abertas. */
    public void calar() {
        calada = true;
    }

    @Override
    public void close() throws IOException {
        servidor.close();
    }

    private void aceitar() {
        while (!servidor.isClosed()) {
            try {
                Socket cliente = servidor.accept();
                Thread t = new Thread(() -> transmitir(cliente), "emissora-cliente");
                t.setDaemon(true);
                t.start();
            } catch (IOException fechado) {
                return;
            }
        }
    }

    private void transmitir(Socket cliente) {
        try (Socket s = cliente) {
            InputStream entrada = s.getInputStream();
            // Lê o pedido até a linha em branco.
            int fim = 0;
            while (fim < 4) {
                int c = entrada.read();
                if (c < 0) return;
                fim = (c == '\r' || c == '\n') ? fim + 1 : 0;
            }
            OutputStream saida = s.getOutputStream();
            saida.write(("HTTP/1.1 200 OK\r\nContent-Type: audio/wav\r\n"
                    + "Connection: close\r\n\r\n").getBytes("US-ASCII"));
            saida.write(cabecalhoWav());
            long amostras = 0;
            while (!servidor.isClosed()) {
                if (calada) {
                    Thread.sleep(20);
                    continue;
                }
                ByteBuffer bloco = ByteBuffer.allocate(TAXA / 5).order(ByteOrder.LITTLE_ENDIAN);
                for (int i = 0; i < TAXA / 10; i++, amostras++) {
                    bloco.putShort((short) (8000 * Math.sin(2 * Math.PI * 440 * amostras / TAXA)));
                }
                saida.write(bloco.array());
            }
        } catch (IOException | InterruptedException queda) {
            // O ouvinte desligou.
        }
    }

    /** RIFF e data com tamanho 0xFFFFFFFF: a transmissão não tem fim. */
    private static byte[] cabecalhoWav() {
        ByteBuffer b = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes()).putInt(-1).put("WAVE".getBytes());
        b.put("fmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1)
                .putInt(TAXA).putInt(TAXA * 2).putShort((short) 2).putShort((short) 16);
        b.put("data".getBytes()).putInt(-1);
        return b.array();
    }
}
