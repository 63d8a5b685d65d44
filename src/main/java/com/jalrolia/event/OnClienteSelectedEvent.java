package com.jalrolia.event;

/**
 * Classe que representa o evento de Clique no cliente para Seleção.
 *
 *
 */
public class OnClienteSelectedEvent {

}
