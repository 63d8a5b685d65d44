/*
 * Stores an error report, made of a required description and optional details, as an ORMLite row
 * with a generated id and an isEnviado flag that defaults to false. enviarEmail mails the
 * description and details through GMailSender on the Gmail SMTP host, logging in with the email
 * and password held in the ChaveAcesso record. Any failure there, including a missing ChaveAcesso,
 * is passed to DebugUtil.log and swallowed, and isEnviado is not changed by the send.
 */
package com.jalrolia.model;

import com.google.gson.annotations.Expose;
import com.jalrolia.controllers.ChaveAcessoController;
import com.jalrolia.utils.DebugUtil;
import com.jalrolia.web.GMailSender;
import com.j256.ormlite.field.DatabaseField;

public class LogDeErros {

	@DatabaseField(generatedId = true)
	@Expose(serialize = true)
	private int id;

	@DatabaseField(canBeNull = true)
	@Expose(serialize = true)
	private String detalhes;

	@DatabaseField(canBeNull = false)
	@Expose(serialize = true)
	private String descricao;

	@DatabaseField(canBeNull = false, defaultValue = "false")
	@Expose(serialize = false)
	private Boolean isEnviado;

	/**
	 * Returns the boxed field, which is null on an object built with either constructor until it
	 * is set or loaded.
	 */
	public Boolean isEnviado() {
		return isEnviado;
	}

	public void setIsEnviado(Boolean isEnviado) {
		this.isEnviado = isEnviado;
	}

	//precisa do vazio, pois o framework ORMlite só consegue criar uma tabela se tiver um construtor
	//vazio.
	public LogDeErros() {

	}

	public LogDeErros(String descricao, String detalhes) {
		this.descricao = descricao;
		this.detalhes = detalhes;
	}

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

	public String getDetalhes() {
		return detalhes;
	}

	public void setDetalhes(String detalhes) {
		this.detalhes = detalhes;
	}
	
	public void enviarEmail(){
		try {
			// The login is the seller's own mail account from the Config screen.
			ChaveAcesso chave = new ChaveAcessoController().getChaveAcesso();
			GMailSender  sender = new GMailSender("smtp.gmail.com", chave.getEmail(), chave.getPasswordEmail());
			String msgDetalhes = "Descrição :\n" + this.descricao + "\n"+ "Detalhes: \n"+ this.detalhes;
			sender.sendMail("Erro ocorrido com jalrolia",
							msgDetalhes,
							"suporte@empresa.example",
							"suporte@empresa.example");
		} catch (Exception e) {
		DebugUtil.log(e);
		}
	}
}
