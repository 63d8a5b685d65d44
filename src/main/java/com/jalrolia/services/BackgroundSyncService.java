/*
 * Runs a data synchronization with the server on a background thread started by this service,
 * either in full or in a short form chosen by the "isResumido" extra. Each form runs a fixed
 * sequence of download and upload steps. All steps share one progress callback, which updates
 * notification 1 and records the latest status so the service can answer "GET_SYNC_STATUS"
 * broadcasts. The first step that reports an error broadcasts "SYNC_ERROR" and ends the run.
 * Whatever the outcome, the run's SyncStatus is saved through its DAO, and finishSync then
 * broadcasts the final state, cancels the notification, stops the service and opens
 * SyncStatusActivity; a main-thread Handler clears the running flag once the worker returns, so a
 * second start during a run is ignored.
 */
package com.jalrolia.services;

import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.NotificationCompat;
import android.util.Pair;

import com.quarara.jalrolia.R;
import com.jalrolia.activity.SyncStatusActivity;
import com.jalrolia.controllers.ChaveAcessoController;
import com.jalrolia.database.DatabaseManager;
import com.jalrolia.interfaces.GenericCallBack;
import com.jalrolia.model.ChaveAcesso;
import com.jalrolia.model.SyncStatus;
import com.jalrolia.utils.DebugUtil;
import com.jalrolia.utils.GenericUtils;
import com.jalrolia.utils.ProgressStatus;
import com.jalrolia.utils.Validacao;

import java.sql.SQLException;
import java.util.Calendar;

/**
 * Unbound started service. Each accepted start gets one worker thread, while the receiver, the
 * Handler and the lifecycle callbacks run on the main thread, so isSync and mProgresStatus are
 * written on the worker and read by requestReceiver.
 */
public class BackgroundSyncService extends Service {

    /**
     * Builder and manager are created in onStartCommand before the worker starts. The progress
     * callback, notifyError and finishSync all reuse them, so every update targets the same
     * notification id 1, and each new build replaces the one shown before.
     */
    NotificationCompat.Builder mBuilder;
    NotificationManager mNotifyManager;

    /**
     * Latest progress value passed to mCallBack. It is not cleared when a run ends, but
     * requestReceiver reports it only while isSync is true.
     */
    ProgressStatus mProgresStatus;
    /**
     * Result record of the current run. It is created at the start of sincronizar or
     * sincronizarResumido, filled by notifyError, the success path or the catch block, and saved
     * in the finally block.
     */
    SyncStatus mSyncStatus;
    /**
     * True from the start of a run until notifyError, the catch block or finishSync clears it;
     * requestReceiver reports this value as "isSync".
     */
    boolean isSync = false;
    // Set on the main thread when a worker starts and cleared there once it has returned.
    private boolean isRunning = false;

    /**
     * Progress sink passed to every sync step through setCallBack. Each call makes notification 1
     * a determinate bar of value.getMax() with value.getProgresso() filled, so max 200 and
     * progress 50 show a quarter-full bar under the step's status text. It then keeps the value
     * for status queries.
     */
    GenericCallBack<ProgressStatus> mCallBack = new GenericCallBack<ProgressStatus>() {
        @Override
        public void callBack(ProgressStatus value) {
            mBuilder.setProgress(value.getMax(), value.getProgresso(), false);
            mBuilder.setContentTitle("Sincronizando").setContentText(value.getStatus());
            mNotifyManager.notify(1, mBuilder.build());
            mProgresStatus = value;
        }
    };

