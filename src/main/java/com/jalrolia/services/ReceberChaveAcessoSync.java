/*
 * Activates the device licence for a given serial. It fetches the licence settings, refuses a
 * serial already bound elsewhere, and copies the settings into the inherited access key. It then
 * fetches and saves the seller, stores the key, and rebuilds the seller's price-table links.
 * Finally it reports the activation with this device's identification. All three calls share the
 * inherited ws object in a fixed order, with each call's parameters set just before it. A reply
 * rejected by getValidacao stops the sequence at that step.
 */
package com.jalrolia.services;

import android.util.Pair;

import com.jalrolia.controllers.AppController;
import com.jalrolia.controllers.ChaveAcessoController;
import com.jalrolia.controllers.Controller;
import com.jalrolia.controllers.TabelaPrecoController;
import com.jalrolia.controllers.TabelaPrecoVendedorController;
import com.jalrolia.controllers.VendedorController;
import com.jalrolia.model.TabelaPreco;
import com.jalrolia.model.TabelaPrecoVendedor;
import com.jalrolia.model.Vendedor;
import com.jalrolia.utils.ProgressStatus;
import com.jalrolia.utils.Validacao;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReceberChaveAcessoSync extends BackgroundSync {

    /**
     * The serial given by the caller; it is sent with each of the three calls and stored in the
     * access key.
     */
    private String serial;

    public ReceberChaveAcessoSync(String serial) {
        super("Licença de uso");
        this.serial = serial;
    }

    public Validacao receberChaveAcesso() {
        Validacao valida = null;
        try {
            ChaveAcessoController cac = new ChaveAcessoController();

            ws.addParam("serial", serial);
            ws.setFunction("receberChaveAcesso");

            String result = ws.call();

            JSONObject j = new JSONObject(result);

            valida = super.getValidacao(j);
            if (valida.getErro())
                return valida;

            j = super.extrairFeedback(j);

            // A non-empty identificacao in the reply while the local key is not yet active means
            // the serial is bound to another device, so activation is refused before anything is
            // written.
            if (j.has("identificacao") && !j.getString("identificacao").equals("") && !chaveAcesso.getAtivo())
                return new Validacao(true, "Sarial já utilizado por outro dispositivo", null);

            chaveAcesso.setSerial(serial);
            chaveAcesso.setAtivo(true);
            // Integer flags become booleans by comparing with 1, so 0, 2 or any other value reads
            // as false; a missing key makes getInt throw and ends in the catch block.
            chaveAcesso.setApenasClientesVendedor(j.getInt("apenasClientesVendedor") == 1);
            chaveAcesso.setIsLocalizadorObrigatorio(j.getInt("localizacao") == 1);
            chaveAcesso.setPoliticaPreco(j.getInt("politicaPreco"));
            chaveAcesso.setPoliticaPrecoMinimo(j.getInt("politicaPrecoMinimo"));
            chaveAcesso.setLayoutPda(j.getInt("layoutPda"));
            chaveAcesso.setTipoSincronizacao(j.getInt("sincronizacao"));
            chaveAcesso.setUsaCarteiraDeClientes(j.getInt("usaCarteiraClientes") == 1);
            chaveAcesso.setBloquearDescontoPromocao(j.getInt("bloquearDescontoPromocao") == 1);
            chaveAcesso.setHistoricoApenasVendas(j.getInt("historicoApenasVendas") == 1);
            chaveAcesso.setUsaCalculoImpostos(j.getInt("usaCalculoImpostos") == 1);
            chaveAcesso.setTipoPedidoPadao(j.getInt("tipoPedidoPadrao"));
            chaveAcesso.setIpServerExternal(j.getString("ipServerExternal"));
            chaveAcesso.setIpServerInternal(j.getString("ipServerInternal"));
            chaveAcesso.setCadastroCliente(j.getInt("cadastroCliente"));
            chaveAcesso.setBloqueiaAcrescimo(j.getInt("bloqueiaAcrescimo"));
            // casasDecimais is optional: only the value 2 turns on four decimal places, and a
            // missing key or any other value turns it off.
            if (j.has("casasDecimais"))
                chaveAcesso.setUsaQuatroCasasDecimais(j.getInt("casasDecimais") == 2);
            else
                chaveAcesso.setUsaQuatroCasasDecimais(false);

            ws.addParam("serial", serial);
            ws.setFunction("receberVendedor");

            String result1 = ws.call();

            JSONObject j1 = new JSONObject(result1);

            valida = super.getValidacao(j1);
            if (valida.getErro())
                return valida;
            j1 = super.extrairFeedback(j1);

            // The seller reply is decoded with the inherited Gson instance and saved before the
            // access key that refers to it.
            Vendedor v = gson.fromJson(j1.toString(), Vendedor.class);

            VendedorController vc = new VendedorController();
            vc.gravaVendedor(v);

            chaveAcesso.setVendedor(v);
            chaveAcesso.setAtivo(true);
            // The key is stored only after both replies passed validation and the seller was
            // saved, so a rejected seller call leaves the key unsaved.
            cac.gravarChaveAcesso(chaveAcesso);


            //gravando tabelas de preço para o vendedor atual

            TabelaPrecoController tbc = new TabelaPrecoController();
            // tabelaPreco_ids is required in the seller reply; its absence throws and skips the
            // price-table and activation steps.
            JSONArray ja = j1.getJSONArray("tabelaPreco_ids");

            TabelaPrecoVendedorController tabelaPrecoVendedorController = new TabelaPrecoVendedorController();
            // All existing seller price-table links are removed first, so the ids from the server
            // replace them; ids of tables not stored locally are skipped.
            tabelaPrecoVendedorController.deletarTabelasPrecosVendedor();
            for (int i = 0; i < ja.length(); i++) {
                int id = ja.getInt(i);
                TabelaPreco tabela = tbc.getTabelaPrecoById(id);
                if (tabela != null) {

                    TabelaPrecoVendedor tabelaPrecoVendedor = tabelaPrecoVendedorController.getTabelaPrecoByTabelaPrecoAndVendedor(tabela, v);
                    // The lookup keeps an id repeated in the array from creating a second link.
                    if (tabelaPrecoVendedor == null) {
                        tabelaPrecoVendedor = new TabelaPrecoVendedor();
                        tabelaPrecoVendedor.setTabelaPreco(tabela);
                        tabelaPrecoVendedor.setVendedor(v);

                        tabelaPrecoVendedorController.gravaTabelaPrecoVendedor(tabelaPrecoVendedor);
                    }
                }
            }

            ws.addParam("serial", serial);
            ws.addParam("identificacao", AppController.IDENTIFICACAO);
            ws.setFunction("enviarAtivacao");

            // The activation reply is not read; the method returns the Validacao from the seller
            // call.
            ws.call();
        } catch (Exception e) {
            // Any exception is logged and returned as an error; changes already written by earlier
            // steps stay in place.
            valida = new Validacao(true, "Erro ao receber Chave de Acesso!", e);
            Controller.gravaLogDeErros(valida);
        }
        return valida;
    }


    /**
     * Exceptions escaping receberChaveAcesso are logged and returned under the key doInBackGround
     * instead of receberChaveAcesso.
     */
    protected Pair<String, Validacao> execute(Boolean isTestEnv) {
        Pair<String, Validacao> pair;
        try {
            pair = new Pair<String, Validacao>("receberChaveAcesso", receberChaveAcesso());
        } catch (Exception e) {
            Validacao v = new Validacao(true, "Erro doInBackGround", e);
            Controller.gravaLogDeErros(v);
            pair = new Pair<String, Validacao>("doInBackGround", v);
        }
        return pair;
    }

    @Override
    protected Validacao processarLote(JSONObject j, ProgressStatus progress) throws JSONException {
        return null;
    }
}
