/*
 * Gson holder of a lotePda, a count and a list of lotes, with no database mapping.
 */
package com.jalrolia.model;

import com.google.gson.annotations.Expose;

import java.util.ArrayList;

public class  FeedbackLotes{
	@Expose(serialize = true)
	public String lotePda;
	@Expose(serialize = true)
	public int count;

	@Expose(serialize = true)
	public ArrayList<String> lotes;

}
