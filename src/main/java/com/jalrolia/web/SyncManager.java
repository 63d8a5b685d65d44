package com.jalrolia.web;

import android.os.Handler;
import android.os.Message;

import com.jalrolia.controllers.ChaveAcessoController;
import com.jalrolia.model.ChaveAcesso;
import com.jalrolia.utils.DebugUtil;
import com.jalrolia.utils.GenericUtils;
import com.jalrolia.utils.ProgressStatus;
import com.jalrolia.utils.Validacao;
import com.jalrolia.utils.ValidacaoModel;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * Static coordinator for every sync run: all state lives in static fields, so only one run can be
 * tracked at a time, and each start method replaces the lists of the previous run.
 */
public abstract class SyncManager {

	public static final int STATUS_WAIT = 0;
	public static final int STATUS_ERROR = 1;
	public static final int STATUS_SUCCESS = 2;
	public static final int STATUS_SERVER_OFFLINE = 3;
	public static final int STATUS_SINCRONIZANDO = 4;
	public static final int STATUS_VALIDATION_ERROR = 5;
	public static final int STATUS_SYNC_CANCELED = 6;
	public static final int STATUS_INSTALL_UPDATE_NEEDED = 7;
	public static final int STATUS_UPDATING = 8;
	public static final int STATUS_CONNECTING = 9;

	public static int statusAtual = SyncManager.STATUS_WAIT;
	private static ArrayList<ProgressStatus> listStatus;

	private static boolean conectado;
	private static boolean isSincronizando;
	private static boolean testingConnection = false;

	public static ArrayList<Validacao> listaValidacoes;


	public static ArrayList<SyncService> listaThreads;

	/**
	 * A null list counts as zero. Only services reporting isExecuting() are counted, not those
	 * still waiting.
	 */
	public static synchronized int getThreadCount() {
		int retorno = 0;
		if (listaThreads != null) {
			for (SyncService ss : listaThreads) {
				if (ss.isExecuting()) {
					retorno++;
				}
			}
		}
		return retorno;
	}

	/**
	 * cancelarSyncs() already sets STATUS_WAIT through init(); the assignment repeats it.
	 */
	public static void resetStatus() {
		cancelarSyncs();
		statusAtual = SyncManager.STATUS_WAIT;
	}

	public static  ArrayList<Validacao> getErros() {
		return listaValidacoes;
	}

	public static void addValidacao(Validacao valida) {
		listaValidacoes.add(valida);
	}

	/**
	 * testingConnection is cleared only when the handler receives a message. Until then, further
	 * calls do nothing.
	 */
	public static void testarConexao() {
		if (!testingConnection) {

			// Cria o handler que libera um novo teste quando este terminar
			Handler handler = new Handler() {
				@Override
				// Quando o handler for executado
				public void handleMessage(Message msg) {
					super.handleMessage(msg);

					testingConnection = false;
				}
			};

			testingConnection = true;
			SyncServiceTestaConexao ss = new SyncServiceTestaConexao(handler);
			ss.execute();
		}

	}

	/**
	 * This overload skips the testingConnection guard, so tests can overlap.
	 */
	public static void testarConexao(Handler handler) {
		SyncServiceTestaConexao ss = new SyncServiceTestaConexao(handler);
		ss.execute();
	}

	public static void setConectado(boolean isConectado) {
		conectado = isConectado;

	}

	public static boolean isSincronizando() {
		return isSincronizando;
	}

	public static boolean isConectado() {
		return conectado;
	}

	/**
	 * A finished service removes itself here. The end of the run is decided 3000 ms later on a
	 * separate thread, and only if the list is then empty and isSincronizando is still set. A
	 * service that re-enters the list within that window keeps the run open.
	 */
	public static void notifyThreadPosted(SyncService s) {
		listaThreads.remove(s);

		// Inicia uma thread para checar o status das threads de sincronizacao
		Thread thread = new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					Thread.sleep(3000);
				} catch (InterruptedException e) {
					DebugUtil.log(e);

				}

