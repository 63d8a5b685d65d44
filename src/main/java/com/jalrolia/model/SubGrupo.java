/*
 * Holds a product subgroup: a generated id, its parent group and a description, persisted with
 * ORMLite and marked for Gson. validacao gathers a (field, message) pair for each failed check and
 * flags an error when any pair exists. converteHtmlEntities decodes HTML entities in the
 * description.
 */
package com.jalrolia.model;

import android.text.Html;
import android.util.Pair;

import com.google.gson.annotations.Expose;
import com.jalrolia.utils.ValidacaoModel;
import com.j256.ormlite.field.DatabaseField;

import java.util.ArrayList;

public class SubGrupo extends Model {

	/**
	 * generatedId means the database assigns the id on insert.
	 */
	@Expose(serialize = true)
	@DatabaseField(generatedId = true)
	private int id;

	/**
	 * Define Grupo associado ao subgrupo
	 */
	@Expose(serialize = true)
	@DatabaseField(canBeNull = false, foreign = true)
	private Grupo grupo;

	/**
	 * Define a descricao do subgrupo
	 */
	@Expose(serialize = true)
	@DatabaseField(canBeNull = false)
	private String descricao;

	public int getId() {
		return this.id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public Grupo getGrupo() {
		return this.grupo;
	}

	public void setGrupo(Grupo grupo) {
		this.grupo = grupo;
	}

	public String getDescricao() {
		return this.descricao;
	}

	public void setDescricao(String descricao) {
		this.descricao = descricao;
	}

	@Override
	public ValidacaoModel validacao() {
		// Starts from the base result; its error flag and message are overwritten below.
		ValidacaoModel valida = super.validacao();

		ArrayList<Pair<String, String>> campos = new ArrayList<Pair<String, String>>();

		// An empty string fails the same way as null.
		if (this.descricao == null || this.descricao.equals("")) {
			campos.add(new Pair<String, String>("descrição", "não pode ser nullo"));
		}

		if (this.id == 0) {
			campos.add(new Pair<String, String>("id", "deve ser maior que zero"));
		}

		if (this.grupo == null) {
			campos.add(new Pair<String, String>("grupo", "não pode ser nullo"));
		}

		// For example, description "" with grupo null yields two pairs and takes the error branch.
		// If all three checks pass, the result is "ok" and setCampos is not called.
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

		// Replaces the description with its decoded text, e.g. "A &amp; B" becomes "A & B".
		descricao = Html.fromHtml(descricao).toString();

	}

}
