/*
 * Receives image metadata in batches and links each image to its product. execute hands the remote
 * names to the inherited sincronizar. processarLote builds each Imagem field by field from the
 * JSON instead of through gson, looks up the product by produto_id, and saves the image; for
 * thumbnails it also updates the product.
 */
package com.jalrolia.services;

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

public class ReceberImagensSync extends BackgroundSync {

    public ReceberImagensSync() {
        super("Dados de Imagens");
    }


    @Override
    protected Pair<String, Validacao> execute() {

        Pair pair;

        try {
            pair = new Pair("receberImagens", sincronizar("receberLotesImagens", "receberImagens", "Imagens"));
        } catch (Exception e) {
            Validacao v = new Validacao(true, "Erro doInBackGround", e);
            Controller.gravaLogDeErros(v);

            pair = new Pair("doInBackGround", v);
        }

        return pair;
    }


    @Override
    protected Validacao processarLote(JSONObject json, ProgressStatus progress) throws JSONException {
        Validacao valida = null;

        JSONArray ja = extrairFeedbackArray(json);

        ImagemController imagemController = new ImagemController();

        for (int i = 0; i < ja.length(); i++) {
            JSONObject jsonObject = ja.getJSONObject(i);

            Imagem imagem = new Imagem();
            // The image keeps the server's id; getInt and getString throw JSONException for any
            // missing key, which ends the batch.
            imagem.setId(jsonObject.getInt("id"));

            if (chaveAcesso.getIsTestEnv()) {
                imagem.setUrl(jsonObject.getString("url"));
                imagem.setUrlMedium(jsonObject.getString("urlMedium"));
                imagem.setUrlMini(jsonObject.getString("urlMini"));
            } else {
                if (chaveAcesso.getIsPrivateServer()) {
                    imagem.setUrl(jsonObject.getString("url"));
                    imagem.setUrlMedium(jsonObject.getString("urlMedium"));
                    imagem.setUrlMini(jsonObject.getString("urlMini"));
                } else {
                    imagem.setUrl(jsonObject.getString("url"));
                    imagem.setUrlMedium(jsonObject.getString("urlMedium"));
                    imagem.setUrlMini(jsonObject.getString("urlMini"));
                }
            }
            ProdutoController produtoController = new ProdutoController();

            // The product is found by produto_id; isMiniatura and isDeleted are copied as given,
            // so a deletion flag is passed on to gravarImagem instead of being acted on here.
            imagem.setProduto(produtoController.getProdutoById(jsonObject.getInt("produto_id")));
            imagem.setIsMiniatura(jsonObject.getBoolean("isMiniatura"));
            imagem.setIsDeleted(jsonObject.getBoolean("isDeleted"));

            valida = imagemController.gravarImagem(imagem);

            // A thumbnail image is also set as its product's miniatura and the product is saved
            // again, only when the image was saved.
            if (!valida.getErro() && imagem.getIsMiniatura()) {
                ProdutoController pc = new ProdutoController();
                imagem.getProduto().setMiniatura(imagem);

                pc.gravaProduto(imagem.getProduto());
            }

            // Stops at the first failed image save; thumbnails already applied to products stay.
            if (valida.getErro()) {
                break;
            } else {
                progress.setProgresso(progress.getProgresso() + 1);
                publishProgress(progress);
            }
        }


        // Null for an empty batch, otherwise the Validacao of the last image save; the product
        // save does not change it.
        return valida;
    }

}
