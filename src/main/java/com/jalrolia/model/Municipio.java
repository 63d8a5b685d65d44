/*
 * ORMLite and Gson entity for a municipality with a caller-assigned long id, a state, a name and
 * an IBGE code. validacao requires a state and a non-empty name, and converteHtmlEntities decodes
 * HTML entities in the name.
 */
package com.jalrolia.model;

import android.text.Html;
import android.util.Pair;

import com.google.gson.annotations.Expose;
import com.jalrolia.utils.ValidacaoModel;
import com.j256.ormlite.field.DatabaseField;

import java.util.ArrayList;

public class Municipio extends Model {
	
	@DatabaseField(id = true)
	@Expose(serialize = true)
	private long id;
	
	/**
	 * Without auto refresh, a loaded estado carries only its id.
	 */
	@DatabaseField(canBeNull = false, foreign = true)
	@Expose(serialize = true)
	private Estado estado;
	
	/**
	 * Required and validated, yet kept out of JSON by serialize = false.
	 */
	@DatabaseField(canBeNull = false)
	@Expose(serialize = false)
	private String nome;
	
	/**
	 * Written to JSON under the field name ibge, while the getter and setter use the name
	 * codigoIbge.
	 */
	@DatabaseField(canBeNull = false, defaultValue = "0")
	@Expose(serialize = true)
	private Integer ibge;
	
	public Integer getCodigoIbge() {
		return ibge;
	}

	public void setCodigoIbge(Integer codigoIbge) {
		this.ibge = codigoIbge;
	}

	public Long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public Estado getEstado() {
		return estado;
	}

	public void setEstado(Estado estado) {
		this.estado = estado;
	}

	public String getNome() {
		return nome;
	}

	public void setNome(String nome) {
		this.nome = nome;
	}

	@Override
	public ValidacaoModel validacao(){


		// Works on the inherited valida; the field entries are set only when a check fails.
		super.validacao();
		ArrayList<Pair<String,String>> campos=new ArrayList<>();

		if (estado==null){
			campos.add(new Pair("estado","Campo not null"));
		}

		if (nome==null||nome.equals("")){
			campos.add(new Pair("nome","Campo not null"));
		}


		if (campos.size()==0){
			valida.setErro(false);
			valida.setMensagem("ok");
		}
		else{
			valida.setErro(true);
			valida.setMensagem("Erro de Validação");
			valida.setCampos(campos);
		}
		return  valida;
	}

	@Override
	public void converteHtmlEntities() {

		nome = Html.fromHtml(nome).toString();


	}
}
