/*
 * Owns the app's local SQLite database through OrmLite. It creates every mapped table, upgrades
 * older schemas step by step, and hands out one cached Dao per entity class. The constructor fixes
 * the file name and schema version. Android's open helper then calls onCreate for a new file, or
 * onUpgrade when the stored version is lower than DATABASE_VERSION. onUpgrade first reruns
 * onCreate to add any tables that are absent, then queues ALTER and UPDATE statements chosen by
 * the old version and runs them in order. Each get...Dao method fills its own field on first use
 * and returns that same object afterwards, so callers share one Dao per entity for as long as this
 * helper instance lives.
 */
package com.jalrolia.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.jalrolia.model.Anotacao;
import com.jalrolia.model.Application;
import com.jalrolia.model.CadernoPromocao;
import com.jalrolia.model.CadernoPromocaoProduto;
import com.jalrolia.model.CarteiraClientes;
import com.jalrolia.model.CarteiraClientesVendedor;
import com.jalrolia.model.CarteiraCobranca;
import com.jalrolia.model.ChaveAcesso;
import com.jalrolia.model.Cliente;
import com.jalrolia.model.CondPag;
import com.jalrolia.model.Estado;
import com.jalrolia.model.Estatistica;
import com.jalrolia.model.Grupo;
import com.jalrolia.model.Imagem;
import com.jalrolia.model.IndicadorPresencaVenda;
import com.jalrolia.model.IntencaoCompra;
import com.jalrolia.model.ItemPedido;
import com.jalrolia.model.Localizacao;
import com.jalrolia.model.LogDeErros;
import com.jalrolia.model.Municipio;
import com.jalrolia.model.NaoVisita;
import com.jalrolia.model.ParcelaPedido;
import com.jalrolia.model.Pedido;
import com.jalrolia.model.PedidoAtual;
import com.jalrolia.model.Preco;
import com.jalrolia.model.Produto;
import com.jalrolia.model.ProdutoFiltro;
import com.jalrolia.model.ProdutoFornecedor;
import com.jalrolia.model.RegraDesconto;
import com.jalrolia.model.RegraDescontoCarteiraCliente;
import com.jalrolia.model.RegraDescontoCliente;
import com.jalrolia.model.RegraDescontoEstado;
import com.jalrolia.model.RegraDescontoFamilia;
import com.jalrolia.model.RegraDescontoFornecedor;
import com.jalrolia.model.RegraDescontoGrupoCliente;
import com.jalrolia.model.RegraDescontoGrupoProduto;
import com.jalrolia.model.RegraDescontoMarca;
import com.jalrolia.model.RegraDescontoMunicipio;
import com.jalrolia.model.RegraDescontoProduto;
import com.jalrolia.model.RegraDescontoRegiao;
import com.jalrolia.model.RegraDescontoTabelaPreco;
import com.jalrolia.model.RegraDescontoTipoCadastro;
import com.jalrolia.model.RegraDescontoTipoConsumo;
import com.jalrolia.model.RegraDescontoVendedor;
import com.jalrolia.model.SubGrupo;
import com.jalrolia.model.SyncStatus;
import com.jalrolia.model.TabelaPreco;
import com.jalrolia.model.TabelaPrecoVendedor;
import com.jalrolia.model.TipoConsumo;
import com.jalrolia.model.Transportadora;
import com.jalrolia.model.UnidadeMedida;
import com.jalrolia.model.Vencimento;
import com.jalrolia.model.Vendedor;
import com.jalrolia.model.Visita;
import com.jalrolia.model.VisitaAgendamento;
import com.jalrolia.utils.DebugUtil;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Extends OrmLite's Android open helper, which supplies getDao and the protected connectionSource
 * field used below, and passes SQLiteOpenHelper's create and upgrade callbacks on together with a
 * ConnectionSource.
 */
public class DatabaseHelper extends OrmLiteSqliteOpenHelper {
	
	/**
	 * File name of the database inside the app's database directory. Changing it makes the helper
	 * open a new, empty file instead of upgrading the existing one.
	 */
	private static final String DATABASE_NAME = "JalroLia.sqlite";
	/**
	 * Schema version stored in the SQLite file. Raising it, say to 75, makes the helper call
	 * onUpgrade with oldVersion 74 on existing installs. Each bump therefore needs a new case for
	 * the previous number at the end of the switch in onUpgrade, or those installs get no column
	 * changes at all.
	 */
	private static final int DATABASE_VERSION = 74;
	
	/**
	 * Cached Dao objects, one per entity, all null until their getter first succeeds. A getter
	 * whose getDao call throws leaves its field null, so the next call tries again.
	 */
	private Dao<Cliente, Integer> clienteDao = null;
	private Dao<Estado, Integer> estadoDao = null;
	private Dao<Municipio, Integer> municipioDao = null;
	private Dao<Produto, Integer> produtoDao = null;
	private Dao<LogDeErros, Integer> logDeErrosDao = null;
	private Dao<Preco, Integer> precoDao = null;
	private Dao<TabelaPreco, Integer> tabPrecoDao = null;
	private Dao<CondPag, Integer> condPagDao = null;
	private Dao<Pedido, Integer> pedidoDao = null;
	private Dao<PedidoAtual, Integer> pedidoAtualDao = null;
	private Dao<ItemPedido, Integer> itemPedidoDao = null;
	private Dao<Grupo, Integer> grupoDao = null;
	private Dao<UnidadeMedida, Integer> unidadeMedidaDao = null;
	private Dao<SubGrupo, Integer> subGrupoDao = null;
	private Dao<ChaveAcesso, Integer> chaveAcessoDao = null;
	private Dao<ProdutoFiltro, Integer> produtoFiltroDao = null;
	private Dao<Application, Integer> applicationDao = null;
	private Dao<Estatistica, Integer> estatisticaDao = null;
	private Dao<Imagem, Integer> imagemDao = null;
	private Dao<VisitaAgendamento, Integer> visitaAgendamentoDao = null;
	private Dao<Visita, Integer> visitaDao = null;
	private Dao<NaoVisita, Integer> naoVisitaDao = null;	
	private Dao<Vendedor, Integer> vendedorDao = null;
	private Dao<Anotacao, Integer> anotacaoDao = null;
	private Dao<TabelaPrecoVendedor, Integer> tabelaPrecoVendedorDao = null;
	private Dao<CadernoPromocao, Integer> cadernoPromocaoDao = null;
	private Dao<CadernoPromocaoProduto, Integer> cadernoPromocaoProdutoDao = null;
	private Dao<Vencimento, Integer> vencimentoDao = null;
	private Dao<Localizacao, Integer> localizacaoDao = null;
	private Dao<CarteiraClientes, Integer> carteiraClientesDao = null;
	private Dao<CarteiraClientesVendedor, Integer> carteiraClientesVendedorDao = null;
	private Dao<CarteiraCobranca, Integer> carteiraCobrancaDao = null;
	private Dao<IntencaoCompra, Integer> intencaoCompraDao = null;

