package com.jalrolia.componentes;

import android.content.Context;
import android.text.InputType;
import android.text.method.NumberKeyListener;
import android.util.AttributeSet;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.EditText;

/**
 * Quantity field. Fractional units (isFracionario) take decimals such as "1,50"; the others take
 * whole numbers only. The flag is read whenever a key is typed or the keyboard opens.
 */
public class QtdeEditText extends EditText {

	private static final char[] DIGITOS = "0123456789".toCharArray();
	private static final char[] DIGITOS_DECIMAIS = "0123456789.,".toCharArray();

	public boolean isFracionario = false;

	public QtdeEditText(Context context) {
		super(context);
		init();
	}

	public QtdeEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public QtdeEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		setKeyListener(new NumberKeyListener() {
			@Override
			protected char[] getAcceptedChars() {
				return isFracionario ? DIGITOS_DECIMAIS : DIGITOS;
			}

			@Override
			public int getInputType() {
				return tipoEntrada();
			}
		});
	}

	private int tipoEntrada() {
		return isFracionario ? InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL
				: InputType.TYPE_CLASS_NUMBER;
	}

	@Override
	public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
		InputConnection ic = super.onCreateInputConnection(outAttrs);
		// The keyboard is chosen when it opens, after the caller has set isFracionario.
		outAttrs.inputType = tipoEntrada();
		return ic;
	}
}
