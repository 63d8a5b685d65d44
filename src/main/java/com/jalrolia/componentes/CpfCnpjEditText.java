package com.jalrolia.componentes;

import android.content.Context;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * CPF or CNPJ field holding bare digits: at most 14 when isCnpj is true, 11 otherwise. Set
 * isCnpj before setText, because the limit applies whenever the text changes.
 */
public class CpfCnpjEditText extends EditText {

	public boolean isCnpj = false;

	public CpfCnpjEditText(Context context) {
		super(context);
		init();
	}

	public CpfCnpjEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public CpfCnpjEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		setRawInputType(InputType.TYPE_CLASS_NUMBER);
		setFilters(new InputFilter[] { new InputFilter() {
			@Override
			public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
				StringBuilder digitos = new StringBuilder();
				for (int i = start; i < end; i++) {
					char c = source.charAt(i);
					if (c >= '0' && c <= '9') {
						digitos.append(c);
					}
				}
				int livre = (isCnpj ? 14 : 11) - (dest.length() - (dend - dstart));
				if (livre < 0) {
					livre = 0;
				}
				if (digitos.length() > livre) {
					digitos.setLength(livre);
				}
				// null keeps the typed text unchanged.
				return digitos.length() == end - start ? null : digitos.toString();
			}
		} });
	}
}