	/**
	 * Fields from here down follow the same null-until-first-use rule; their getters are the ones
	 * declared first in the class.
	 */
	private Dao<Transportadora, Integer> transportadoraDao = null;
    private Dao<ProdutoFornecedor, Integer> produtoFornecedorDao = null;
    private Dao<RegraDesconto, Integer> regraDescontoDao = null;
    private Dao<RegraDescontoCarteiraCliente, Integer> regraDescontoCarteiraClienteDao = null;
    private Dao<RegraDescontoCliente, Integer> regraDescontoClienteDao = null;
    private Dao<RegraDescontoEstado, Integer> regraDescontoEstadoDao = null;
    private Dao<RegraDescontoFamilia, Integer> regraDescontoFamiliaDao = null;
    private Dao<RegraDescontoFornecedor, Integer> regraDescontoFornecedorDao = null;
    private Dao<RegraDescontoGrupoCliente, Integer> regraDescontoGrupoClienteDao = null;
    private Dao<RegraDescontoGrupoProduto, Integer> regraDescontoGrupoProdutoDao = null;
    private Dao<RegraDescontoMarca, Integer> regraDescontoMarcaDao = null;
    private Dao<RegraDescontoMunicipio, Integer> regraDescontoMunicipioDao = null;
    private Dao<RegraDescontoProduto, Integer> regraDescontoProdutoDao = null;
    private Dao<RegraDescontoRegiao, Integer> regraDescontoRegiaoDao = null;
    private Dao<RegraDescontoTabelaPreco, Integer> regraDescontoTabelaPrecoDao = null;
    private Dao<RegraDescontoTipoCadastro, Integer> regraDescontoTipoCadastroDao = null;
    private Dao<RegraDescontoTipoConsumo, Integer> regraDescontoTipoConsumoDao = null;
    private Dao<RegraDescontoVendedor, Integer> regraDescontoVendedorDao = null;
    private Dao<SyncStatus, Integer> syncStatusDao = null;
    private Dao<IndicadorPresencaVenda, Integer> indicadorPresencaVendaDao = null;
    private Dao<TipoConsumo, Integer> tipoConsumoDao = null;

	/**
	 * The null CursorFactory makes SQLite use its default cursors. The file is not opened here;
	 * SQLiteOpenHelper opens it, and fires onCreate or onUpgrade, the first time a database handle
	 * is requested.
	 */
	public DatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

    /**
     * Lazy getter pattern shared by every get...Dao method. The first call asks OrmLite for the
     * Dao and stores it in the field, and later calls return the stored object without touching
     * OrmLite again. When getDao throws, the exception goes only to DebugUtil.log and the method
     * returns null, so callers must handle a null Dao.
     */
    public Dao<TipoConsumo, Integer> getTipoConsumoDao() {
        if (tipoConsumoDao == null) {
            try {
                // getDao builds the Dao from the entity's OrmLite annotations; it does not create
                // the table, which onCreate or onUpgrade must already have done.
                tipoConsumoDao = getDao(TipoConsumo.class);
            } catch (SQLException sqle) {
                DebugUtil.log(sqle);
            }
        }
        return tipoConsumoDao;
    }

    /**
     * Same lazy rule. IndicadorPresencaVenda is the last table in onCreate, so on an install
     * upgraded from an older schema it exists only after onUpgrade has rerun onCreate.
     */
    public Dao<IndicadorPresencaVenda, Integer> getIndicadorPresencaVendaDao() {
        if (indicadorPresencaVendaDao == null) {
            try {
                indicadorPresencaVendaDao = getDao(IndicadorPresencaVenda.class);
            } catch (SQLException sqle) {
                DebugUtil.log(sqle);
            }
        }
        return indicadorPresencaVendaDao;
    }

    public Dao<RegraDescontoVendedor, Integer> getRegraDescontoVendedorDao() {
        if (regraDescontoVendedorDao == null) {
            try {
                regraDescontoVendedorDao = getDao(RegraDescontoVendedor.class);
            } catch (SQLException sqle) {
                DebugUtil.log(sqle);
            }
        }
        return regraDescontoVendedorDao;
    }

    public Dao<RegraDescontoTipoConsumo, Integer> getRegraDescontoTipoConsumoDao() {
        if (regraDescontoTipoConsumoDao == null) {
            try {
                regraDescontoTipoConsumoDao = getDao(RegraDescontoTipoConsumo.class);
            } catch (SQLException sqle) {
                DebugUtil.log(sqle);
            }
        }
        return regraDescontoTipoConsumoDao;
    }

	/**
	 * Indented with tabs, unlike its neighbours, but it behaves exactly like the other getters.
	 */
	public Dao<RegraDescontoTipoCadastro, Integer> getRegraDescontoTipoCadastroDao() {
		if (regraDescontoTipoCadastroDao == null) {
			try {
				regraDescontoTipoCadastroDao = getDao(RegraDescontoTipoCadastro.class);
			} catch (SQLException sqle) {
				DebugUtil.log(sqle);
			}
		}
		return regraDescontoTipoCadastroDao;
	}

