package com.jalrolia.event;

import com.jalrolia.model.SyncStatus;

/**
 * Classe que representa o evento de Clique no SyncStatus para Seleção.
 *
 *
 */
public class OnSyncStatusSelectedEvent {

	/**
	 * SyncStatus selecionado.
	 */
	private SyncStatus mSyncStatus;

	/**
	 * Construtor da Classe.
	 * @param syncStatus SyncStatus selecionado.
	 */
	public OnSyncStatusSelectedEvent(SyncStatus syncStatus) {
		super();
		// Keeps the given reference. getSyncStatus returns the same object, null included.
		mSyncStatus = syncStatus;
	}

	/**
	 * Método que retorna o SyncStatus.
	 * @return SyncStatus selecionado.
	 */
	public SyncStatus getSyncStatus() {
		return mSyncStatus;
	}

}
