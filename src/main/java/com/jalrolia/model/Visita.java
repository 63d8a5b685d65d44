/*
 * Records a visit to a customer: a local generated id, an optional web-service id, the date, an
 * optional schedule and order, a justification, coordinates and a sent flag. Only data,
 * justificativa, latitude and longitude are marked for Gson serialization; the ids, related
 * entities and sent flag are marked serialize = false. validacao returns the inherited valida
 * field, filled through setCampos.
 */
package com.jalrolia.model;

import android.util.Pair;

import com.google.gson.annotations.Expose;
import com.jalrolia.utils.ValidacaoModel;
import com.j256.ormlite.field.DatabaseField;

import java.util.ArrayList;
import java.util.Date;

public class Visita extends Model {

	/**
	 * Generated by the database on insert and marked not to be serialized.
	 */
	@Expose(serialize = false)
	@DatabaseField(generatedId = true)
	private int id;

	/**
	 * Nullable, and stored separately from the local generated id.
	 */
	@Expose(serialize = false)
	@DatabaseField(canBeNull = true)
	private Integer idWebService;

	/**
	 * A required column.
	 */
	@Expose(serialize = true)
	@DatabaseField(canBeNull = false)
	private Date data;

	/**
	 * Required. foreignAutoRefresh means loading a visit also loads its customer row.
	 */
	@Expose(serialize = false)
	@DatabaseField(canBeNull = false, foreign = true, foreignAutoRefresh = true)
	private Cliente cliente;

	/**
	 * Optional. When set, the schedule row is loaded along with the visit.
	 */
	@Expose(serialize = false)
	@DatabaseField(canBeNull = true, foreign = true, foreignAutoRefresh = true)
	private VisitaAgendamento agendamento;

	/**
	 * Optional order, auto-refreshed in the same way as the schedule.
	 */
	@Expose(serialize = false)
	@DatabaseField(canBeNull = true, foreign = true, foreignAutoRefresh = true)
	private Pedido pedido;

	/**
	 * Nullable free text.
	 */
	@Expose(serialize = true)
	@DatabaseField(canBeNull = true)
	private String justificativa;

	/**
	 * Latitude onde o vendedor estava no momento da visita
	 */
	@Expose(serialize = true)
	@DatabaseField(canBeNull = true)
	private Double latitude;

	/**
	 * Longitude onde o vendedor estava no momento da visita
	 */
	@Expose(serialize = true)
	@DatabaseField(canBeNull = true)
	private Double longitude;

	/**
	 * NOT NULL with a default of false, and marked to be left out of serialized JSON.
	 */
	@Expose(serialize = false)
	@DatabaseField(canBeNull = false, defaultValue = "false")
	private Boolean sended;

	public int getId() {
		return id;
	}

	public Integer getIdWebService() {
		return idWebService;
	}

	public void setIdWebService(Integer idWebService) {
		this.idWebService = idWebService;
	}

	public Date getData() {
		return data;
	}

	public void setData(Date data) {
		this.data = data;
	}

	public Cliente getCliente() {
		return cliente;
	}

	public void setCliente(Cliente cliente) {
		this.cliente = cliente;
	}

	public VisitaAgendamento getAgendamento() {
		return agendamento;
	}

	public void setAgendamento(VisitaAgendamento agendamento) {
		this.agendamento = agendamento;
	}

	public Pedido getPedido() {
		return pedido;
	}

	public void setPedido(Pedido pedido) {
		this.pedido = pedido;
	}

	public String getJustificativa() {
		return justificativa;
	}

	public void setJustificativa(String justificativa) {
		this.justificativa = justificativa;
	}

	public Double getLatitude() {
		return latitude;
	}

	public void setLatitude(Double latitude) {
		this.latitude = latitude;
	}

	public Double getLongitude() {
		return longitude;
	}

	public void setLongitude(Double longitude) {
		this.longitude = longitude;
	}

	public Boolean isSended() {
		return sended;
	}

	public void setSended(Boolean sended) {
		this.sended = sended;
	}

	@Override
	public ValidacaoModel validacao() {
		// The returned object is discarded; the outcome is written into the inherited valida
		// field.
		super.validacao();

		ArrayList<Pair<String, String>> campos = new ArrayList<Pair<String, String>>();

		// No checks add entries here, so campos is empty and this branch sets no error with the
		// message "ok".
		if (campos.size() == 0) {
			valida.setCampos(false, "ok", campos);
		} else {
			valida.setCampos(true, "Erro de Validação\n", campos);
		}

		return valida;
	}

	@Override
	public void converteHtmlEntities() {
	}

}