    public Dao<RegraDescontoTabelaPreco, Integer> getRegraDescontoTabelaPrecoDao() {
        if (regraDescontoTabelaPrecoDao == null) {
            try {
                regraDescontoTabelaPrecoDao = getDao(RegraDescontoTabelaPreco.class);
            } catch (SQLException sqle) {
                DebugUtil.log(sqle);
            }
        }
        return regraDescontoTabelaPrecoDao;
    }

    public Dao<RegraDescontoRegiao, Integer> getRegraDescontoRegiaoDao() {
        if (regraDescontoRegiaoDao == null) {
            try {
                regraDescontoRegiaoDao = getDao(RegraDescontoRegiao.class);
            } catch (SQLException sqle) {
                DebugUtil.log(sqle);
            }
        }
        return regraDescontoRegiaoDao;
    }

    public Dao<RegraDescontoProduto, Integer> getRegraDescontoProdutoDao() {
        if (regraDescontoProdutoDao == null) {
            try {
                regraDescontoProdutoDao = getDao(RegraDescontoProduto.class);
            } catch (SQLException sqle) {
                DebugUtil.log(sqle);
            }
        }
        return regraDescontoProdutoDao;
    }

    public Dao<RegraDescontoMunicipio, Integer> getRegraDescontoMunicipioDao() {
        if (regraDescontoMunicipioDao == null) {
            try {
                regraDescontoMunicipioDao = getDao(RegraDescontoMunicipio.class);
            } catch (SQLException sqle) {
                DebugUtil.log(sqle);
            }
        }
        return regraDescontoMunicipioDao;
    }

    public Dao<RegraDescontoMarca, Integer> getRegraDescontoMarcaDao() {
        if (regraDescontoMarcaDao == null) {
            try {
                regraDescontoMarcaDao = getDao(RegraDescontoMarca.class);
            } catch (SQLException sqle) {
                DebugUtil.log(sqle);
            }
        }
        return regraDescontoMarcaDao;
    }

    public Dao<RegraDescontoGrupoProduto, Integer> getRegraDescontoGrupoProdutoDao() {
        if (regraDescontoGrupoProdutoDao == null) {
            try {
                regraDescontoGrupoProdutoDao = getDao(RegraDescontoGrupoProduto.class);
            } catch (SQLException sqle) {
                DebugUtil.log(sqle);
            }
        }
        return regraDescontoGrupoProdutoDao;
    }

    public Dao<RegraDescontoGrupoCliente, Integer> getRegraDescontoGrupoClienteDao() {
        if (regraDescontoGrupoClienteDao == null) {
            try {
                regraDescontoGrupoClienteDao = getDao(RegraDescontoGrupoCliente.class);
            } catch (SQLException sqle) {
                DebugUtil.log(sqle);
            }
        }
        return regraDescontoGrupoClienteDao;
    }

    public Dao<RegraDescontoFornecedor, Integer> getRegraDescontoFornecedorDao() {
        if (regraDescontoFornecedorDao == null) {
            try {
                regraDescontoFornecedorDao = getDao(RegraDescontoFornecedor.class);
            } catch (SQLException sqle) {
                DebugUtil.log(sqle);
            }
        }
        return regraDescontoFornecedorDao;
    }

    public Dao<RegraDescontoFamilia, Integer> getRegraDescontoFamiliaDao() {
        if (regraDescontoFamiliaDao == null) {
            try {
                regraDescontoFamiliaDao = getDao(RegraDescontoFamilia.class);
            } catch (SQLException sqle) {
                DebugUtil.log(sqle);
            }
        }
        return regraDescontoFamiliaDao;
    }

    public Dao<RegraDescontoEstado, Integer> getRegraDescontoEstadoDao() {
        if (regraDescontoEstadoDao == null) {
            try {
                regraDescontoEstadoDao = getDao(RegraDescontoEstado.class);
            } catch (SQLException sqle) {
                DebugUtil.log(sqle);
            }
        }
        return regraDescontoEstadoDao;
    }

    public Dao<RegraDescontoCliente, Integer> getRegraDescontoClienteDao() {
        if (regraDescontoClienteDao == null) {
            try {
                regraDescontoClienteDao = getDao(RegraDescontoCliente.class);
            } catch (SQLException sqle) {
                DebugUtil.log(sqle);
            }
        }
        return regraDescontoClienteDao;
    }

    /**
     * The field is checked and filled with the same null test, so a failed lookup here is retried
     * on the next call like every other getter.
     */
    public Dao<RegraDescontoCarteiraCliente, Integer> getRegraDescontoCarteiraClienteDao() {
		if (regraDescontoCarteiraClienteDao == null) {
			try {
				regraDescontoCarteiraClienteDao = getDao(RegraDescontoCarteiraCliente.class);
			} catch (SQLException sqle) {
				DebugUtil.log(sqle);
			}
		}
        return regraDescontoCarteiraClienteDao;
    }

    /**
     * Dao for the RegraDesconto entity itself. The fifteen RegraDesconto... getters above each
     * cache their own separate Dao, and this class keeps no link between them.
     */
    public Dao<RegraDesconto, Integer> getRegraDescontoDao() {
        if (regraDescontoDao == null) {
            try {
                regraDescontoDao = getDao(RegraDesconto.class);
            } catch (SQLException sqle) {
                DebugUtil.log(sqle);
            }
        }
        return regraDescontoDao;
    }

    /**
     * Backed by produtoFornecedorDao, declared with the later group of fields; its table is
     * created in onCreate right after Transportadora.
     */
    public Dao<ProdutoFornecedor, Integer> getProdutoFornecedorDao() {
        if (produtoFornecedorDao == null) {
            try {
                produtoFornecedorDao = getDao(ProdutoFornecedor.class);
            } catch (SQLException sqle) {
                DebugUtil.log(sqle);
            }
        }
        return produtoFornecedorDao;
    }

    public Dao<Transportadora, Integer> getTransportadoraDao() {
        if (transportadoraDao == null) {
            try {
                transportadoraDao = getDao(Transportadora.class);
            } catch (SQLException sqle) {
                DebugUtil.log(sqle);
            }
        }
        return transportadoraDao;
    }

