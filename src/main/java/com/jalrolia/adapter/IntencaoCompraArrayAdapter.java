/*
 * Shows purchase intentions as ListView rows with the product's thumbnail, reference, description
 * and intended quantity. Each getView reloads the product from the database through its DAO before
 * reading it, then fills the row and tags it with the IntencaoCompra. Newly inflated rows get a
 * white background and the regular app font on every text view they contain.
 */
package com.jalrolia.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.quarara.jalrolia.R;
import com.jalrolia.controllers.AppController;
import com.jalrolia.database.DatabaseManager;
import com.jalrolia.model.Imagem;
import com.jalrolia.model.IntencaoCompra;
import com.jalrolia.model.Pedido;
import com.jalrolia.model.Produto;
import com.jalrolia.utils.DebugUtil;
import com.jalrolia.utils.GenericUtils;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.sql.SQLException;

public class IntencaoCompraArrayAdapter extends ArrayAdapter<IntencaoCompra> {
    private Context mContext;

    public IntencaoCompraArrayAdapter(Context context) {
        super(context, android.R.layout.simple_list_item_1);

        mContext = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = convertView;

        // A recycled row tagged with a Pedido is dropped and a fresh layout is inflated; any other
        // recycled row is reused as is, and only fresh rows receive the font.
        if(rowView == null || rowView.getTag() instanceof Pedido ){
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            rowView = inflater.inflate(R.layout.model_intencao_compra, parent, false);
            rowView.setBackgroundColor(Color.WHITE);

            setFaceTypeViewGroup((ViewGroup) rowView, AppController.FONT_REGULAR);
        }

        IntencaoCompra mIC = getItem(position);

        Produto mProduto = mIC.getProduto();
        try {
            // The refresh loads the product's current fields from the database into the same
            // object; if it fails, the error is logged and the row is drawn from whatever the
            // object already holds.
            DatabaseManager.getHelper().getProdutoDao().refresh(mProduto);
        } catch (SQLException e) {
            DebugUtil.log(e);
        }

        ImageView imagem = (ImageView) rowView.findViewById(R.id.imageView_produto);
        // The thumbnail comes from the product's miniatura first, then from the first image
        // flagged as a miniature. The placeholder stays when no thumbnail file is found.
        ImageLoader.getInstance().cancelDisplayTask(imagem);
        imagem.setImageResource(R.drawable.ic_content_picture);
        // When a miniatura exists but has no path, this condition fails and the image list is
        // searched instead.
        if (mProduto.getMiniatura() != null && mProduto.getMiniatura().getPictureMini() != null) {
            File imgFile = new File(mProduto.getMiniatura().getPictureMini());
            if (imgFile.exists()) {
                ImageLoader.getInstance().displayImage("file://" + imgFile.getPath(), imagem);
            }
        } else if(mProduto.getImagens() != null && mProduto.getImagens().size() > 0) {
            for (Imagem img : mProduto.getImagens()) {
                if(img.getIsMiniatura() && img.getPictureMini() != null) {
                    File imgFile = new File(img.getPictureMini());
                    if (imgFile.exists()) {
                        ImageLoader.getInstance().displayImage("file://" + imgFile.getPath(), imagem);
                    }
                    // The search stops at the first flagged miniature with a path, even if its
                    // file is missing, so later images are not tried.
                    break;
                }
            }
        }

        // Tagging with the intention rather than a Pedido lets the check above reuse this row.
        rowView.setTag(mIC);

        TextView tvDescricao = (TextView) rowView.findViewById(R.id.tvDescricao);
        tvDescricao.setTextSize(12);

        TextView tvQtde      = (TextView) rowView.findViewById(R.id.tvQuantidade);
        tvQtde.setTextSize(12);

        TextView tvReferencia = (TextView) rowView.findViewById(R.id.tvReferencia);
        tvReferencia.setTextSize(12);
        tvReferencia.setText(mContext.getResources().getString(R.string.referencia, mProduto.getReferencia()));
        tvQtde.setText(mContext.getResources().getString(R.string.quantidade, GenericUtils.formatNumber(mIC.getQuantidade())));

        tvDescricao.setText(mProduto.getDescricao());

        return rowView;
    }



    /**
     * Walks the view tree depth-first and gives every TextView, including subclasses such as
     * buttons, a typeface loaded from the asset path in type; nested groups are handled by
     * recursion, and a new Typeface is created for each text view.
     */
    public void setFaceTypeViewGroup(ViewGroup vg, String type){
        for(int i = 0; i < vg.getChildCount(); i++){
            if(vg.getChildAt(i) instanceof ViewGroup) {
                setFaceTypeViewGroup((ViewGroup)vg.getChildAt(i), type);
            } else if(vg.getChildAt(i) instanceof TextView) {
                ((TextView)vg.getChildAt(i)).setTypeface(Typeface.createFromAsset(getContext().getAssets(), type));
            }
        }
    }

}
