package com.jalrolia.event;

import com.jalrolia.model.Pedido;

/**
 * Classe que representa o evento de Clique no Pedido para Seleção.
 */
public class OnPedidoSelectedEvent {
	
	/**
	 * Indica se o Pedido foi selecionado com um clique longo.
	 */
	private boolean isLongClicked;
	
	/**
	 * Pedido selecionado.
	 */
	private Pedido pedido;

	/**
	 * Construtor da Classe.
	 * @param pedido Pedido selecionado.
	 * @param isLongClicked se a seleção foi feita com um clique longo
	 */
	public OnPedidoSelectedEvent(Pedido pedido, boolean isLongClicked) {
		super();
		this.pedido = pedido;
		// Both values are fixed at construction, and the event has no setters.
		this.isLongClicked = isLongClicked;
	}
	
	/**
	 * True only when the constructor was given true, meaning a long-click selection.
	 */
	public boolean isLongClicked() {
		return isLongClicked;
	}

	/**
	 * Método que retorna o Pedido selecionado.
	 * @return Pedido selecionado.
	 */
	public Pedido getPedido() {
		return pedido;
	}
	
}