	/**
	 * From here down the getters catch the fully qualified java.sql.SQLException, the same type
	 * the import brings in, so their behaviour matches the getters above.
	 */
	public Dao<IntencaoCompra, Integer> getIntencaoCompraDao() {

        if (intencaoCompraDao == null) {
			try {		
				intencaoCompraDao = getDao(IntencaoCompra.class);
			} catch (java.sql.SQLException sqle) {
					DebugUtil.log(sqle);
			}
		}

        
        return intencaoCompraDao;
    }

	/**
	 * Returns the cached Dao for CarteiraCobranca. onUpgrade later adds its isAtivo column for
	 * installs coming from version 49 or lower.
	 */
	public Dao<CarteiraCobranca, Integer> getCarteiraCobrancaDao() {

        if (carteiraCobrancaDao == null) {
			try {		
				carteiraCobrancaDao = getDao(CarteiraCobranca.class);
			} catch (java.sql.SQLException sqle) {
					DebugUtil.log(sqle);
			}
		}

        
        return carteiraCobrancaDao;
    }

	public Dao<CarteiraClientesVendedor, Integer> getCarteiraClientesVendedorDao() {

        if (carteiraClientesVendedorDao == null) {
			try {		
				carteiraClientesVendedorDao = getDao(CarteiraClientesVendedor.class);
			} catch (java.sql.SQLException sqle) {
					DebugUtil.log(sqle);
			}
		}

        
        return carteiraClientesVendedorDao;
    }

	/**
	 * The Cliente column carteiraClientes_id is added in onUpgrade for old versions up to 27,
	 * while this table itself comes from onCreate's createTableIfNotExists.
	 */
	public Dao<CarteiraClientes, Integer> getCarteiraClientesDao() {

        if (carteiraClientesDao == null) {
			try {		
				carteiraClientesDao = getDao(CarteiraClientes.class);
			} catch (java.sql.SQLException sqle) {
					DebugUtil.log(sqle);
			}
		}

        
        return carteiraClientesDao;
    }

	/**
	 * Localizacao gains cliente_id and pedido_id through onUpgrade only for old versions 23 to 43,
	 * as the guarded case 43 below shows.
	 */
	public Dao<Localizacao, Integer> getLocalizacaoDao() {

        if (localizacaoDao == null) {
			try {		
				localizacaoDao = getDao(Localizacao.class);
			} catch (java.sql.SQLException sqle) {
					DebugUtil.log(sqle);
			}
		}

        
        return localizacaoDao;
    }
	
	public Dao<CadernoPromocaoProduto, Integer> getCadernoPromocaoProdutoDao() {

        if (cadernoPromocaoProdutoDao == null) {
			try {		
				cadernoPromocaoProdutoDao = getDao(CadernoPromocaoProduto.class);
			} catch (java.sql.SQLException sqle) {
					DebugUtil.log(sqle);
			}
		}

        
        return cadernoPromocaoProdutoDao;
    }
	
	public Dao<Vencimento, Integer> getVencimentoDao() {

        if (vencimentoDao == null) {
			try {		
				vencimentoDao = getDao(Vencimento.class);
			} catch (java.sql.SQLException sqle) {
					DebugUtil.log(sqle);
			}
		}

        
        return vencimentoDao;
    }
	
	public Dao<CadernoPromocao, Integer> getCadernoPromocaoDao() {

        if (cadernoPromocaoDao == null) {
			try {		
				cadernoPromocaoDao = getDao(CadernoPromocao.class);
			} catch (java.sql.SQLException sqle) {
					DebugUtil.log(sqle);
			}
		}

        
        return cadernoPromocaoDao;
    }
	
	public Dao<TabelaPrecoVendedor, Integer> getTabelaPrecoVendedorDao() {

        if (tabelaPrecoVendedorDao == null) {
			try {		
				tabelaPrecoVendedorDao = getDao(TabelaPrecoVendedor.class);
			} catch (java.sql.SQLException sqle) {
					DebugUtil.log(sqle);
			}
		}

        
        return tabelaPrecoVendedorDao;
    }
	
	/**
	 * Like the others, this returns null rather than throwing when OrmLite cannot build the Dao.
	 */
	public Dao<NaoVisita, Integer> getNaoVisitaDao() {

        if (naoVisitaDao == null) {
			try {		
				naoVisitaDao = getDao(NaoVisita.class);
			} catch (java.sql.SQLException sqle) {
					DebugUtil.log(sqle);
			}
		} 

        
        return naoVisitaDao;
    }

    public Dao<Anotacao, Integer> getAnotacaoDao() {

        if (anotacaoDao == null) {
			try {		
				anotacaoDao = getDao(Anotacao.class);				
			} catch (java.sql.SQLException sqle) {
					DebugUtil.log(sqle);
			}
		}
		    		
        return anotacaoDao;
    }
	
	public Dao<VisitaAgendamento, Integer> getVisitaAgendamentoDao() {

        if (visitaAgendamentoDao == null) {
			try {		
				visitaAgendamentoDao = getDao(VisitaAgendamento.class);
			} catch (java.sql.SQLException sqle) {
					DebugUtil.log(sqle);
			}
		}

        
        return visitaAgendamentoDao;
    }	
	
	public Dao<Visita, Integer> getVisitaDao() {

        if (visitaDao == null) {
			try {		
				visitaDao = getDao(Visita.class);
			} catch (java.sql.SQLException sqle) {
					DebugUtil.log(sqle);
			}
		}

        
        return visitaDao;
    }
	
	/**
	 * The Imagem table is the one onUpgrade drops and rebuilds for old versions up to 6, so data
	 * in it is lost for those installs while this Dao keeps working on the new table.
	 */
	public Dao<Imagem, Integer> getImagemDao() {

        if (imagemDao == null) {
			try {		
				imagemDao = getDao(Imagem.class);
			} catch (java.sql.SQLException sqle) {
					DebugUtil.log(sqle);
			}
		}

        
        return imagemDao;
    }
    
	public Dao<Vendedor, Integer> getVendedorDao() {

        if (vendedorDao == null) {
			try {		
					vendedorDao = getDao(Vendedor.class);
			} catch (java.sql.SQLException sqle) {
					DebugUtil.log(sqle);
			}
		}

        
        return vendedorDao;
    }

