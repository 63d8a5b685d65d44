package com.jalrolia.componentes;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * Image that fits the view, zooms with a pinch up to the maximum zoom and pans with one finger,
 * always kept inside the view (centred while it is smaller than the view).
 */
public class TouchImageView extends ImageView {

	private static final float MIN_ZOOM = 1f;

	private Matrix matrix = new Matrix();
	private float maxZoom = 3f;
	private float zoom = 1f;
	// Size of the image as fitted at zoom 1.
	private float larguraAjustada;
	private float alturaAjustada;
	private PointF ultimo = new PointF();
	private ScaleGestureDetector scaleDetector;

	public TouchImageView(Context context) {
		super(context);
		scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				float novoZoom = Math.max(MIN_ZOOM, Math.min(maxZoom, zoom * detector.getScaleFactor()));
				float fator = novoZoom / zoom;
				zoom = novoZoom;
				matrix.postScale(fator, fator, detector.getFocusX(), detector.getFocusY());
				ajustaPosicao();
				return true;
			}
		});
		setScaleType(ScaleType.MATRIX);
	}

	public void setMaxZoom(float maxZoom) {
		this.maxZoom = maxZoom;
	}

	@Override
	public void setImageBitmap(Bitmap bm) {
		super.setImageBitmap(bm);
		ajustaImagem();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		ajustaImagem();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		scaleDetector.onTouchEvent(event);
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				ultimo.set(event.getX(), event.getY());
				break;
			case MotionEvent.ACTION_MOVE:
				if (!scaleDetector.isInProgress()) {
					matrix.postTranslate(event.getX() - ultimo.x, event.getY() - ultimo.y);
					ajustaPosicao();
				}
				ultimo.set(event.getX(), event.getY());
				break;
			case MotionEvent.ACTION_POINTER_UP:
				// The remaining finger continues the pan from where it is.
				int restante = event.getActionIndex() == 0 ? 1 : 0;
				ultimo.set(event.getX(restante), event.getY(restante));
				break;
		}
		return true;
	}

	/**
	 * Fits the whole image in the view, centred, at zoom 1.
	 */
	private void ajustaImagem() {
		Drawable d = getDrawable();
		if (d == null || d.getIntrinsicWidth() <= 0 || d.getIntrinsicHeight() <= 0
				|| getWidth() == 0 || getHeight() == 0) {
			return;
		}
		float escala = Math.min((float) getWidth() / d.getIntrinsicWidth(),
				(float) getHeight() / d.getIntrinsicHeight());
		larguraAjustada = d.getIntrinsicWidth() * escala;
		alturaAjustada = d.getIntrinsicHeight() * escala;
		zoom = 1f;
		matrix.setScale(escala, escala);
		matrix.postTranslate((getWidth() - larguraAjustada) / 2, (getHeight() - alturaAjustada) / 2);
		setImageMatrix(matrix);
	}

	/**
	 * Keeps the image inside the view: centred on an axis where it is smaller, with no empty
	 * border on an axis where it is larger.
	 */
	private void ajustaPosicao() {
		float[] v = new float[9];
		matrix.getValues(v);
		float dx = corrige(v[Matrix.MTRANS_X], getWidth(), larguraAjustada * zoom);
		float dy = corrige(v[Matrix.MTRANS_Y], getHeight(), alturaAjustada * zoom);
		matrix.postTranslate(dx, dy);
		setImageMatrix(matrix);
	}

	private float corrige(float trans, float tamanhoView, float tamanhoImagem) {
		if (tamanhoImagem <= tamanhoView) {
			return (tamanhoView - tamanhoImagem) / 2 - trans;
		}
		if (trans > 0) {
			return -trans;
		}
		if (trans < tamanhoView - tamanhoImagem) {
			return tamanhoView - tamanhoImagem - trans;
		}
		return 0;
	}
}
