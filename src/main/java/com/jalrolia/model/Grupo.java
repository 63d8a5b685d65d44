/*
 * ORMLite and Gson entity for a group made of a caller-assigned id and a description. validacao
 * collects every failing field before it decides, and converteHtmlEntities decodes HTML entities
 * in the description to plain text.
 */
package com.jalrolia.model;

import android.text.Html;
import android.util.Pair;

import com.google.gson.annotations.Expose;
import com.jalrolia.utils.ValidacaoModel;
import com.j256.ormlite.field.DatabaseField;

import java.util.ArrayList;

public class Grupo extends Model {

	@DatabaseField(id = true)
	@Expose(serialize = true)
	private int id;

	@DatabaseField(canBeNull = false)
    @Expose(serialize = true)
	private String descricao;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getDescricao() {
		return descricao;
	}

	public void setDescricao(String descricao) {
		this.descricao = descricao;
	}

	@Override
	public ValidacaoModel validacao(){


		ValidacaoModel valida=super.validacao();
		ArrayList<Pair<String,String>> campos=new ArrayList<>();

		if (descricao==null||descricao.equals("") ){
			campos.add(new Pair("descrição","não pode ser nullo"));
		}

		// The id is not generated (id = true), so zero means it was never set.
		if (id==0){
			campos.add( new Pair("id","deve ser maior que zero"));
		}

		if (campos.size()==0){
			valida.setErro(false);
			valida.setMensagem("ok");
		}
		else{
			valida.setErro(true);
			valida.setMensagem("Erro de validação");
			valida.setCampos(campos);
		}


		return  valida;
	}

    @Override
    public void converteHtmlEntities() {

		// Html.fromHtml turns entities such as &amp; into characters, and toString keeps only the
		// plain text.
		descricao = Html.fromHtml(descricao).toString();


    }
}