	public Dao<Estatistica, Integer> getEstatisticaDao() {

        if (estatisticaDao == null) {
			try {		
					estatisticaDao = getDao(Estatistica.class);
			} catch (java.sql.SQLException sqle) {
					DebugUtil.log(sqle);
			}
		}

        
        return estatisticaDao;
    }
	
	public Dao<Application, Integer> getApplicationDao() {

        if (applicationDao == null) {
			try {		
					applicationDao = getDao(Application.class);
			} catch (java.sql.SQLException sqle) {
					DebugUtil.log(sqle);
			}
		}

        
        return applicationDao;
    }
	
	public Dao<ProdutoFiltro, Integer> getProdutoFiltroDao() {

        if (produtoFiltroDao == null) {
			try {		
					produtoFiltroDao = getDao(ProdutoFiltro.class);
			} catch (java.sql.SQLException sqle) {
					DebugUtil.log(sqle);
			}
		}

        
        return produtoFiltroDao;
    }
	/**
	 * ChaveAcesso is the table that receives the most columns in onUpgrade, from layoutPda through
	 * bloqueiaAcrescimo.
	 */
	public Dao<ChaveAcesso, Integer> getChaveAcessoDao() {

        if (chaveAcessoDao == null) {
			try {		
					chaveAcessoDao = getDao(ChaveAcesso.class);
			} catch (java.sql.SQLException sqle) {
					DebugUtil.log(sqle);
			}
		}

        return chaveAcessoDao;
    }

	/**
	 * ItemPedido's tax, validation and price columns all arrive through ALTER statements in
	 * onUpgrade, so its entity mapping and those statements must agree on column names.
	 */
	public Dao<ItemPedido, Integer> getItemPedidoDao() {

        if (itemPedidoDao == null) {
			try {		
					itemPedidoDao = getDao(ItemPedido.class);
			} catch (java.sql.SQLException sqle) {
					DebugUtil.log(sqle);
			}
		}

        return itemPedidoDao;
    }

	public Dao<SubGrupo, Integer> getSubGrupoDao() {

        if (subGrupoDao == null) {
			try {		
					subGrupoDao = getDao(SubGrupo.class);
			} catch (java.sql.SQLException sqle) {
					DebugUtil.log(sqle);
			}
		}

        
        return subGrupoDao;
    }

	public Dao<UnidadeMedida, Integer> getUnidadeMedidaDao() {

        if (unidadeMedidaDao == null) {
			try {		
					unidadeMedidaDao = getDao(UnidadeMedida.class);
			} catch (java.sql.SQLException sqle) {
					DebugUtil.log(sqle);
			}
		}

        return unidadeMedidaDao;
    }
	
	public Dao<Grupo, Integer> getGrupoDao() {

        if (grupoDao == null) {
			try {		
					grupoDao = getDao(Grupo.class);
			} catch (java.sql.SQLException sqle) {
					DebugUtil.log(sqle);
			}
		}

        
        return grupoDao;
    }

	public Dao<Pedido, Integer> getPedidoDao() {

        if (pedidoDao == null) {
			try {		
					pedidoDao = getDao(Pedido.class);
			} catch (java.sql.SQLException sqle) {
					DebugUtil.log(sqle);
			}
		}

        
        return pedidoDao;
    }
	
	/**
	 * PedidoAtual has its own table created in onCreate, separate from Pedido's.
	 */
	public Dao<PedidoAtual, Integer> getPedidoAtualDao() {

        if (pedidoAtualDao == null) {
			try {		
				pedidoAtualDao = getDao(PedidoAtual.class);
			} catch (java.sql.SQLException sqle) {
					DebugUtil.log(sqle);
			}
		}

        return pedidoAtualDao;
    }


	public Dao<CondPag, Integer> getCondPagDao() {

        if (condPagDao == null) {
			try {		
					condPagDao = getDao(CondPag.class);
			} catch (java.sql.SQLException sqle) {
					DebugUtil.log(sqle);
			}
		}

        
        return condPagDao;
    }
    
    /**
     * Spelled with a lowercase l after get, unlike every other getter; callers must use this exact
     * name.
     */
    public Dao<LogDeErros, Integer> getlogDeErrosDao() {

        if (logDeErrosDao == null) {
			try {		
					logDeErrosDao = getDao(LogDeErros.class);
			} catch (java.sql.SQLException sqle) {
					DebugUtil.log(sqle);
			}
		}

        
        return logDeErrosDao;
    }

	public Dao<Preco, Integer> getPrecoDao() {

        if (precoDao == null) {
			try {		
					precoDao = getDao(Preco.class);
			} catch (java.sql.SQLException sqle) {
					DebugUtil.log(sqle);
			}
		}

        
        return precoDao;
    }
	
	/**
	 * Caches into the field tabPrecoDao, not one named after the getter, so a search for
	 * tabelaPrecoDao will not find it.
	 */
	public Dao<TabelaPreco, Integer> getTabelaPrecoDao() {

        if (tabPrecoDao == null) {
			try {		
					tabPrecoDao = getDao(TabelaPreco.class);
			} catch (java.sql.SQLException sqle) {
					DebugUtil.log(sqle);
			}
		}

        return tabPrecoDao;
    }

	/**
	 * Cliente receives many columns in onUpgrade, from tabelaPreco_id through celular, each added
	 * only when the old version lies at or below its case.
	 */
	public Dao<Cliente, Integer> getClienteDao() {

        if (clienteDao == null) {
			try {		
					clienteDao = getDao(Cliente.class);
			} catch (java.sql.SQLException sqle) {
					DebugUtil.log(sqle);
			}
		}

        
        return clienteDao;
    }

	public Dao<Produto, Integer> getProdutoDao() {

        if (produtoDao == null) {
			try {		
					produtoDao = getDao(Produto.class);
			} catch (java.sql.SQLException sqle) {
					DebugUtil.log(sqle);
			}
		}

        
        return produtoDao;
    }
	