    /**
     * Answers each "GET_SYNC_STATUS" broadcast with a "GET_SYNC_STATUS_RESPONSE" broadcast.
     * Outside a run, or before any step has reported progress, the reply holds only "isSync".
     * Otherwise it also carries the status text, the getPencent value as "progress", and the max
     * and current counts.
     */
    BroadcastReceiver requestReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Intent intentSend = new Intent("GET_SYNC_STATUS_RESPONSE");
            intentSend.putExtra("isSync", isSync);
            // Both checks are needed: mProgresStatus is null until the first callback, and a stale
            // value from an ended run must not be reported.
            if (isSync && mProgresStatus != null) {
                intentSend.putExtra("status", mProgresStatus.getStatus());
                intentSend.putExtra("progress", mProgresStatus.getPencent());
                intentSend.putExtra("max", mProgresStatus.getMax());
                intentSend.putExtra("current", mProgresStatus.getProgresso());
            }
            sendBroadcast(intentSend);
        }
    };

    /**
     * Binding is not supported; clients start the service and follow it through broadcasts.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Ends a run after a failed step. It clears isSync, copies the Validacao message into
     * mSyncStatus, broadcasts "SYNC_ERROR" with that message and shows the error text in
     * notification 1. Callers return right after this call, so their finally block still saves
     * mSyncStatus and calls finishSync.
     */
    void notifyError(Validacao validacao) {
        isSync = false;
        mSyncStatus.setErrorMessage(validacao.getMensagem());
        // The exception is optional; without one, the stored exception message is null instead of
        // failing on getMessage.
        mSyncStatus.setExceptionMessage(validacao.getException() != null ? validacao.getException().getMessage() : null);

        Intent errorIntent = new Intent("SYNC_ERROR");
        errorIntent.putExtra("message", validacao.getMensagem());
        sendBroadcast(errorIntent);

        mBuilder.setContentTitle("Erro ao Sincronisar").setContentText(validacao.getMensagem());
        mNotifyManager.notify(1, mBuilder.build());
    }

    /**
     * Short run. It refreshes products, supplier products, prices, promotions, price tables and
     * customers, fetches scheduled visits, then sends customers, orders, locations (after the
     * clients and orders they point to) and purchase intentions. The first failing step ends the
     * run.
     */
    private void sincronizarResumido() {
        try {
            // A new record for each run, stamped with the current time, so each run saves its own
            // status.
            mSyncStatus = new SyncStatus(false, null, null, Calendar.getInstance().getTime());
            isSync = true;

            ReceberProdutosSync sReceberProdutos = new ReceberProdutosSync();
            sReceberProdutos.setCallBack(mCallBack);
            // execute returns a pair whose second member is the step's Validacao. When getErro is
            // true, notifyError runs and every later step is skipped; this check repeats after
            // each step below.
            Pair<String, Validacao> result = sReceberProdutos.execute();
            if (result.second.getErro()) {
                notifyError(result.second);
                return;
            }

            ReceberProdutosFornecedoresSync sReceberProdutosFornecedores = new ReceberProdutosFornecedoresSync();
            sReceberProdutosFornecedores.setCallBack(mCallBack);
            result = sReceberProdutosFornecedores.execute();
            if (result.second.getErro()) {
                notifyError(result.second);
                return;
            }

            ReceberPrecosSync sPrecos = new ReceberPrecosSync();
            sPrecos.setCallBack(mCallBack);
            result = sPrecos.execute();
            if (result.second.getErro()) {
                notifyError(result.second);
                return;
            }

            ReceberPromocoesSync sPromocoes = new ReceberPromocoesSync();
            sPromocoes.setCallBack(mCallBack);
            result = sPromocoes.execute();
            if (result.second.getErro()) {
                notifyError(result.second);
                return;
            }

            ReceberTabelasPrecosSync sTabelasPrecos = new ReceberTabelasPrecosSync();
            sTabelasPrecos.setCallBack(mCallBack);
            result = sTabelasPrecos.execute();
            if (result.second.getErro()) {
                notifyError(result.second);
                return;
            }

            ReceberClientesSync sReceberClientes = new ReceberClientesSync();
            sReceberClientes.setCallBack(mCallBack);
            result = sReceberClientes.execute();
            if (result.second.getErro()) {
                notifyError(result.second);
                return;
            }

            ReceberVisitasAgendamentoSync sReceberVisitasAgendamento = new ReceberVisitasAgendamentoSync();
            sReceberVisitasAgendamento.setCallBack(mCallBack);
            result = sReceberVisitasAgendamento.execute();
            if (result.second.getErro()) {
                notifyError(result.second);
                return;
            }

            // Uploads start only after every download above has succeeded.
            EnviarClientesSync sEnviarClientes = new EnviarClientesSync();
            sEnviarClientes.setCallBack(mCallBack);
            result = sEnviarClientes.execute();
            if (result.second.getErro()) {
                notifyError(result.second);
                return;
            }

            EnviarPedidosSync sEnviarPedidos = new EnviarPedidosSync();
            sEnviarPedidos.setCallBack(mCallBack);
            result = sEnviarPedidos.execute();
            if (result.second.getErro()) {
                notifyError(result.second);
                return;
            }

            EnviarLocalizacoesSync sEnviarLocalizacoes = new EnviarLocalizacoesSync();
            sEnviarLocalizacoes.setCallBack(mCallBack);
            result = sEnviarLocalizacoes.execute();
            if (result.second.getErro()) {
                notifyError(result.second);
                return;
            }

            EnviarIntencoesComprasSync sEnviarIntencoesCompras = new EnviarIntencoesComprasSync();
            sEnviarIntencoesCompras.setCallBack(mCallBack);
            result = sEnviarIntencoesCompras.execute();
            if (result.second.getErro()) {
                notifyError(result.second);
                return;
            }

            // Reached only when every step above returned without its error flag set.
            mSyncStatus.setIsSuccess(true);
            mSyncStatus.setErrorMessage("Sincronizado com sucesso");
        } catch (Exception e){
            isSync = false;
            mSyncStatus.setIsSuccess(false);
            mSyncStatus.setErrorMessage("Ocorreu um erro durante a sincronização");
            mSyncStatus.setExceptionMessage(e.getMessage());
        } finally {
            try {
                DatabaseManager.getHelper().getSyncStatusDao().createOrUpdate(mSyncStatus);
            } catch (SQLException e) {
                DebugUtil.log(e);
            }
            finishSync();
        }
    }

    /**
     * Sincroniza os dados com o servidor, baixando e enviando dados.
     */
    private void sincronizar() {
        try {
            mSyncStatus = new SyncStatus(false, null, null, Calendar.getInstance().getTime());
            isSync = true;

            // Same step pattern, callback and error handling as sincronizarResumido, with more
            // steps placed between the shared ones.
            ReceberProdutosSync sReceberProdutos = new ReceberProdutosSync();
            sReceberProdutos.setCallBack(mCallBack);
            Pair<String, Validacao> result = sReceberProdutos.execute();
            if (result.second.getErro()) {
                notifyError(result.second);
                return;
            }

            ReceberProdutosFornecedoresSync sReceberProdutosFornecedores = new ReceberProdutosFornecedoresSync();
            sReceberProdutosFornecedores.setCallBack(mCallBack);
            result = sReceberProdutosFornecedores.execute();
            if (result.second.getErro()) {
                notifyError(result.second);
                return;
            }

            ReceberPrecosSync sPrecos = new ReceberPrecosSync();
            sPrecos.setCallBack(mCallBack);
            result = sPrecos.execute();
            if (result.second.getErro()) {
                notifyError(result.second);
                return;
            }

            // Compared with the short run, ReceberImagensSync is added here, between prices and
            // promotions, and ReceberCondPagSync follows promotions.
            ReceberImagensSync sReceberImagens = new ReceberImagensSync();
            sReceberImagens.setCallBack(mCallBack);
            result = sReceberImagens.execute();
            if (result.second.getErro()) {
                notifyError(result.second);
                return;
            }

            ReceberPromocoesSync sPromocoes = new ReceberPromocoesSync();
            sPromocoes.setCallBack(mCallBack);
            result = sPromocoes.execute();
            if (result.second.getErro()) {
                notifyError(result.second);
                return;
            }

            ReceberCondPagSync sCondPag = new ReceberCondPagSync();
            sCondPag.setCallBack(mCallBack);
            result = sCondPag.execute();
            if (result.second.getErro()) {
                notifyError(result.second);
                return;
            }

            ReceberTabelasPrecosSync sTabelasPrecos = new ReceberTabelasPrecosSync();
            sTabelasPrecos.setCallBack(mCallBack);
            result = sTabelasPrecos.execute();
            if (result.second.getErro()) {
                notifyError(result.second);
                return;
            }

            ReceberClientesSync sReceberClientes = new ReceberClientesSync();
            sReceberClientes.setCallBack(mCallBack);
            result = sReceberClientes.execute();
            if (result.second.getErro()) {
                notifyError(result.second);
                return;
            }

            // The key is read once here, after the customer refresh. It is reused below for the
            // due-date check and for the serial and test-environment flag of the key refresh. A
            // null return throws on the next line and ends up in the catch block.
            ChaveAcesso chaveAcesso = (new ChaveAcessoController()).getChaveAcesso();

            // Both dates pass through GenericUtils.getDateWithoutTime before their millisecond
            // values are compared. The step runs when no date is stored or the stored value is
            // strictly smaller: stored 1000 against 2000 now runs it, while equal values skip it
            // and leave result as the client step's successful value.
            if (chaveAcesso.getDataUltimaSyncVenc() == null ||
                    GenericUtils.getDateWithoutTime(chaveAcesso.getDataUltimaSyncVenc()).getTime() <
                            GenericUtils.getDateWithoutTime(Calendar.getInstance().getTime()).getTime()) {
                ReceberVencimentosSync sReceberVencimentos = new ReceberVencimentosSync();
                sReceberVencimentos.setCallBack(mCallBack);
                result = sReceberVencimentos.execute();
                if (result.second.getErro()) {
                    notifyError(result.second);
                    return;
                }
            }

            ReceberVisitasAgendamentoSync sReceberVisitasAgendamento = new ReceberVisitasAgendamentoSync();
            sReceberVisitasAgendamento.setCallBack(mCallBack);
            result = sReceberVisitasAgendamento.execute();
            if (result.second.getErro()) {
                notifyError(result.second);
                return;
            }

            // ReceberTransportadorasSync, the two client wallet steps, ReceberEstadosSync and
            // ReceberMunicipiosSync finish the download phase before any upload begins.
            ReceberTransportadorasSync sReceberTransportadorasSync = new ReceberTransportadorasSync();
            sReceberTransportadorasSync.setCallBack(mCallBack);
            result = sReceberTransportadorasSync.execute();
            if (result.second.getErro()) {
                notifyError(result.second);
                return;
            }

            ReceberCarteirasClientesSync sReceberCarteirasClientes = new ReceberCarteirasClientesSync();
            sReceberCarteirasClientes.setCallBack(mCallBack);
            result = sReceberCarteirasClientes.execute();
            if (result.second.getErro()) {
                notifyError(result.second);
                return;
            }

            ReceberCarteirasClientesVendedorSync sReceberCarteiraClientesVendedor = new ReceberCarteirasClientesVendedorSync();
            sReceberCarteiraClientesVendedor.setCallBack(mCallBack);
            result = sReceberCarteiraClientesVendedor.execute();
            if (result.second.getErro()) {
                notifyError(result.second);
                return;
            }

            ReceberEstadosSync sReceberEstados = new ReceberEstadosSync();
            sReceberEstados.setCallBack(mCallBack);
            result = sReceberEstados.execute();
            if (result.second.getErro()) {
                notifyError(result.second);
                return;
            }

            ReceberMunicipiosSync sReceberMunicipios = new ReceberMunicipiosSync();
            sReceberMunicipios.setCallBack(mCallBack);
            result = sReceberMunicipios.execute();
            if (result.second.getErro()) {
                notifyError(result.second);
                return;
            }

            // Upload phase. Clients go first, then EnviarAnotacoesSync, orders, locations, visits
            // and EnviarNaoVisitasSync; a failure leaves the uploads already sent in place and
            // skips the rest.
            EnviarClientesSync sEnviarClientes = new EnviarClientesSync();
            sEnviarClientes.setCallBack(mCallBack);
            result = sEnviarClientes.execute();
            if (result.second.getErro()) {
                notifyError(result.second);
                return;
            }

            EnviarAnotacoesSync sEnviarAnotacoes = new EnviarAnotacoesSync();
            sEnviarAnotacoes.setCallBack(mCallBack);
            result = sEnviarAnotacoes.execute();
            if (result.second.getErro()) {
                notifyError(result.second);
                return;
            }

            EnviarPedidosSync sEnviarPedidos = new EnviarPedidosSync();
            sEnviarPedidos.setCallBack(mCallBack);
            result = sEnviarPedidos.execute();
            if (result.second.getErro()) {
                notifyError(result.second);
                return;
            }

            EnviarLocalizacoesSync sEnviarLocalizacoes = new EnviarLocalizacoesSync();
            sEnviarLocalizacoes.setCallBack(mCallBack);
            result = sEnviarLocalizacoes.execute();
            if (result.second.getErro()) {
                notifyError(result.second);
                return;
            }

            EnviarVisitasSync sEnviarVisitas = new EnviarVisitasSync();
            sEnviarVisitas.setCallBack(mCallBack);
            result = sEnviarVisitas.execute();
            if (result.second.getErro()) {
                notifyError(result.second);
                return;
            }

            EnviarNaoVisitasSync sNaoVisitas = new EnviarNaoVisitasSync();
            sNaoVisitas.setCallBack(mCallBack);
            result = sNaoVisitas.execute();
            if (result.second.getErro()) {
                notifyError(result.second);
                return;
            }

            // Downloads resume after the uploads, so this step and ReceberHistoricoSync run only
            // once every upload above has succeeded.
            ReceberCarteirasCobrancasSync sCarteiraCobranca = new ReceberCarteirasCobrancasSync();
            sCarteiraCobranca.setCallBack(mCallBack);
            result = sCarteiraCobranca.execute();
            if (result.second.getErro()) {
                notifyError(result.second);
                return;
            }

            ReceberHistoricoSync sReceberHistorico = new ReceberHistoricoSync();
            sReceberHistorico.setCallBack(mCallBack);
            result = sReceberHistorico.execute();
            if (result.second.getErro()) {
                notifyError(result.second);
                return;
            }

            EnviarIntencoesComprasSync sEnviarIntencoesCompras = new EnviarIntencoesComprasSync();
            sEnviarIntencoesCompras.setCallBack(mCallBack);
            result = sEnviarIntencoesCompras.execute();
            if (result.second.getErro()) {
                notifyError(result.second);
                return;
            }

            // Runs after all uploads and before any discount rule; if it fails, the uploads above
            // are already done but none of the discount-rule steps run.
            ReceberChaveAcessoSync sReceberChaveAcesso = new ReceberChaveAcessoSync(chaveAcesso.getSerial());
            sReceberChaveAcesso.setCallBack(mCallBack);
            result = sReceberChaveAcesso.execute(chaveAcesso.getIsTestEnv());
            if (result.second.getErro()) {
                notifyError(result.second);
                return;
            }

            // From here to the success marker, each step is a ReceberRegrasDesconto class for one
            // scope. The first that fails skips all later ones and leaves the run recorded as
            // failed.
            ReceberRegrasDescontoSync sReceberRegrasDesconto = new ReceberRegrasDescontoSync();
            sReceberRegrasDesconto.setCallBack(mCallBack);
            result = sReceberRegrasDesconto.execute();
            if (result.second.getErro()) {
                notifyError(result.second);
                return;
            }

            ReceberRegrasDescontoVendedorSync sReceberRegrasDescontoVendedor = new ReceberRegrasDescontoVendedorSync();
            sReceberRegrasDescontoVendedor.setCallBack(mCallBack);
            result = sReceberRegrasDescontoVendedor.execute();
            if (result.second.getErro()) {
                notifyError(result.second);
                return;
            }

            ReceberRegrasDescontoCarteirasClientesSync sReceberRegrasDescontoCarteirasClientes = new ReceberRegrasDescontoCarteirasClientesSync();
            sReceberRegrasDescontoCarteirasClientes.setCallBack(mCallBack);
            result = sReceberRegrasDescontoCarteirasClientes.execute();
            if (result.second.getErro()) {
                notifyError(result.second);
                return;
            }

            ReceberRegrasDescontoClientesSync sReceberRegrasDescontoClientes = new ReceberRegrasDescontoClientesSync();
            sReceberRegrasDescontoClientes.setCallBack(mCallBack);
            result = sReceberRegrasDescontoClientes.execute();
            if (result.second.getErro()) {
                notifyError(result.second);
                return;
            }

            ReceberRegrasDescontoEstadoSync sReceberRegrasDescontoEstado = new ReceberRegrasDescontoEstadoSync();
            sReceberRegrasDescontoEstado.setCallBack(mCallBack);
            result = sReceberRegrasDescontoEstado.execute();
            if (result.second.getErro()) {
                notifyError(result.second);
                return;
            }

            ReceberRegrasDescontoFamiliaSync sReceberRegrasDescontoFamilia = new ReceberRegrasDescontoFamiliaSync();
            sReceberRegrasDescontoFamilia.setCallBack(mCallBack);
            result = sReceberRegrasDescontoFamilia.execute();
            if (result.second.getErro()) {
                notifyError(result.second);
                return;
            }


            ReceberRegrasDescontoFornecedorSync sReceberRegrasDescontoFornecedor = new ReceberRegrasDescontoFornecedorSync();
            sReceberRegrasDescontoFornecedor.setCallBack(mCallBack);
            result = sReceberRegrasDescontoFornecedor.execute();
            if (result.second.getErro()) {
                notifyError(result.second);
                return;
            }


            ReceberRegrasDescontoGrupoClienteSync sReceberRegrasDescontoGrupoCliente = new ReceberRegrasDescontoGrupoClienteSync();
            sReceberRegrasDescontoGrupoCliente.setCallBack(mCallBack);
            result = sReceberRegrasDescontoGrupoCliente.execute();
            if (result.second.getErro()) {
                notifyError(result.second);
                return;
            }


            ReceberRegrasDescontoGrupoProdutoSync sReceberRegrasDescontoGrupoProduto = new ReceberRegrasDescontoGrupoProdutoSync();
            sReceberRegrasDescontoGrupoProduto.setCallBack(mCallBack);
            result = sReceberRegrasDescontoGrupoProduto.execute();
            if (result.second.getErro()) {
                notifyError(result.second);
                return;
            }


            ReceberRegrasDescontoMarcaSync sReceberRegrasDescontoMarca = new ReceberRegrasDescontoMarcaSync();
            sReceberRegrasDescontoMarca.setCallBack(mCallBack);
            result = sReceberRegrasDescontoMarca.execute();
            if (result.second.getErro()) {
                notifyError(result.second);
                return;
            }


            ReceberRegrasDescontoMunicipioSync sReceberRegrasDescontoMunicipio = new ReceberRegrasDescontoMunicipioSync();
            sReceberRegrasDescontoMunicipio.setCallBack(mCallBack);
            result = sReceberRegrasDescontoMunicipio.execute();
            if (result.second.getErro()) {
                notifyError(result.second);
                return;
            }


            ReceberRegrasDescontoProdutoSync sReceberRegrasDescontoProduto = new ReceberRegrasDescontoProdutoSync();
            sReceberRegrasDescontoProduto.setCallBack(mCallBack);
            result = sReceberRegrasDescontoProduto.execute();
            if (result.second.getErro()) {
                notifyError(result.second);
                return;
            }


            ReceberRegrasDescontoRegiaoSync sReceberRegrasDescontoRegiao = new ReceberRegrasDescontoRegiaoSync();
            sReceberRegrasDescontoRegiao.setCallBack(mCallBack);
            result = sReceberRegrasDescontoRegiao.execute();
            if (result.second.getErro()) {
                notifyError(result.second);
                return;
            }


            ReceberRegrasDescontoTabelaPrecoSync sReceberRegrasDescontoTabelaPreco = new ReceberRegrasDescontoTabelaPrecoSync();
            sReceberRegrasDescontoTabelaPreco.setCallBack(mCallBack);
            result = sReceberRegrasDescontoTabelaPreco.execute();
            if (result.second.getErro()) {
                notifyError(result.second);
                return;
            }


            ReceberRegrasDescontoTipoCadastroSync sReceberRegrasDescontoTipoCadastro = new ReceberRegrasDescontoTipoCadastroSync();
            sReceberRegrasDescontoTipoCadastro.setCallBack(mCallBack);
            result = sReceberRegrasDescontoTipoCadastro.execute();
            if (result.second.getErro()) {
                notifyError(result.second);
                return;
            }


            ReceberRegrasDescontoTipoConsumoSync sReceberRegrasDescontoTipoConsumo = new ReceberRegrasDescontoTipoConsumoSync();
            sReceberRegrasDescontoTipoConsumo.setCallBack(mCallBack);
            result = sReceberRegrasDescontoTipoConsumo.execute();
            if (result.second.getErro()) {
                notifyError(result.second);
                return;
            }



            // Success is recorded only after the last discount-rule step; an error in any earlier
            // step returns before this line.
            mSyncStatus.setIsSuccess(true);
            mSyncStatus.setErrorMessage("Sincronizado com sucesso");
        } catch (Exception e) {
            // Also receives the NullPointerException raised when the access key is missing, so a
            // device without a key saves a failed record.
            isSync = false;
            mSyncStatus.setIsSuccess(false);
            mSyncStatus.setErrorMessage("Ocorreu um erro durante a sincronização");
            mSyncStatus.setExceptionMessage(e.getMessage());
        } finally {
            // Same save-then-finish sequence as the short run, reached after success, notifyError
            // or an exception.
            try {
                DatabaseManager.getHelper().getSyncStatusDao().createOrUpdate(mSyncStatus);
            } catch (SQLException e) {
                DebugUtil.log(e);
            }
            finishSync();
        }
    }

    /**
     * Called from the worker's finally block once the record has been saved. It clears isSync
     * before building the reply, so the broadcast always reports "isSync" as false. It then
     * cancels notification 1, which also removes any error text set by notifyError, asks the
     * service to stop and opens SyncStatusActivity.
     */
    void finishSync() {
        isSync = false;

        Intent intentSend = new Intent("GET_SYNC_STATUS_RESPONSE");
        intentSend.putExtra("isSync", isSync);
        if (isSync && mProgresStatus != null) {
            intentSend.putExtra("function", mProgresStatus.getFuncao());
            intentSend.putExtra("progress", mProgresStatus.getPencent());
        }
        sendBroadcast(intentSend);

        mNotifyManager.cancel(1);
        // Called on the worker thread. onDestroy, which unregisters the receiver, runs later on
        // the main thread.
        stopSelf();

        Intent intent = new Intent(this, SyncStatusActivity.class);
        // FLAG_ACTIVITY_NEW_TASK is needed to start an activity from a service context;
        // FLAG_ACTIVITY_CLEAR_TASK clears the task before SyncStatusActivity is shown.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }

    /**
     * Sets up the notification and status receiver, then starts the chosen sync on a new thread
     * and returns at once, so the main thread is never blocked by the steps.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Guard against overlapping runs. A start that arrives while a worker is alive starts no
        // second thread and does not register the receiver again.
        if (isRunning) {
            return super.onStartCommand(intent, flags, startId);
        }
        isRunning = true;



        // Registered only for an accepted start; onDestroy unregisters it.
        registerReceiver(requestReceiver, new IntentFilter("GET_SYNC_STATUS"));

        mNotifyManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        mBuilder = new NotificationCompat.Builder(this);
        mBuilder.setContentTitle("Sincronização")
                .setContentText("Sincronização em andamento.")
                .setSmallIcon(R.drawable.ic_ibs_mobile);
        // First notification, shown before any step reports progress; the first callback replaces
        // its text with the step's status.
        mNotifyManager.notify(1, mBuilder.build());

        // The no-argument Handler binds to the looper of the calling thread, which here is the
        // main thread. isRunning is therefore cleared there only after the worker has finished.
        // The message's what value of 1 is never inspected.
        final Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                isRunning = false;
                stopSelf();
            }
        };

        Runnable runnable;

        // A null intent takes the full-sync branch; only an explicit "isResumido" of true picks
        // the short run.
        if(intent != null && intent.getBooleanExtra("isResumido", false)){
            runnable = new Runnable() {
                @Override
                public void run() {
                    sincronizarResumido();
                    handler.sendEmptyMessage(1);
                }
            };
        } else {
            runnable = new Runnable() {
                @Override
                public void run() {
                    sincronizar();
                    handler.sendEmptyMessage(1);
                }
            };
        }

        // The steps run on this thread instead of the main thread because each execute call
        // returns only once it has its result.
        Thread thread = new Thread(runnable);
        thread.start();

        // The default Service return value lets the system recreate a killed service, and such a
        // restart passes a null intent, which leads to a full sync.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // unregisterReceiver throws if the receiver was never registered, so this relies on
        // onStartCommand having accepted a start in this instance.
        unregisterReceiver(requestReceiver);
        super.onDestroy();
    }
}
