/*
 * Validates and stores sub-groups and looks them up by id or all at once through ORMLite. A write
 * happens only when the entity's own validation reports no error, and its outcome message is set
 * on that same Validacao. SQL failures are sent both to DebugUtil and to the error log. Lookups
 * then return null, while a failed save returns an error Validacao.
 */
package com.jalrolia.controllers;

import com.jalrolia.database.DatabaseManager;
import com.jalrolia.model.SubGrupo;
import com.jalrolia.utils.DebugUtil;
import com.jalrolia.utils.Validacao;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.List;

public class SubGrupoController  extends Controller {

    private Dao<SubGrupo, Integer> subGrupoDao = DatabaseManager.getHelper().getSubGrupoDao();

    public SubGrupoController() {

    }

    public Validacao gravarSubGrupo(SubGrupo subGrupo) {

        Validacao valida = subGrupo.validacao();

        try {

            if( ! valida.erro ){

                // Asks the helper for the DAO again instead of using the subGrupoDao field; it is
                // the same getSubGrupoDao call that initialised the field.
                Dao.CreateOrUpdateStatus status = DatabaseManager.getHelper().getSubGrupoDao().createOrUpdate(subGrupo);

                // isCreated is true for a new row and false when an existing id was updated.
                if (status.isCreated()) {
                    valida.mensagem = "Grupo inserido com sucesso";
                } else {
                    valida.mensagem = "Grupo atualizado com sucesso";
                }
            }

        } catch (SQLException e) {

            DebugUtil.log( e );
            valida.erro = true;
            valida.mensagem = "Houve um erro ao gravar Sub Grupo.";
            valida.exception = e;

            // A failure to write the error log overrides the message, so the caller learns that
            // logging broke as well.
            if( ! gravaLogDeErros(valida) ){
                valida.mensagem =
                        "Houve um erro ao salvar o log\n" +
                                " Isso pode significar falhas significativas em seu sistema\n " +
                                "por favor entre em contato com o suporte técnico";
            }
        }

        return valida;
    }

    public SubGrupo novoSubGrupo() {
        // Returns a blank, unsaved entity for the caller to fill in and then pass to
        // gravarSubGrupo.
        return new SubGrupo();
    }

    public SubGrupo getGrupoById(int id) {

        SubGrupo grupo = null;

        try {

            // Stays null both when no row has this id and when the query throws.
            grupo = subGrupoDao.queryForId(id);

        } catch (SQLException e) {

            DebugUtil.log( e );
            gravaLogDeErros(new Validacao(true,"erro ao consultar Sub Grupo",e));
        }

        return grupo;
    }


    public List<SubGrupo> getAllGrupo(){

        List<SubGrupo> list = null;
        try {
            // Returns an empty list for an empty table and null only when the query fails.
            list = subGrupoDao.queryForAll();
        } catch (SQLException e) {

            DebugUtil.log(e);
            gravaLogDeErros(new Validacao(true,"erro ao consultar Sub Grupo",e));

        }

        return list;
    }

}
