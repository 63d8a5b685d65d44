/*
 * Orders order items by their order's date text, newest first, with null dates and then the
 * xx.xx.xxxx placeholder ahead of real dates; both items must have a non-null pedido.
 */
package com.jalrolia.utils;

import com.jalrolia.controllers.Controller;
import com.jalrolia.model.ItemPedido;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;

public class ItemPedidoComparator implements Comparator<ItemPedido> {

	@Override
	public int compare(ItemPedido itemOne, ItemPedido itemTwo) {
		int r = 0;

		if (itemTwo.getPedido().getData() != null|| itemOne.getPedido().getData() != null) {
			if (itemOne.getPedido().getData() == null) {
				r = -1;
			} else if (itemTwo.getPedido().getData() == null) {
				r = 1;
			} else {
				if (!itemTwo.getPedido().getData().equals(itemOne.getPedido().getData())){
					if(itemOne.getPedido().getData().equals("xx.xx.xxxx")){
						r = -1;
					} else if(itemTwo.getPedido().getData().equals("xx.xx.xxxx")) {
						r = 1;
					} else {
						SimpleDateFormat df = new SimpleDateFormat("dd.MM.yyyy HH:mm", new Locale ("pt", "BR"));				
						Date d1;
						try {
							// Each text is read as dd.MM.yyyy with a midnight time appended to fit
							// the pattern; comparing d2 with d1 reverses the natural order so a
							// later date sorts earlier, and a parse failure is logged and counts
							// as equal.
							d1 = df.parse(itemOne.getPedido().getData() + " 00:00");
							Date d2 = df.parse(itemTwo.getPedido().getData() + " 00:00");
							r = d2.compareTo(d1);						
						} catch (ParseException e) {
							Controller.gravaLogDeErros(new Validacao(true, "Erro ao ordenar histórico de itens", e));
						}
					}
				} else {
					r = 0;
				}
			}
		}

		return r;
	}


}
