/*
 * Receives product image records in batches, builds full image URLs from the paths the server
 * sends, and stores each Imagem linked to its local product. doInBackground passes this data set's
 * names to the inherited sincronizar and returns its Validacao under "receberImagens". If anything
 * throws, it returns a logged error under "doInBackGround". processarLote handles one batch and
 * stops at the first image that fails to save.
 */
package com.jalrolia.web;

import android.util.Pair;

import com.jalrolia.controllers.Controller;
import com.jalrolia.controllers.ImagemController;
import com.jalrolia.controllers.ProdutoController;
import com.jalrolia.model.Imagem;
import com.jalrolia.utils.ProgressStatus;
import com.jalrolia.utils.Validacao;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SyncServiceReceberImagens extends SyncService {

    public SyncServiceReceberImagens() {
        super("Dados de Imagens");
    }

    @Override
    protected Pair<String, Validacao> doInBackground(String... params) {
        super.doInBackground(params);

        try {
            return new Pair<String, Validacao>("receberImagens", sincronizar("receberLotesImagens", "receberImagens", "Imagens"));

        } catch (Exception e) {
            Validacao valida = new Validacao(true, "Erro doInBackGround", e);
            Controller.gravaLogDeErros(valida);
            return new Pair<String, Validacao>("doInBackGround", valida);
        }

    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
    }

    @Override
    protected void onPostExecute(Pair<String, Validacao> result) {
        super.onPostExecute(result);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected void onProgressUpdate(ProgressStatus... values) {
        super.onProgressUpdate(values);
    }

    @Override
    protected Validacao processarLote(JSONObject json, ProgressStatus progress) throws JSONException {

        Validacao valida = null;

        JSONArray ja = extrairFeedbackArray(json);

        ImagemController imagemController = new ImagemController();
        for (int i = 0; i < ja.length(); i++) {
            JSONObject jsonObject = ja.getJSONObject(i);
            Imagem imagem = new Imagem();

            imagem.setId(jsonObject.getInt("id"));

            if (chaveAcesso.getIsPrivateServer()) {
                imagem.setUrl("https://" + chaveAcesso.getServerIp() + "/" + jsonObject.getString("url"));
                imagem.setUrlMedium("https://" + chaveAcesso.getServerIp() + "/" + jsonObject.getString("urlMedium"));
                imagem.setUrlMini("https://" + chaveAcesso.getServerIp() + "/" + jsonObject.getString("urlMini"));
            } else {
                imagem.setUrl("https://vendas-servidor.example/" + jsonObject.getString("url"));
                imagem.setUrlMedium("https://vendas-servidor.example/" + jsonObject.getString("urlMedium"));
                imagem.setUrlMini("https://vendas-servidor.example/" + jsonObject.getString("urlMini"));
            }

            imagem.setProduto(new ProdutoController()
                    .getProdutoById(jsonObject.getInt("produto_id")));
            // Both flags must be present in the JSON; getBoolean throws JSONException otherwise,
            // and that exception escapes processarLote.
            imagem.setIsMiniatura(jsonObject.getBoolean("isMiniatura"));
            imagem.setIsDeleted(jsonObject.getBoolean("isDeleted"));

            valida = imagemController.gravarImagem(imagem);

            // The product is only updated when gravarImagem succeeded.
            if (!valida.getErro() && imagem.getIsMiniatura()) {
                //seta a imagem miniatura no produto
                ProdutoController pc = new ProdutoController();
                // A saved thumbnail image becomes the product's miniature, and the product is
                // written again so that link is stored.
                imagem.getProduto().setMiniatura(imagem);
                pc.gravaProduto(imagem.getProduto());
            }

            // On error the loop stops before counting this image, so progress reflects only saved
            // images and the failing Validacao is returned.
            if (valida.getErro()) {
                break;
            }
            progress.setProgresso(progress.getProgresso() + 1);
            publishProgress(progress);
        }

        // Null when the batch array is empty.
        return valida;
    }
}