	public Dao<Estado, Integer> getEstadoDao() {

        if (estadoDao == null) {
			try {		
					estadoDao = getDao(Estado.class);
			} catch (java.sql.SQLException sqle) {
					DebugUtil.log(sqle);
			}
		}

        
        return estadoDao;
    }
	
	public Dao<Municipio, Integer> getMunicipioDao() {

        if (municipioDao == null) {
			try {		
					municipioDao = getDao(Municipio.class);
			} catch (java.sql.SQLException sqle) {
					DebugUtil.log(sqle);
			}
		}

        
        return municipioDao;
	}

	/**
	 * SyncStatus gets its exceptionMessage column from onUpgrade for old versions up to 62.
	 */
	public Dao<SyncStatus, Integer> getSyncStatusDao() {

		if (syncStatusDao == null) {
			try {
					syncStatusDao = getDao(SyncStatus.class);
			} catch (java.sql.SQLException sqle) {
					DebugUtil.log(sqle);
			}
		}

		return syncStatusDao;
	}

	/**
	 * Creates the full current schema. It runs once for a brand-new file, and again at the start
	 * of every onUpgrade, where createTableIfNotExists leaves existing tables untouched and only
	 * adds missing ones.
	 */
	@Override
	public void onCreate(SQLiteDatabase sqliteDatabase,
			ConnectionSource connectionSource) {
		try {
			// Tables are created one call at a time in this order. If one call throws, none of the
			// tables listed after it are created in this pass.
			TableUtils.createTableIfNotExists(connectionSource, Vendedor.class);
			TableUtils.createTableIfNotExists(connectionSource, CondPag.class);
			TableUtils.createTableIfNotExists(connectionSource, Estado.class);
			TableUtils.createTableIfNotExists(connectionSource, Imagem.class);			
			TableUtils.createTableIfNotExists(connectionSource, Municipio.class);
			TableUtils.createTableIfNotExists(connectionSource, TabelaPreco.class);
			TableUtils.createTableIfNotExists(connectionSource, Grupo.class);
			TableUtils.createTableIfNotExists(connectionSource, SubGrupo.class);
			TableUtils.createTableIfNotExists(connectionSource, UnidadeMedida.class);
			TableUtils.createTableIfNotExists(connectionSource, Produto.class);
			TableUtils.createTableIfNotExists(connectionSource, Preco.class);
			TableUtils.createTableIfNotExists(connectionSource, ItemPedido.class);
			// ParcelaPedido gets a table here although this class keeps no cached Dao field for
			// it.
			TableUtils.createTableIfNotExists(connectionSource, ParcelaPedido.class);
			TableUtils.createTableIfNotExists(connectionSource, Pedido.class);
			TableUtils.createTableIfNotExists(connectionSource, PedidoAtual.class);
			TableUtils.createTableIfNotExists(connectionSource, ChaveAcesso.class);
			TableUtils.createTableIfNotExists(connectionSource, Cliente.class);
			TableUtils.createTableIfNotExists(connectionSource, LogDeErros.class);
			TableUtils.createTableIfNotExists(connectionSource, ProdutoFiltro.class);
			TableUtils.createTableIfNotExists(connectionSource, Application.class);
			TableUtils.createTableIfNotExists(connectionSource, Estatistica.class);
			TableUtils.createTableIfNotExists(connectionSource, VisitaAgendamento.class);
			TableUtils.createTableIfNotExists(connectionSource, Visita.class);
			TableUtils.createTableIfNotExists(connectionSource, NaoVisita.class);
			TableUtils.createTableIfNotExists(connectionSource, Anotacao.class);
			TableUtils.createTableIfNotExists(connectionSource, TabelaPrecoVendedor.class);
			TableUtils.createTableIfNotExists(connectionSource, CadernoPromocao.class);
			TableUtils.createTableIfNotExists(connectionSource, CadernoPromocaoProduto.class);
			TableUtils.createTableIfNotExists(connectionSource, Vencimento.class);
			TableUtils.createTableIfNotExists(connectionSource, Localizacao.class);
			TableUtils.createTableIfNotExists(connectionSource, CarteiraClientes.class);
			TableUtils.createTableIfNotExists(connectionSource, CarteiraClientesVendedor.class);
			TableUtils.createTableIfNotExists(connectionSource, CarteiraCobranca.class);
			TableUtils.createTableIfNotExists(connectionSource, IntencaoCompra.class);
			TableUtils.createTableIfNotExists(connectionSource, Transportadora.class);
            TableUtils.createTableIfNotExists(connectionSource, ProdutoFornecedor.class);
            TableUtils.createTableIfNotExists(connectionSource, RegraDesconto.class);
            TableUtils.createTableIfNotExists(connectionSource, RegraDescontoRegiao.class);
            TableUtils.createTableIfNotExists(connectionSource, RegraDescontoEstado.class);
            TableUtils.createTableIfNotExists(connectionSource, RegraDescontoCarteiraCliente.class);
            TableUtils.createTableIfNotExists(connectionSource, RegraDescontoVendedor.class);
            TableUtils.createTableIfNotExists(connectionSource, RegraDescontoProduto.class);
            TableUtils.createTableIfNotExists(connectionSource, RegraDescontoTabelaPreco.class);
            TableUtils.createTableIfNotExists(connectionSource, RegraDescontoTipoCadastro.class);
            TableUtils.createTableIfNotExists(connectionSource, RegraDescontoTipoConsumo.class);
            TableUtils.createTableIfNotExists(connectionSource, RegraDescontoMunicipio.class);
            TableUtils.createTableIfNotExists(connectionSource, RegraDescontoCliente.class);
            TableUtils.createTableIfNotExists(connectionSource, RegraDescontoFamilia.class);
            TableUtils.createTableIfNotExists(connectionSource, RegraDescontoFornecedor.class);
            TableUtils.createTableIfNotExists(connectionSource, RegraDescontoGrupoCliente.class);
            TableUtils.createTableIfNotExists(connectionSource, RegraDescontoGrupoProduto.class);
            TableUtils.createTableIfNotExists(connectionSource, RegraDescontoMarca.class);
			TableUtils.createTableIfNotExists(connectionSource, SyncStatus.class);
            TableUtils.createTableIfNotExists(connectionSource, TipoConsumo.class);
            // Last in the list. A failure in any earlier call skips it, because the whole list
            // shares one try block.
            TableUtils.createTableIfNotExists(connectionSource, IndicadorPresencaVenda.class);

		} catch (android.database.SQLException e) {
			// A platform android.database.SQLException is logged and rethrown unchecked, which
			// makes opening the database fail instead of continuing with a partial schema.
			Log.e(DatabaseHelper.class.getName(), "Can't create database", e);
			throw new RuntimeException(e);
        } catch (java.sql.SQLException sqle) {
            // An OrmLite java.sql.SQLException is only logged, so onCreate returns normally and
            // any tables after the failing one stay missing until a later run creates them.
            DebugUtil.log(sqle);
        }
	}

