/*
 * Shows the app starting, printing each reply and event the page receives during about 3 s of
 * playback and a pause, instead of asserting anything.
 */
package dev.pages.radio_alfa.twa;

import emissora.EmissoraFalsa;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * O arranque do app sob o Robolectric (o hospedeiro Android daqui): abre a
 * MainActivity pelo lançador, sobe o serviço que ela pediu e, da página, ouve o
 * alfaState (como a página ao carregar) e toca a transmissão do stand-in stubs/emissora; depois pausa.
 * Imprime cada resposta e evento que volta à página. Rodar: mvn -q test -Dtest=ArranqueAlfa
 */
@RunWith(RobolectricTestRunner.class)
public class ArranqueAlfa {

    @Test
    public void abreETocaPelaPagina() throws Exception {
        try (EmissoraFalsa emissora = new EmissoraFalsa()) {
            Pagina pagina = new Pagina();
            // Echo prints each reply and event to standard output as it arrives.
            pagina.eco = true;
            AlfaPlayerService servico = Pagina.sobeServico();
            System.out.println("servi\u00e7o no ar; estado " + servico.estado());
            pagina.chama("getState", "{}");
            pagina.chama("play", "{\"url\":\"" + emissora.url() + "\",\"title\":\"R\u00e1dio Alfa\"}");
            // Runs in real-time steps so the local stream's audio actually arrives while the clock
            // advances.
            pagina.rodar(3000);
            System.out.println("servi\u00e7o: " + servico.estado());
            pagina.chama("pause", "{}");
            // Gives the pause 500 ms to take effect before the final state is printed.
            pagina.rodar(500);
            System.out.println("servi\u00e7o: " + servico.estado());
        }
    }
}
