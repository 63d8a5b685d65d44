package com.jalrolia.event;

import com.jalrolia.model.Produto;

/**
 * Classe usado para notificar ouvintes quando é preciso obter o Histórico de um Produto específico.
 */
public class OnOpenHistoricoProdutoEvent {

	/**
	 * Produto para Construção do Histórico.
	 */
	private Produto produto;

	/**
	 * Construtor da Classe.
	 * @param produto Produto para Construção do Histórico.
	 */
	public OnOpenHistoricoProdutoEvent(Produto produto) {
		super();
		// Keeps the reference as passed. A null product is accepted and returned unchanged.
		this.produto = produto;
	}

	/**
	 * Método que retorna o Produto.
	 * @return Produto para Construção do Histórico.
	 */
	public Produto getProduto() {
		return produto;
	}

}