	/**
	 * Android calls this when the file's stored version is below DATABASE_VERSION. The starting
	 * case is picked by oldVersion alone, so an oldVersion that no case matches queues nothing and
	 * only the onCreate pass runs.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase sqliteDatabase,
			ConnectionSource connectionSource, int oldVersion, int myCurrentVersion) {

				try{
					// Rerunning onCreate first means tables added in newer versions exist before
					// any ALTER below, with their full current columns from the entity mapping.
					onCreate(sqliteDatabase, connectionSource);
			
					// Statements are collected here and run after the switch, which keeps their
					// order the same as the case order. The Imagem drop below is the one exception
					// and runs immediately.
					List<String> allSql = new ArrayList<String>(); 
					// each case falls through so every later migration is applied too
					switch(oldVersion) 
					{
						case 1:
							// Starting at version 1 queues this and every statement below. SQLite
							// only allows adding a NOT NULL column when a non-null default is
							// given, so existing rows receive 0.00.
							allSql.add("alter table pedido add desconto NUMERIC not null default 0.00");
						case 2:
						// Versions 2 and 3 both start here and skip the Pedido desconto column,
						// which they already have.
						case 3:
							allSql.add("alter table VisitaAgendamento add isVisited boolean not null default false");
						case 4:
						case 5:
						case 6:
							// Executed at once rather than queued, so from old versions 1 to 6 the
							// Imagem table is dropped and rebuilt before any queued statement
							// runs, including the ones queued by cases 1 to 3.
							sqliteDatabase.execSQL("drop table imagem");
							try {
								// Recreation failures are only logged, which leaves the install
								// without an Imagem table until the next onCreate pass creates it.
								TableUtils.createTableIfNotExists(connectionSource, Imagem.class);			
							} catch (java.sql.SQLException sqle) {
								DebugUtil.log(sqle);
							}
						case 7:
						case 8:
							// Existing ChaveAcesso rows get layoutPda 1, not 0, through the column
							// default.
							allSql.add("alter table ChaveAcesso add layoutPda Integer not null default 1");
						case 9:
							allSql.add("alter table CondPag add acrescimoFinal NUMERIC not null default 0.00");
							allSql.add("alter table ItemPedido add juros NUMERIC not null default 0.00");					
						case 10:
							allSql.add("alter table ItemPedido add valorOriginal NUMERIC not null default 0.00");
						case 11:
							// Nullable columns such as this foreign key need no default; existing
							// Cliente rows simply hold NULL.
							allSql.add("alter table Cliente add tabelaPreco_id Integer");
						case 12:
							allSql.add("alter table TabelaPreco add taxaDescontoMaximo NUMERIC not null default 0.00");
						case 13:
							allSql.add("alter table ItemPedido add acrescimo NUMERIC not null default 0.00");
							allSql.add("alter table ItemPedido add desconto NUMERIC not null default 0.00");
						case 14:
							allSql.add("alter table ChaveAcesso add usaQuatroCasasDecimais Boolean not null default false");				
						case 15:
							allSql.add("alter table ChaveAcesso add isTestEnv Boolean not null default false");				
						case 16:
						case 17:
						case 18:
							allSql.add("alter table TabelaPreco add cadernoPromocao_id INTEGER");
							
						case 19:
							allSql.add("alter table ItemPedido add quantidadeDisponivel NUMERIC not null default 0.00");
							allSql.add("alter table ItemPedido add estoqueValidado Boolean not null default false");
						case 20:
							allSql.add("alter table ItemPedido add mensagemValidacao VARCHAR");
						case 21:
						case 22:
							allSql.add("alter table ChaveAcesso add dataUltimaSyncVenc BIGINT");
									
						case 23:
						case 24:
							// Existing orders take tipo 2 from the default. Orders created later
							// get whatever value the Pedido mapping writes.
							allSql.add("alter table Pedido add tipo Integer not null default 2");
						case 25:
						case 26:
						case 27:
							allSql.add("alter table Cliente add carteiraClientes_id Integer");
						case 28:
							allSql.add("alter table ChaveAcesso add tipoSincronizacao Integer not null default 1");
						case 29:
						case 30:
							allSql.add("alter table Pedido add carteiraCobranca_id Integer");
						case 31:
							allSql.add("alter table Pedido add mensagem VARCHAR");
						case 32:
							allSql.add("alter table Pedido add isCancelado Boolean not null default false");

						case 33:
							allSql.add("alter table ChaveAcesso add isLocalizadorObrigatorio Boolean not null default false");	
							
						case 34:
							allSql.add("alter table ChaveAcesso add bloquearDescontoPromocao Boolean not null default false");	
						case 35:
						case 36:
							// Inside the shared case 35/36 this guard lets only an install coming
							// from exactly 36 add isEnviado. Trace: oldVersion 35 enters here, the
							// test fails, and control falls on to case 37 without the column being
							// added.
							if(oldVersion==36)
							allSql.add("alter table IntencaoCompra add isEnviado Boolean not null default false");	
							
						case 37:
							// Resets isCancelado to 0 on every existing order for any old version
							// up to 37. Installs coming from 38 or later skip this reset.
							allSql.add("update Pedido set isCancelado = 0");	
							
						case 38:
							// Queued only when the old version is 36, 37 or 38. Trace: from 37,
							// case 37 queues the update, then this test (37 >= 36) passes and
							// idWebService is queued. From 35, the same test fails and the column
							// is not added by this path.
							if(oldVersion>=36)
							allSql.add("alter table IntencaoCompra add idWebService Integer");	
						case 39:
							allSql.add("alter table Produto add quantidadeEmbalagem NUMERIC not null default 0.00");
						case 40:
							allSql.add("alter table Pedido add vendedor_id Integer");
						case 41:
							allSql.add("alter table ChaveAcesso add usaCarteiraDeClientes Boolean not null default false");
						case 42:
						case 43:
							// Only old versions 23 to 43 add these Localizacao columns. Trace:
							// from 22, control reaches this test with oldVersion 22 and skips both
							// statements; from 30, both are queued.
							if(oldVersion>=23) {
								allSql.add("alter table Localizacao add cliente_id Integer");
								allSql.add("alter table Localizacao add pedido_id Integer");
							}
						
						case 44:
							// Every starting version from 1 up to 44 adds these three columns.
							allSql.add("alter table ItemPedido add valorIPI NUMERIC not null default 0.00");
							allSql.add("alter table ItemPedido add valorST NUMERIC not null default 0.00");
							allSql.add("alter table ChaveAcesso add usaCalculoImpostos Boolean not null default false");
						case 45:
							// Every old version up to 45 ends up with valorImpostos, defaulted to
							// 0.00 on existing orders.
							allSql.add("alter table Pedido add valorImpostos NUMERIC not null default 0.00");
						case 46:
							allSql.add("alter table Pedido add observacaoNota VARCHAR");
							allSql.add("alter table Pedido add observacaoCredito VARCHAR");
							allSql.add("alter table Pedido add observacaoOrcamento VARCHAR");
						case 47:
						case 48:
							// Versions 47 and 48 share this entry, so both add only
							// transportadora_id and what follows.
							allSql.add("alter table Pedido add transportadora_id Integer");
						case 49:							
							allSql.add("alter table CarteiraCobranca add isAtivo Boolean not null default false");
						case 50:
							allSql.add("alter table ChaveAcesso add historicoApenasVendas Boolean not null default false");
						case 51:
							allSql.add("alter table ChaveAcesso add serverIp VARCHAR");
							allSql.add("alter table ChaveAcesso add isPrivateServer Boolean not null default false");
						case 52:
								// The extra indentation has no effect; these three Cliente columns
								// are queued for every old version up to 52.
								allSql.add("alter table Cliente add regiao Integer");
								allSql.add("alter table Cliente add tipoConsumo Integer");
								allSql.add("alter table Cliente add grupo Integer");
						case 53:
						case 54:
							allSql.add("alter table Produto add familiaId Integer");
							allSql.add("alter table Produto add marcaId Integer");
						case 55:
						case 56:
						case 57:
							allSql.add("alter table Cliente add tipoCadastro Integer");
						case 58:
							allSql.add("alter table ChaveAcesso add tipoPedidoPadao Integer");
						case 59:
							allSql.add("alter table Pedido add tipoConsumo Integer");
						case 60:
							allSql.add("alter table Pedido add indicadorPresencaVenda Integer");
						case 61:
						case 62:
							// From here on several columns use the type name String. SQLite
							// accepts any type name in ALTER TABLE, so these statements run as
							// written.
							allSql.add("alter table SyncStatus add exceptionMessage String");
						case 63:
							allSql.add("alter table Cliente add celular String");
						case 64:
							// No NOT NULL here, so the default only fills existing rows; a later
							// insert may still store NULL explicitly.
							allSql.add("alter table VisitaAgendamento add isCanceled Boolean default false");
						case 65:
							allSql.add("alter table ChaveAcesso add ipServerExternal String");
							allSql.add("alter table ChaveAcesso add ipServerInternal String");
						case 66:
						case 67:
							// Upper-case keywords make no difference to SQLite; existing
							// ChaveAcesso rows get cadastroCliente 0.
							allSql.add("ALTER TABLE ChaveAcesso ADD cadastroCliente Integer DEFAULT 0");
						case 68:
							allSql.add("ALTER TABLE ChaveAcesso ADD smtp String");
							allSql.add("ALTER TABLE ChaveAcesso ADD email String");
							allSql.add("ALTER TABLE ChaveAcesso ADD passwordEmail String");
						case 69:
							allSql.add("ALTER TABLE ChaveAcesso ADD name String");
						case 70:
							allSql.add("ALTER TABLE ChaveAcesso ADD tipoSeguranca String");
						case 71:
							// The default true marks every existing CadernoPromocao row as active
							// after the upgrade.
							allSql.add("ALTER TABLE CadernoPromocao ADD isAtivo boolean DEFAULT true");
						case 72:
							allSql.add("ALTER TABLE ProdutoFiltro ADD isPromocao boolean DEFAULT false");
						case 73:
							// Final step, reached from every old version up to 73. From 71, for
							// example, three statements are queued: CadernoPromocao isAtivo,
							// ProdutoFiltro isPromocao and this one. The next schema change
							// belongs in a new case 74 placed after it.
							allSql.add("ALTER TABLE ChaveAcesso ADD bloqueiaAcrescimo Integer DEFAULT 0");
						
					}																				 				
					// Statements run one by one in queue order. The first one that throws stops
					// the loop, and the ones after it do not run.
					for (String sql : allSql) {				
						sqliteDatabase.execSQL(sql); 
					}
				}
				catch(android.database.SQLException ae){
					// The platform exception is logged and rethrown unchecked. Because
					// SQLiteOpenHelper wraps onUpgrade in a transaction, throwing here means the
					// stored version is not raised and the upgrade is attempted again on the next
					// open.
					Log.e(DatabaseHelper.class.getName(), "exception during onUpgrade", ae);
					throw new RuntimeException(ae);
				}     				
	}
    
    /**
     * Exposes the ConnectionSource that the OrmLite base class sets up, so callers outside this
     * class can build queries or Daos on the same connection.
     */
    @Override
	public ConnectionSource getConnectionSource() {
		return connectionSource;
	}

}
