package com.jalrolia.componentes;

import android.content.Context;
import android.text.InputType;
import android.text.method.DigitsKeyListener;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * Money or percentage field. The text is plain pt-BR number text ("1.234,56"), read back with
 * GenericUtils.parseNumber.
 */
public class CurrencyEditText extends EditText {

	public CurrencyEditText(Context context) {
		super(context);
		init();
	}

	public CurrencyEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public CurrencyEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		// The key listener also accepts the pt-BR decimal comma; the raw input type only picks
		// the numeric keyboard.
		setKeyListener(DigitsKeyListener.getInstance("0123456789.,"));
		setRawInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
	}
}