				// Caso a lista de threads seja zero e a sincronizacao esteja
				// ativa
				if (listaThreads.size() == 0 && isSincronizando) {
					// Entao a sincronizacao acabou
					isSincronizando = false;
					// entao roda o metodo que notifica que a sincronizacao
					// terminou
					notifySyncFinished();
				}
			}
		});
		// inicia a thread que verifica o status das threads de sincronizacao
		thread.start();
	}

	/**
	 * The first Validacao with an error decides the result, and the loop stops there. For example,
	 * with [ValidacaoModel with error, plain Validacao with error], the result is
	 * STATUS_VALIDATION_ERROR. With no errors, STATUS_SERVER_OFFLINE is kept rather than replaced
	 * by success.
	 */
	public static void notifySyncFinished() {
		// aqui faz uma verificacao final se houve algum erro
		boolean erro = false;
		boolean erroValidacao = false;
		// listaValidacoes must not be null here. In this class sincronizar() and enviarPedidos()
		// create it, and sincronizarResumido() creates it only when missing, otherwise checking
		// the list left by an earlier run.
		for (Validacao valida : listaValidacoes) {
			if (valida.getErro()) {
				if (valida instanceof ValidacaoModel) {
					erroValidacao = true;
				} else {
					erro = true;
				}
				// caso sim, entao sai do laco
				break;
			}
		}

		// Success requires no error and a status other than offline. If neither error flag is set,
		// an offline status is kept as it is.
		if ((!erro && !erroValidacao) && statusAtual != STATUS_SERVER_OFFLINE) {
			statusAtual = STATUS_SUCCESS;
		} else {
			if (erro) {
				statusAtual = STATUS_ERROR;
			} else if (erroValidacao) {
				statusAtual = STATUS_VALIDATION_ERROR;
			}
		}

	}

	/**
	 * Inicia a lista de status de sincronizacao, utilizado para controle e
	 * exibicao
	 */
	public static void initIfRequired() {
		// Unlike init(), this keeps an existing status list and the current status.
		if (listStatus == null) {
			statusAtual = STATUS_WAIT;

			listStatus = new ArrayList<ProgressStatus>();
		}
	}

	public static void init() {
		statusAtual = STATUS_WAIT;

		listStatus = new ArrayList<ProgressStatus>();
	}

	/**
	 * Linear search by funcao. It returns -1 when no entry matches, and the first match wins.
	 */
	private static int getStatus(String funcao) {
		int pos = -1;
		for (int i = 0; i < listStatus.size(); i++) {
			if (listStatus.get(i).getFuncao().equals(funcao)) {
				pos = i;
				break;
			}
		}
		return pos;
	}

	/**
	 * After cancelling, the list is replaced rather than cleared, and init() discards progress and
	 * sets STATUS_WAIT.
	 */
	public static void cancelarSyncs() {
		if (listaThreads != null) {
			for (SyncService service : listaThreads) {
				service.cancel(true);
			}
		}
		listaThreads = new ArrayList<SyncService>();
		isSincronizando = false;
		init();
	}

	/**
	 * Entries are keyed by funcao. The first report is stored as given, and later reports only
	 * copy max, progress and status into it.
	 */
	public static void notifyStatus(ProgressStatus ps) {
		int pos = getStatus(ps.getFuncao());
		if (pos >= 0) {
			ProgressStatus psAux = listStatus.get(pos);
			psAux.setMax(ps.getMax());
			psAux.setProgresso(ps.getProgresso());
			psAux.setStatus(ps.getStatus());
		} else {
			listStatus.add(ps);
		}
	}

	public static ValidacaoModel getValidationError() {
		for (Validacao valida : listaValidacoes) {
			if (valida.getErro() && valida instanceof ValidacaoModel) {
				ValidacaoModel validaModel = (ValidacaoModel) valida;
				if (valida.getErro()) {
					// Removing during the for-each is tolerated only because the method returns at
					// once and the iterator is never advanced again.
					listaValidacoes.remove(valida);
					return validaModel;
				}
			}
		}
		return null;
	}

	public static void sincronizar() {
		// The reset happens before the status check, so a call made while a run is active still
		// discards the validations already collected.
		listaValidacoes = new ArrayList<Validacao>();
		if (statusAtual != STATUS_SINCRONIZANDO) {
			// primeiro verifica se a conexao esta ativa
			if (!conectado) {
				// caso nao retorna que nao esta conectado
				statusAtual = STATUS_SERVER_OFFLINE;
			} else {
				// Handler() with no Looper argument binds to the calling thread's Looper, so this
				// must be called from a thread that has one. msg.obj must be a Boolean: the cast
				// unboxes it, and a null would throw.
				Handler handlerUpdade = new Handler() {
					@Override
					// Quando o handler for executado
					public void handleMessage(Message msg) {
						// Se true retorna que precisa atualizar
						if ((boolean) msg.obj) {
							// Entao precisa atualizar a mensagem de update

							statusAtual = STATUS_INSTALL_UPDATE_NEEDED;

						} else {
							// Caso nao entao nao esta atualizando e executa o
							// bloco de frente
							isSincronizando = true;
							// Roda as sincronizacoes
							SyncManager.sincronizar(false);
						}

					}

				};

				SyncServiceTestaAtualizacao syncServiceTestaAtualizacao = new SyncServiceTestaAtualizacao(
						handlerUpdade);
				syncServiceTestaAtualizacao.execute();
			}
		}
	}

	public static void enviarPedidos() {
		listaValidacoes = new ArrayList<Validacao>();
		if (statusAtual != STATUS_SINCRONIZANDO) {
			// primeiro verifica se a conexao esta ativa
			if (!conectado) {
				// caso nao retorna que nao esta conectado
				statusAtual = STATUS_SERVER_OFFLINE;
			} else {
				// The update-check result is ignored, so orders are sent even when an update is
				// pending.
				Handler handlerUpdade = new Handler() {
					@Override
					// Quando o handler for executado
					public void handleMessage(Message msg) {
						// Ignora o resultado do teste de atualizacao e
						// executa o envio
						isSincronizando = true;
						// Roda as sincronizacoes
						sincronizarPedidos();

					}
	
				};
	
				SyncServiceTestaAtualizacao syncServiceTestaAtualizacao = new SyncServiceTestaAtualizacao(
						handlerUpdade);
				syncServiceTestaAtualizacao.execute();
			}
		}
	}

	/**
	 * Only services with no waits are executed directly. ssPedidos starts through its
	 * putWait/addListener link to ssEnviarClientes.
	 */
	private static void sincronizarPedidos() {
		// Seta o status como sincronizando, todo
		// os sincronizadores buscam esse status
		statusAtual = STATUS_SINCRONIZANDO;

		// Lista de threads de sincronizacao
		listaThreads = new ArrayList<SyncService>();
		
		// Envia Clientes
		SyncServiceEnviarClientes ssEnviarClientes = new SyncServiceEnviarClientes();
		listaThreads.add(ssEnviarClientes);

		// //////////////////////////////////////////////////
		// ENVIO
		// //////////////////////////////////////////////////
		// Envia pedidos
		SyncServiceEnviarPedidos ssPedidos = new SyncServiceEnviarPedidos();
		listaThreads.add(ssPedidos);
		ssPedidos.putWait(ssEnviarClientes);
		ssEnviarClientes.addListener(ssPedidos);

		ssEnviarClientes.execute();

	}

	/**
	 * Every putWait is paired with the matching addListener, and all wiring must be done before
	 * the first execute below. Otherwise a dependency could finish before its listener is
	 * registered. Resulting chain: produtos -> precos and promocoes -> tabelasPrecos -> clientes
	 * -> historico, localizacoes, vencimentos, agendamento, transportadoras.
	 */
	public static void sincronizar(boolean updateNeeded) {
		// Seta o status como sincronizando, todo
		// os sincronizadores buscam esse status
		statusAtual = STATUS_SINCRONIZANDO;

		// Lista de threads de sincronizacao
		listaThreads = new ArrayList<SyncService>();

		// Chave de acesso atual, usada para o serial ao final
		ChaveAcesso chave = new ChaveAcessoController().getChaveAcesso();

		// ////////////////////////////////////////////////
		// RECEPCAO
		// ////////////////////////////////////////////////
		// Recebe produtos
		SyncServiceReceberProdutos ssProdutos = new SyncServiceReceberProdutos();
		listaThreads.add(ssProdutos);

		// Recebe clientes
		SyncServiceReceberClientes ssClientes = new SyncServiceReceberClientes();
		listaThreads.add(ssClientes);

		// Recebe precos
		SyncServiceReceberPrecos ssPrecos = new SyncServiceReceberPrecos();
		listaThreads.add(ssPrecos);
		ssPrecos.putWait(ssProdutos);
		ssProdutos.addListener(ssPrecos);

		// Recebe cond pagto
		SyncServiceReceberCondPag ssCondPag = new SyncServiceReceberCondPag();
		listaThreads.add(ssCondPag);

		// Recebe estados
		SyncServiceReceberEstados ssEstados = new SyncServiceReceberEstados();
		listaThreads.add(ssEstados);

		// Envia Clientes
		SyncServiceEnviarClientes ssEnviarClientes = new SyncServiceEnviarClientes();
		listaThreads.add(ssEnviarClientes);

		// Recebe municipios
		SyncServiceReceberMunicipios ssMunicipios = new SyncServiceReceberMunicipios();
		listaThreads.add(ssMunicipios);

		// Recebe informacoes de historico
		SyncServiceReceberHistorico ssHistorico = new SyncServiceReceberHistorico();
		listaThreads.add(ssHistorico);
		ssHistorico.putWait(ssPrecos);
		ssPrecos.addListener(ssHistorico);
		ssHistorico.putWait(ssClientes);
		ssClientes.addListener(ssHistorico);

		// //////////////////////////////////////////////////
		// ENVIO
		// //////////////////////////////////////////////////
		// Envia pedidos
		SyncServiceEnviarPedidos ssPedidos = new SyncServiceEnviarPedidos();
		listaThreads.add(ssPedidos);

		// Envia Visitas
		SyncServiceEnviarVisitas ssEnviarVisitas = new SyncServiceEnviarVisitas();
		listaThreads.add(ssEnviarVisitas);

		// Envia Nao Visitas
		SyncServiceEnviarNaoVisitas ssNaoVisitas = new SyncServiceEnviarNaoVisitas();
		listaThreads.add(ssNaoVisitas);

		// Envia Anotacoes
		SyncServiceEnviarAnotacoes ssAnotacoes = new SyncServiceEnviarAnotacoes();
		listaThreads.add(ssAnotacoes);

		// Recebe imagens
		SyncServiceReceberImagens ssReceberImagens = new SyncServiceReceberImagens();
		listaThreads.add(ssReceberImagens);

		// Recebe tabelas de precos
		SyncServiceReceberTabelasPrecos ssTabelasPrecos = new SyncServiceReceberTabelasPrecos();
		listaThreads.add(ssTabelasPrecos);
		ssTabelasPrecos.putWait(ssPrecos);
		ssPrecos.addListener(ssTabelasPrecos);

		// Recebe promocoes
		SyncServiceReceberPromocoes ssPromocoes = new SyncServiceReceberPromocoes();
		listaThreads.add(ssPromocoes);

		// Envia Localizacoes
		SyncServiceEnviarLocalizacoes ssLocalizacoes = new SyncServiceEnviarLocalizacoes();
		listaThreads.add(ssLocalizacoes);
		ssLocalizacoes.putWait(ssClientes);
		ssClientes.addListener(ssLocalizacoes);

		// Utilizado para validar as ultimas atualizacoes
		ChaveAcessoController chaveAcessoController = new ChaveAcessoController();
		// Vencimentos are fetched at most once per calendar day, because only the dates are
		// compared. For example, last sync at 23:59 on the 10th and now 00:05 on the 11th means it
		// runs again; two syncs on the same day mean the second one skips it.
		ChaveAcesso chaveAcesso = chaveAcessoController.getChaveAcesso();

		// Caso a ultima atualizacao seja nula ou seja menor que a hora atual
		if (chaveAcesso.getDataUltimaSyncVenc() == null
				|| GenericUtils.getDateWithoutTime(
						chaveAcesso.getDataUltimaSyncVenc()).getTime() < GenericUtils
						.getDateWithoutTime(Calendar.getInstance().getTime())
						.getTime()) {

			// Recebe vencimentos
			SyncServiceReceberVencimentos ssVencimentos = new SyncServiceReceberVencimentos();
			listaThreads.add(ssVencimentos);
			ssVencimentos.putWait(ssClientes);
			ssClientes.addListener(ssVencimentos);

		}

		// These links are made after the conditional block, but still before any execute, so the
		// order of the wiring does not matter.
		ssPromocoes.putWait(ssProdutos);
		ssProdutos.addListener(ssPromocoes);
		ssTabelasPrecos.putWait(ssPromocoes);
		ssPromocoes.addListener(ssTabelasPrecos);
		ssReceberImagens.putWait(ssProdutos);
		ssProdutos.addListener(ssReceberImagens);

		ssAnotacoes.putWait(ssEnviarClientes);
		ssEnviarClientes.addListener(ssAnotacoes);

		ssEnviarVisitas.putWait(ssEnviarClientes);
		ssEnviarVisitas.putWait(ssPedidos);
		ssEnviarClientes.addListener(ssEnviarVisitas);
		ssPedidos.addListener(ssEnviarVisitas);

		ssPedidos.putWait(ssEnviarClientes);
		ssEnviarClientes.addListener(ssPedidos);

		ssClientes.putWait(ssCondPag);
		ssCondPag.addListener(ssClientes);

		// ssClientes now waits on both ssCondPag and ssTabelasPrecos, so every service that waits
		// on ssClientes also waits for the whole price chain.
		ssClientes.putWait(ssTabelasPrecos);
		ssTabelasPrecos.addListener(ssClientes);

		SyncServiceReceberVisitasAgendamento ssReceberVisitasAgendamento = new SyncServiceReceberVisitasAgendamento();
		listaThreads.add(ssReceberVisitasAgendamento);

		ssReceberVisitasAgendamento.putWait(ssClientes);
		ssClientes.addListener(ssReceberVisitasAgendamento);
		
		SyncServiceReceberCarteirasClientes ssReceberCarteirasClientes = new SyncServiceReceberCarteirasClientes();
		listaThreads.add(ssReceberCarteirasClientes);

		SyncServiceReceberCarteirasClientesVendedor ssReceberCarteiraClientesVendedor = new SyncServiceReceberCarteirasClientesVendedor();
		listaThreads.add(ssReceberCarteiraClientesVendedor);

		ssReceberCarteiraClientesVendedor.putWait(ssReceberCarteirasClientes);
		ssReceberCarteirasClientes.addListener(ssReceberCarteiraClientesVendedor);
		
		SyncServiceReceberCarteirasCobrancas ssReceberCarteirasCobrancas = new SyncServiceReceberCarteirasCobrancas();
		listaThreads.add(ssReceberCarteirasCobrancas);

		
		
		
		SyncServiceEnviarIntencoesCompras ssEnviarIntencoesCompras = new SyncServiceEnviarIntencoesCompras();
		listaThreads.add(ssEnviarIntencoesCompras);
		ssEnviarIntencoesCompras.putWait(ssEnviarClientes);
		ssEnviarClientes.addListener(ssEnviarIntencoesCompras);
		
		SyncServiceReceberTransportadoras ssTransp = new SyncServiceReceberTransportadoras();
		listaThreads.add(ssTransp);
		ssTransp.putWait(ssClientes);
		ssClientes.addListener(ssTransp);

		// Inicia todos os recebimentos
		ssProdutos.execute();
		
		ssReceberCarteirasClientes.execute();

		ssCondPag.execute();

		ssEstados.execute();

		ssMunicipios.execute();

		// Chama tambem o envio de clientes por causa de possiveis erros de
		// chave estrangeira
		ssEnviarClientes.execute();

		ssNaoVisitas.execute();

		ssReceberCarteirasCobrancas.execute();
		
		//Verifica se existe alguma chave de acesso baixada
		SyncServiceReceberChaveAcesso ssReceberChaveAcesso = new SyncServiceReceberChaveAcesso(
				null, chave.getSerial());

		ssReceberChaveAcesso.execute();
	}

	/**
	 * Unlike sincronizar(), this starts without the update check and does not reset
	 * listaValidacoes.
	 */
	public static void sincronizarResumido() {
		// Seta o status como sincronizando, todo
		// os sincronizadores buscam esse status
		if (statusAtual != STATUS_SINCRONIZANDO) {
			// primeiro verifica se a conexao esta ativa
			if (!conectado) {
				// caso nao retorna que nao esta conectado
				statusAtual = STATUS_SERVER_OFFLINE;
			} else {
				if (listaValidacoes == null) {
					listaValidacoes = new ArrayList<Validacao>();
				}
				// The flag is set here, because no update handler runs on this path to set it.
				isSincronizando = true;
				statusAtual = STATUS_SINCRONIZANDO;
	
				// Lista de threads de sincronizacao
				listaThreads = new ArrayList<SyncService>();
	
				// ////////////////////////////////////////////////
				// RECEPCAO
				// ////////////////////////////////////////////////
				// Recebe produtos
				SyncServiceReceberProdutos ssProdutos = new SyncServiceReceberProdutos();
				listaThreads.add(ssProdutos);
	
				// Recebe clientes
				SyncServiceReceberClientes ssClientes = new SyncServiceReceberClientes();
				listaThreads.add(ssClientes);
	
				// Recebe precos
				SyncServiceReceberPrecos ssPrecos = new SyncServiceReceberPrecos();
				listaThreads.add(ssPrecos);
				ssPrecos.putWait(ssProdutos);
				ssProdutos.addListener(ssPrecos);
	
				// Envia Clientes
				SyncServiceEnviarClientes ssEnviarClientes = new SyncServiceEnviarClientes();
				listaThreads.add(ssEnviarClientes);
	
	
				// //////////////////////////////////////////////////
				// ENVIO
				// //////////////////////////////////////////////////
				// Envia pedidos
				SyncServiceEnviarPedidos ssPedidos = new SyncServiceEnviarPedidos();
				listaThreads.add(ssPedidos);
	
				// Recebe tabelas de precos
				SyncServiceReceberTabelasPrecos ssTabelasPrecos = new SyncServiceReceberTabelasPrecos();
				listaThreads.add(ssTabelasPrecos);
				ssTabelasPrecos.putWait(ssPrecos);
				ssPrecos.addListener(ssTabelasPrecos);
	
				// Recebe promocoes
				SyncServiceReceberPromocoes ssPromocoes = new SyncServiceReceberPromocoes();
				listaThreads.add(ssPromocoes);
	
				// Envia Localizacoes
				SyncServiceEnviarLocalizacoes ssLocalizacoes = new SyncServiceEnviarLocalizacoes();
				listaThreads.add(ssLocalizacoes);
				ssLocalizacoes.putWait(ssClientes);
				ssClientes.addListener(ssLocalizacoes);
	
				// Utilizado para validar as ultimas atualizacoes
				ChaveAcessoController chaveAcessoController = new ChaveAcessoController();
				ChaveAcesso chaveAcesso = chaveAcessoController.getChaveAcesso();
	
				// Caso a ultima atualizacao seja nula ou seja menor que a hora atual
				if (chaveAcesso.getDataUltimaSyncVenc() == null
						|| GenericUtils
								.getDateWithoutTime(
										chaveAcesso.getDataUltimaSyncVenc())
								.getTime() < GenericUtils.getDateWithoutTime(
								Calendar.getInstance().getTime()).getTime()) {
	
					// Recebe vencimentos
					SyncServiceReceberVencimentos ssVencimentos = new SyncServiceReceberVencimentos();
					listaThreads.add(ssVencimentos);
					ssVencimentos.putWait(ssClientes);
					ssClientes.addListener(ssVencimentos);
	
				}
	
				ssPromocoes.putWait(ssProdutos);
				ssProdutos.addListener(ssPromocoes);
				ssTabelasPrecos.putWait(ssPromocoes);
				ssPromocoes.addListener(ssTabelasPrecos);
	
				ssPedidos.putWait(ssEnviarClientes);
				ssEnviarClientes.addListener(ssPedidos);
	
				ssClientes.putWait(ssTabelasPrecos);
				ssTabelasPrecos.addListener(ssClientes);
				

				SyncServiceReceberCarteirasClientes ssReceberCarteirasClientes = new SyncServiceReceberCarteirasClientes();
				listaThreads.add(ssReceberCarteirasClientes);
	
				SyncServiceReceberCarteirasClientesVendedor ssReceberCarteiraClientesVendedor = new SyncServiceReceberCarteirasClientesVendedor();
				listaThreads.add(ssReceberCarteiraClientesVendedor);
	
				ssReceberCarteiraClientesVendedor.putWait(ssReceberCarteirasClientes);
				ssReceberCarteirasClientes.addListener(ssReceberCarteiraClientesVendedor);

				// Inicia todos os recebimentos
				ssProdutos.execute();
				
				ssReceberCarteirasClientes.execute();
	
				// Chama tambem o envio de clientes por causa de possiveis erros de
				// chave
				// estrangeira
				ssEnviarClientes.execute();
			}
		}
	}

	public static ArrayList<ProgressStatus> getStatus() {
		return listStatus;
	}

}
