package com.jalrolia.event;

/**
 * Classe que representa o evento de Clique na condição de pagamento para Seleção.
 *
 *
 */
public class OnCondicaoPagamentoSelectedEvent {

}
