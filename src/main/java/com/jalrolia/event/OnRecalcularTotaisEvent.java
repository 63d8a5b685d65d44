package com.jalrolia.event;

/**
 * Classe usada para notificar ouvintes quando é preciso recalcular os totais da Tela.
 */
public class OnRecalcularTotaisEvent {

	/**
	 * Carries no data. The event type alone signals that totals must be recalculated.
	 */
	public OnRecalcularTotaisEvent() {
		super();
	}
	
}
