/*
 * Unit of measure with a caller-supplied id, a description, a sigla and a fractional flag stored
 * in the "fracionario" column. validacao requires a non-empty description and sigla and a non-zero
 * id, and flags an error when any check fails. converteHtmlEntities replaces the description with
 * its plain text, using Android's Html.fromHtml.
 */
package com.jalrolia.model;

import android.text.Html;
import android.util.Pair;

import com.google.gson.annotations.Expose;
import com.jalrolia.utils.ValidacaoModel;
import com.j256.ormlite.field.DatabaseField;

import java.util.ArrayList;

public class UnidadeMedida extends Model {

	/**
	 * No-argument constructor that just calls super().
	 */
	public UnidadeMedida() {
		super();
	}



	@Expose(serialize = true)
	@DatabaseField(id = true)
	private int id;

	/** Retorna o id da unidade de medida
	 * @return id
	 */
	public int getId() {
		return this.id;
	}

	/** Define o id da unidade de medida
	 * @param id
	 */
	public void setId(int id) {
		this.id = id;
	}

	@Expose(serialize = true)
	@DatabaseField(canBeNull = false)
	private String descricao;

	/** Retorna a descrição da unidade de medida
	 * @return descricao
	 */
	public String getDescricao() {
		return this.descricao;
	}

	/** Define a descrição da unidade de medida
	 * @param descricao
	 */
	public void setDescricao(String descricao) {
		this.descricao = descricao;
	}

	/**
	 * canBeNull is not set, so the column may hold null, yet validacao still rejects a null or
	 * empty sigla.
	 */
	@Expose(serialize = true)
	@DatabaseField
	private String sigla;

	public String getSigla() {
		return this.sigla;
	}

	public void setSigla(String sigla) {
		this.sigla = sigla;
	}

	/**
	 * The Java field is isFracionario but maps to column "fracionario". It is NOT NULL with a
	 * schema default of "0".
	 */
	@Expose(serialize = true)
	@DatabaseField(canBeNull = false, columnName = "fracionario", defaultValue = "0")
	private Boolean isFracionario;

	public Boolean isFracionario(){
		return this.isFracionario;
	}

	public void setIsFracionario(Boolean isFracionario){
		this.isFracionario = isFracionario;
	}

	@Override
	public ValidacaoModel validacao() {
		ValidacaoModel valida = super.validacao();

		ArrayList<Pair<String, String>> campos = new ArrayList<Pair<String, String>>();

		// An empty description is rejected just like null.
		if (this.descricao == null || this.descricao.equals("")) {
			campos.add(new Pair("descrição", "não pode ser nullo"));
		}

		if (this.sigla == null || this.sigla.equals("")) {
			campos.add(new Pair("sigla", "não pode ser nullo"));
		}

		if (this.id == 0) {
			campos.add(new Pair("id", "deve ser maior que zero"));
		}

		// Example: sigla null and id 0 give two pairs, so the error is set with the message "Erro
		// de validação".
		if (campos.size() == 0) {
			valida.setErro(false);
			valida.setMensagem("ok");
		} else {
			valida.setErro(true);
			valida.setMensagem("Erro de validação");
			valida.setCampos(campos);
		}
		return valida;

	}

	@Override
	public void converteHtmlEntities() {

		// fromHtml parses the text as HTML and toString keeps only the text, so entities are
		// decoded and any tags are dropped.
		this.descricao = Html.fromHtml(this.descricao).toString();

	}

}
