/*
 * Persists IntencaoCompra records and lists them in three ways: all of them, those not yet sent
 * (isEnviado false), or those of one Cliente. Saving validates first and reports through a
 * Validacao. The list queries only log a SQLException and then return null, so callers must check
 * for null.
 */
package com.jalrolia.controllers;

import com.jalrolia.database.DatabaseManager;
import com.jalrolia.model.Cliente;
import com.jalrolia.model.IntencaoCompra;
import com.jalrolia.utils.DebugUtil;
import com.jalrolia.utils.Validacao;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.List;

public class IntencoesComprasController extends Controller{

	/**
	 * Fetched from DatabaseManager when the controller is built, so the helper must be available
	 * before construction.
	 */
	private Dao<IntencaoCompra, Integer> intencaoCompraDao = DatabaseManager.getHelper().getIntencaoCompraDao();
	
	/**
	 * Nothing is written when intencaoCompra.validacao() reports an error, and that Validacao is
	 * returned with its own message.
	 */
	public Validacao gravaIntencaoCompra(IntencaoCompra intencaoCompra) {
		Validacao valida = intencaoCompra.validacao();
		try {
			if (!valida.getErro()) {
				Dao.CreateOrUpdateStatus status = intencaoCompraDao.createOrUpdate(intencaoCompra);
				
				if(status.isCreated()){
					valida.setMensagem("Intenção de Compra inserida com sucesso");
				}else{
					valida.setMensagem("Intenção de Compra atualizada com sucesso");
				}
			}
		} catch (SQLException e) {
			valida.erro = true;
			valida.mensagem = "houve um erro ao gravar Intenção de Compra.";
			valida.exception = e;
			if(!gravaLogDeErros(valida))
				valida.mensagem = "Houve um erro ao salvar o log\nIsso pode significar falhas significativas em seu sistema\npor favor entre em contato com o suporte técnico";
		}
		return valida;
	}

	public IntencaoCompra getById(int id){
		// Returns null when no row has this id or when any exception is thrown. A thrown exception
		// is logged through gravaLogDeErros first.
		try {
			return intencaoCompraDao.queryForId(id);
		} catch (SQLException e) {
			gravaLogDeErros(new Validacao(true, "Erro ao consultar Intenção de Compra por id", e));
		}catch (Exception e) {
			gravaLogDeErros(new Validacao(true, "Erro ao consultar Intenção de Compra por id", e));
		}
		return null;
	}
	
	public List<IntencaoCompra> getAll(){
		List<IntencaoCompra> lista = null;
		try {
			lista = intencaoCompraDao.queryForAll();
		} catch (SQLException e) {
			DebugUtil.log(e);
		}
		return lista;
	}
	
	public List<IntencaoCompra> getNotSended(){
		List<IntencaoCompra> lista = null;
		try {
			lista = intencaoCompraDao.queryForEq("isEnviado", false);
		} catch (SQLException e) {
			DebugUtil.log(e);
		}
		return lista;
	}
	
	public List<IntencaoCompra> getByCliente(Cliente cliente){
		List<IntencaoCompra> lista = null;
		try {
			// A null cliente throws NullPointerException, which the SQLException handler does not
			// catch.
			lista = intencaoCompraDao.queryForEq("cliente_id", cliente.getId());
		} catch (SQLException e) {
			DebugUtil.log(e);
		}
		return lista;
	}
	
}
