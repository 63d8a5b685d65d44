/*
 * Reads and saves promotion books and their per-product rows. The lookups by product return an
 * empty list on SQL failure rather than null, while the lookup by id records the error through
 * gravaLogDeErros and returns null. The three-argument lookup returns rows only when today falls
 * inside the promotion's date window and the quantity lies inside a row's range. Saving replaces
 * the whole item set inside one database transaction.
 */
package com.jalrolia.controllers;

import com.jalrolia.database.DatabaseManager;
import com.jalrolia.model.CadernoPromocao;
import com.jalrolia.model.CadernoPromocaoProduto;
import com.jalrolia.model.Produto;
import com.jalrolia.utils.GenericUtils;
import com.jalrolia.utils.Validacao;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

public class CadernosPromocoesController extends Controller {

    public CadernoPromocao getCadernoPromocaoById(int id) {
        CadernoPromocao cp = null;
        try {
            QueryBuilder<CadernoPromocao, Integer> queryBuilder = DatabaseManager.getHelper().getCadernoPromocaoDao().queryBuilder();
            // Matches only active promotions, so an inactive promotion and an unknown id both give
            // null.
            queryBuilder.where().eq("id", id).and().eq("isAtivo", true);
            cp = queryBuilder.queryForFirst();
        } catch (SQLException e) {
            gravaLogDeErros(new Validacao(true, "Erro ao consultar Caderno de Promoção", e));
        }
        return cp;
    }


    /**
     * Deletes every stored item row that belongs to the promotion. Throws so that a failure
     * aborts the surrounding transaction.
     */
    private void deletaItens(CadernoPromocao cadernoPromocao) throws SQLException {
        DeleteBuilder<CadernoPromocaoProduto, Integer> deleteBuilder = DatabaseManager.getHelper().getCadernoPromocaoProdutoDao().deleteBuilder();
        deleteBuilder.where().eq("cadernoPromocao_id", cadernoPromocao.getId());
        deleteBuilder.delete();
    }

    public List<CadernoPromocaoProduto> getPromocoesByProduto(Produto produto) {
        List<CadernoPromocaoProduto> cps;

        try {
            QueryBuilder<CadernoPromocaoProduto, Integer> cppQueryBuilder = DatabaseManager.getHelper().getCadernoPromocaoProdutoDao().queryBuilder();
            cppQueryBuilder.where().eq("produto_id", produto.getId());

            cps = DatabaseManager.getHelper().getCadernoPromocaoProdutoDao().query(cppQueryBuilder.prepare());
        } catch (SQLException e) {
            cps = new ArrayList<CadernoPromocaoProduto>();
        }

        return cps;
    }

    public List<CadernoPromocaoProduto> getPromocoesByProduto(Produto produto, CadernoPromocao cadernoPromocao) {
        List<CadernoPromocaoProduto> cps;

        try {
            QueryBuilder<CadernoPromocaoProduto, Integer> cppQueryBuilder = DatabaseManager.getHelper().getCadernoPromocaoProdutoDao().queryBuilder();
            // Narrows the product's rows to one promotion; no date or quantity check is made here.
            cppQueryBuilder.where().eq("produto_id", produto.getId()).and().eq("cadernoPromocao_id", cadernoPromocao.getId());

            cps = DatabaseManager.getHelper().getCadernoPromocaoProdutoDao().query(cppQueryBuilder.prepare());
        } catch (SQLException e) {
            cps = new ArrayList<CadernoPromocaoProduto>();
        }

        return cps;
    }

    public List<CadernoPromocaoProduto> getPromocoesByProduto(Produto produto, CadernoPromocao cadernoPromocao, Double quantidade) {
        List<CadernoPromocaoProduto> cps;

        try {
            Calendar calendar = Calendar.getInstance();

            // Both dates are truncated to the day and compared inclusively, so a promotion whose
            // end date is today still applies. Outside this window the database is not queried at
            // all.
            if (GenericUtils.getDateWithoutTime(cadernoPromocao.getDataInicio()).getTime() <= GenericUtils.getDateWithoutTime(calendar.getTime()).getTime() &&
                    GenericUtils.getDateWithoutTime(cadernoPromocao.getDataFim()).getTime() >= GenericUtils.getDateWithoutTime(calendar.getTime()).getTime()) {
                QueryBuilder<CadernoPromocaoProduto, Integer> cppQueryBuilder = DatabaseManager.getHelper().getCadernoPromocaoProdutoDao().queryBuilder();
                // The quantity must satisfy quantidadeInicial <= quantidade <= quantidadeFinal.
                // With a row from 1 to 10, a quantity of 10 matches and 10.5 does not.
                cppQueryBuilder.where()
                        .eq("produto_id", produto.getId())
                        .and()
                        .eq("cadernoPromocao_id", cadernoPromocao.getId())
                        .and()
                        .le("quantidadeInicial", quantidade)
                        .and()
                        .ge("quantidadeFinal", quantidade);

                cps = DatabaseManager.getHelper().getCadernoPromocaoProdutoDao().query(cppQueryBuilder.prepare());
            } else {
                cps = new ArrayList<CadernoPromocaoProduto>();
            }

        } catch (SQLException e) {
            cps = new ArrayList<CadernoPromocaoProduto>();
        }

        return cps;
    }

    public Validacao gravaCadernoPromocao(final CadernoPromocao cadernoPromocao) {
        final Validacao valida = cadernoPromocao.validacao();
        try {
            if (!valida.erro) {
                // Everything inside the callable runs in one transaction, so if any step throws,
                // the promotion write, the deletion and the inserted items are rolled back
                // together.
                TransactionManager.callInTransaction(DatabaseManager.getHelper().getConnectionSource(), new Callable<Object>() {
                    @Override
                    public Object call() throws Exception {

                        Date today = GenericUtils.getDateWithoutTime(Calendar.getInstance().getTime());

                        // today is truncated to midnight, so only an end date on a previous day
                        // counts as before it and marks the promotion inactive. This never sets a
                        // promotion back to active.
                        if (cadernoPromocao.getDataFim().before(today)) {
                            cadernoPromocao.setAtivo(false);
                        }

                        Dao.CreateOrUpdateStatus status = DatabaseManager.getHelper().getCadernoPromocaoDao().createOrUpdate(cadernoPromocao);

                        //Deleta todos os itens anteriores
                        deletaItens(cadernoPromocao);

                        for (CadernoPromocaoProduto cadernoPromocaoProduto : cadernoPromocao.getCadernoPromocaoProdutos()) {
                            DatabaseManager.getHelper().getCadernoPromocaoProdutoDao().create(cadernoPromocaoProduto);
                        }

                        // The message reflects whether the promotion row itself was inserted or
                        // updated, not its items.
                        if (status.isCreated()) {
                            valida.mensagem = "Caderno de promoção inserido com sucesso";
                        } else {
                            valida.mensagem = "Caderno de promoção atualizado com sucesso";
                        }
                        return null;
                    }
                });
            }
        } catch (SQLException e) {
            valida.erro = true;
            valida.mensagem = "houve um erro ao gravar Caderno de Promoção";
            valida.exception = e;
            if(!gravaLogDeErros(valida)) {
                valida.mensagem = "Houve um erro ao salvar o log\nIsso pode significar falhas significativas em seu sistema\npor favor entre em contato com o suporte técnico";
            }
        }
        return valida;
    }
}
