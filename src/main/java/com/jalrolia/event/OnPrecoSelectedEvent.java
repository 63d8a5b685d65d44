package com.jalrolia.event;

import com.jalrolia.model.Preco;

/**
 * Classe que representa o evento de Clique no Preço para Seleção.
 *
 *
 */
public class OnPrecoSelectedEvent {

	/**
	 * Preço selecionado.
	 */
	private Preco preco;

	/**
	 * Construtor da Classe.
	 * @param preco Preço selecionado.
	 */
	public OnPrecoSelectedEvent(Preco preco) {
		super();
		// Stores the given reference. A null price is not rejected.
		this.preco = preco;
	}

	/**
	 * Método que retorna o Preço.
	 * @return Preço selecionado.
	 */
	public Preco getPreco() {
		return preco;
	}

}
