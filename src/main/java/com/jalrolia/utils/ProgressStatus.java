/*
 * Holds a progress count, its maximum and labels for a running task, and turns the count into a
 * percentage string.
 */
package com.jalrolia.utils;

import java.text.DecimalFormat;

public class ProgressStatus{

	private Integer progresso;
	private Integer max;
	private String status;
	private String funcao;

	public ProgressStatus(String funcao, int progresso, int max, String status) {
		this.progresso = progresso;
		this.max = max;
		this.status = status;
		this.funcao = funcao;
	}

	/**
	 * A zero maximum or a count at or past it gives 100; otherwise up to two decimals in the
	 * default locale, so 1 of 3 gives 33.33 or 33,33, and any exception gives 0.
	 */
	public String getPencent() {
		String result = "0";
		try {
			if(this.max == 0){
				result = "100";
			}else{
				DecimalFormat df = new DecimalFormat();
				df.setMaximumFractionDigits(2);
				result = (progresso >= max) ? "100" : df.format((double)progresso / (double)max * 100.0);				
			}
		} catch (final Exception e) {
			result = "0";
		}
		return result;
	}

	public int getProgresso() {
		return progresso;
	}

	public void setProgresso(int progresso) {
		this.progresso = progresso;
	}

	public int getMax() {
		return max;
	}

	public void setMax(int max) {
		this.max = max;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getFuncao() {
		return funcao;
	}

	public void setFuncao(String funcao) {
		this.funcao = funcao;
	}
}
