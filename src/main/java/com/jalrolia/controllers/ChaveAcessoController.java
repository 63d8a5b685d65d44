/*
 * Keeps the single access-key record, always read with id 1, that holds the sync URL and whether
 * the app talks to a private server. gravarChaveAcesso validates and saves a key and, once the
 * write succeeds, caches it in a static field shared by all instances. getChaveAcesso returns that
 * cache when set; otherwise it loads row 1, rewrites its URL from the private-server flag and
 * caches it, or creates and saves a default key when none exists. The two setPrivateServerEnv
 * variants switch the stored key to private-server mode, updating row 1 or creating a new key.
 */
package com.jalrolia.controllers;

import com.jalrolia.database.DatabaseManager;
import com.jalrolia.model.ChaveAcesso;
import com.jalrolia.utils.Validacao;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;

public class ChaveAcessoController extends Controller {
    private Dao<ChaveAcesso, Integer> chaveAcessoDao = DatabaseManager
            .getHelper().getChaveAcessoDao();
    /**
     * Static cache shared by every controller instance; filled after a successful createOrUpdate
     * in gravarChaveAcesso or by the first load in getChaveAcesso, and returned as is from then
     * on.
     */
    private static ChaveAcesso currentChaveAcesso;

    public Validacao gravarChaveAcesso(ChaveAcesso chaveAcesso) {
        Validacao valida = chaveAcesso.validacao();
        try {
            if (valida.erro == false) {

                Dao.CreateOrUpdateStatus status = chaveAcessoDao
                        .createOrUpdate(chaveAcesso);
                // Set only after createOrUpdate returns without throwing, so a failed write leaves
                // the previously cached key in place.
                currentChaveAcesso = chaveAcesso;
                if (status.isCreated()) {
                    valida.mensagem = "Chave de Acesso inserida com sucesso";
                } else {
                    valida.mensagem = "Chave de Acesso atualizada com sucesso";
                }

            }
        } catch (SQLException e) {
            valida.erro = true;
            valida.mensagem = "houve um erro ao gravar Chave de Acesso.";
            valida.exception = e;
            if (gravaLogDeErros(valida) == false) {
                valida.mensagem = "Houve um erro ao salvar o log\nIsso pode significar falhas significativas em seu sistema\n"
                        + "por favor entre em contato com o suporte técnico";
            }
        }

        return valida;
    }


    public void setPrivateServerEnv() {
        try {
            ChaveAcesso ca = chaveAcessoDao.queryForId(1);

            String url = "";
            if (ca != null) {
                ca.setUrl(url);
                ca.setIsPrivateServer(true);
                ca.setIsTestEnv(false);
                gravarChaveAcesso(ca);
            } else {
                ChaveAcesso chave = new ChaveAcesso(url);
                chave.setIsTestEnv(false);
                chave.setIsPrivateServer(true);
                gravarChaveAcesso(chave);
            }

        } catch (SQLException e) {
            gravaLogDeErros(new Validacao(true, "erro ao consultar Chave de Acesso",
                    e));
        } catch (Exception e) {
            gravaLogDeErros(new Validacao(true, "erro ao consultar Chave de Acesso",
                    e));
        }
    }

    /**
     * The sync URL is built by placing serverIp between the https scheme and the fixed sync path,
     * and the address itself is also stored on the key so getChaveAcesso can rebuild the URL
     * later.
     */
    public void setPrivateServerEnv(String serverIp) {
        try {
            ChaveAcesso ca = chaveAcessoDao.queryForId(1);

            String url = "https://" + serverIp + "/api/v1/syncs/http_serve";
            if (ca != null) {
                ca.setUrl(url);
                ca.setServerIp(serverIp);
                ca.setIsPrivateServer(true);
                ca.setIsTestEnv(false);
                // Saving through gravarChaveAcesso validates the key and, on success, replaces the
                // static cache, so later getChaveAcesso calls see the private-server settings
                // without another query.
                gravarChaveAcesso(ca);
            } else {
                ChaveAcesso chave = new ChaveAcesso(url);
                chave.setServerIp(serverIp);
                chave.setIsTestEnv(false);
                chave.setIsPrivateServer(true);
                gravarChaveAcesso(chave);
            }

        } catch (SQLException e) {
            gravaLogDeErros(new Validacao(true, "Erro ao consultar Chave de Acesso",
                    e));
        } catch (Exception e) {
            gravaLogDeErros(new Validacao(true, "Erro ao consultar Chave de Acesso",
                    e));
        }
    }

    public ChaveAcesso getChaveAcesso() {
        ChaveAcesso ca = null;
        try {
            // cached after the first lookup or save
            if (currentChaveAcesso != null) {
                return currentChaveAcesso;
            }
            // Only row 1 is consulted; the access key is handled as a single record.
            ca = chaveAcessoDao.queryForId(1);

            String url = "https://sync-server.example/api/v1/syncs/http_serve";
            // The stored URL is recomputed on every load: private-server keys get their serverIp
            // as host with the fixed sync path, all others get the fixed public sync URL.
            if (ca != null) {
                String urlPrivate = "https://" + ca.getServerIp() + "/api/v1/syncs/http_serve";
                if (ca.getIsPrivateServer() == true) {
                    ca.setUrl(urlPrivate);
                } else {
                    ca.setUrl(url);
                }
                // Cached only on this path; the default key created in the else branch is cached
                // by gravarChaveAcesso when its save succeeds.
                currentChaveAcesso = ca;
            } else {
                // With no stored key, a default key pointing at the public URL is created, saved
                // and returned whatever the save outcome.
                ChaveAcesso chave = new ChaveAcesso(url);
                gravarChaveAcesso(chave);
                ca = chave;
            }

        } catch (SQLException e) {
            gravaLogDeErros(new Validacao(true, "erro ao consultar Chave de Acesso",
                    e));
            // Any failure yields null, so callers of getChaveAcesso must handle a missing key.
            ca = null;
        } catch (Exception e) {
            gravaLogDeErros(new Validacao(true, "erro ao consultar Chave de Acesso",
                    e));
            ca = null;
        }
        return ca;
    }


}
