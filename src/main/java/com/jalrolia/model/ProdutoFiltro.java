/*
 * Stores a named product search filter through ORMLite, holding a group, a subgroup, description
 * text, an ordering, a result limit and a promotion flag. Its validacao only requires the name.
 */
package com.jalrolia.model;

import android.util.Pair;

import com.google.gson.annotations.Expose;
import com.jalrolia.utils.ValidacaoModel;
import com.j256.ormlite.field.DatabaseField;

import java.util.ArrayList;

public class ProdutoFiltro extends Model {
	
	@DatabaseField
	private boolean isPromocao;

	@DatabaseField
	private int limit;
	
	/**
	 * Neither a column nor exposed, and its getter turns null into false.
	 */
	private Boolean novo = false;
	
	public Boolean getNovo() {
		return novo != null ? novo : false;
	}

	public void setNovo(Boolean novo) {
		this.novo = novo;
	}

	@Expose(serialize = true)
	@DatabaseField(generatedId=true)
	private int id;

	@Expose(serialize = true)
	@DatabaseField(canBeNull=false, unique=false)
	private String nome;

	@Expose(serialize = true)
	@DatabaseField(canBeNull=true, foreign=true)
	private Grupo grupo;
	@Expose(serialize = true)
	@DatabaseField(canBeNull=true, foreign=true)
	private SubGrupo subGrupo;

	/**
	 * Description and ordering start as "" on a new instance, even though the columns allow null.
	 */
	@Expose(serialize = true)
	@DatabaseField(canBeNull=true)
	private String descricao = "";
	@Expose(serialize = true)
	@DatabaseField(canBeNull=true)
	private String ordenacao = "";
	
	public long getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getNome() {
		return nome;
	}

	public void setNome(String nome) {
		this.nome = nome;
	}

	public Grupo getGrupo() {
		return grupo;
	}

	public void setGrupo(Grupo grupo) {
		this.grupo = grupo;
	}

	public SubGrupo getSubGrupo() {
		return subGrupo;
	}

	public void setSubGrupo(SubGrupo subGrupo) {
		this.subGrupo = subGrupo;
	}

	public String getDescricao() {
		return descricao;
	}

	public void setDescricao(String descricao) {
		this.descricao = descricao;
	}

	public String getOrdenacao() {
		return ordenacao;
	}

	public void setOrdenacao(String ordenacao) {
		this.ordenacao = ordenacao;
	}

	public int getLimit() {
		return limit;
	}

	public void setLimit(int limit) {
		this.limit = limit;
	}

	public boolean isPromocao() {
		return isPromocao;
	}

	public void setPromocao(boolean promocao) {
		isPromocao = promocao;
	}

	@Override
	public void converteHtmlEntities() {
		
	}

	@Override
	public ValidacaoModel validacao() {
		// Returns the inherited valida object after super.validacao(), setting its error flag and
		// field list only when the name is null. An empty string still passes.
		super.validacao();
		ArrayList<Pair<String, String >> campos = new ArrayList<>();
		if (getNome() == null)
			campos.add(new Pair<String, String>("Nome", "Deve ser Preenchido"));

		if (campos.size() > 0){
			valida.setErro(true);
			valida.setCampos(campos);
		}

		return valida;
	}
}
