/*
 * Shows a full-screen photo gallery for the product held in AppController.produtoSelecionado. Its
 * pictures sit in a list of ImageNode entries, shown three at a time as thumbnails plus a larger
 * main image. The arrow buttons start a PageTask with a step of three. selectPage moves PagePos by
 * one page, frees the bitmaps of the page it left, and loads the new ones. Each view's tag holds
 * its index into drawables, so a click on the main image can open that picture in a zoomable view.
 * The zoom flag tells onBackPressed whether to rebuild the gallery or leave the screen.
 */
package com.jalrolia.activity;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import com.actionbarsherlock.app.ActionBar.Tab;
import com.actionbarsherlock.view.Menu;
import com.quarara.jalrolia.R;
import com.jalrolia.adapter.PrecoAdapter;
import com.jalrolia.componentes.TouchImageView;
import com.jalrolia.controllers.AppController;
import com.jalrolia.model.Imagem;
import com.jalrolia.model.Produto;
import com.jalrolia.utils.DebugUtil;
import com.jalrolia.utils.ImageNode;
import com.jalrolia.utils.PageTask;

import java.util.ArrayList;
import java.util.List;

public class ProdutoDetalhesActivity extends UPActivity {

	/**
	 * image1 to image3 are the three thumbnail slots and imagePrincipal is the large preview; each
	 * tag is an Integer index into drawables, or null when the slot shows the placeholder.
	 */
	private ImageView image1, image2, image3, imagePrincipal;

	private Produto produto;
	private List<ImageNode> drawables;
	private ImageView selectedImageView;
	
	/**
	 * Page steps for the arrow buttons; selectPage only checks the sign, and the page width of
	 * three is fixed in its own arithmetic.
	 */
	private final int NEXT = 3;
	private final int BACK = -3;
    /**
     * Index in drawables of the first thumbnail on the current page, always a multiple of three
     * unless a backward wrap sets it to size minus 3.
     */
    private int PagePos = 0;

    private boolean zoom;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The product must be read before the layout is built, because getDrawablesList reads its
		// images.
		produto = AppController.produtoSelecionado;
		setTheme(R.style.Theme_Sherlock_Light);
		super.onCreate(savedInstanceState);
		zoom = false;
		// The title and fullscreen flags are set before setContentView, since Android rejects
		// window feature requests after content is added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.galeria_produtos);

		// Views are bound before getDrawablesList and setupUI, because setupUI attaches listeners
		// to them and calls selectPage.
		carregaComponentesDetalhes();
		getDrawablesList();
		setupUI();
		   
		setSupportProgressBarIndeterminateVisibility(false);
	}

	public void carregaComponentesDetalhes(){
		image1 = (ImageView) findViewById(R.id.galeriaProdutosImage1);
		image2 = (ImageView) findViewById(R.id.galeriaProdutosImage2);
		image3 = (ImageView) findViewById(R.id.galeriaProdutosImage3);
		imagePrincipal = (ImageView) findViewById(R.id.galeriaProdutosImagePrincipal);
		imagePrincipal.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// A null tag means the preview shows the placeholder, so there is no picture to
				// zoom.
				if(imagePrincipal.getTag() != null){
					TouchImageView im = new TouchImageView(
							ProdutoDetalhesActivity.this); 
					im.setBackgroundColor(Color.BLACK);
					// The bitmap is allocated again first, since paging may have recycled it.
					drawables.get((Integer)imagePrincipal.getTag()).alloc();
					im.setImageBitmap(drawables.get((Integer)imagePrincipal.getTag()).getImage());
					im.setMaxZoom(4f);//change the max level	
					// Swapping the whole content view drops the gallery views; onBackPressed
					// relies on this flag to rebuild them.
					zoom = true;
					setContentView(im);
				}
			}
		});
	}
	
	private void changeBorderForSelectedImage(int selectedItemPos) {
		ImageView imageView = selectedImageView;
		imageView.setBackgroundDrawable(getResources().getDrawable(R.drawable.image_border));
		imageView.setPadding(3, 3, 3, 3);
	}
	
	/**
	 * Builds one ImageNode per product image, in the product's order, so list indices match image
	 * order. The first node is also the root, and every later node is added to it as a child. With
	 * no images the list stays empty and selectPage does nothing.
	 */
	private void getDrawablesList(){
		drawables = new ArrayList<ImageNode>();
		ArrayList<Imagem> imagens = produto.getImagens();
		if(imagens.size()!=0){
			ImageNode raiz = new ImageNode(imagens.get(0).getPicture());
			drawables.add(raiz);
			for (int i = 1; i<imagens.size(); i++) {
				ImageNode filho = new ImageNode(imagens.get(i).getPicture());
				raiz.add(filho);
				drawables.add(filho);
			}
		}
	}
	/**
	 * Direction below zero goes back a page, above zero goes forward, and zero just redraws the
	 * current page.
	 */
	public void selectPage(int direction) {
        if ((drawables.size()) != 0) {
                if (direction < 0) {
                        if (PagePos >= 3) {
                                PagePos =PagePos- 3;
                        } else {
                                // Going back from the first page wraps to the last full page. For
                                // example, with 7 images PagePos becomes 4 and shows indices 4 to
                                // 6; with fewer than 3 images it is clamped to 0.
                                PagePos = drawables.size() - 3;

                                if (PagePos < 0) {
                                        PagePos = 0;
                                }
                        }
                        // This frees the bitmaps of the page just left, three slots after the new
                        // position. An index past the end throws, and the exception is only logged
                        // so paging goes on.
                        try {
                                drawables.get(PagePos + 3).getImage().recycle();
                                drawables.get(PagePos + 4).getImage().recycle();
                                drawables.get(PagePos + 5).getImage().recycle();
                        } catch (Exception e) {
                        	DebugUtil.log(e);
                        }

                }
                if (direction > 0) {
                        // Going forward moves three places while the current page is not the last.
                        // With 7 images, 0 goes to 3 and 3 goes to 6, and 6 wraps back to 0.
                        if (PagePos < drawables.size() - 3) {
                                PagePos =PagePos + 3;
                       
                        } else {
                                PagePos = 0;
                        }
                        // This frees the three slots just before the new position. After a wrap to
                        // 0 those indices are negative, and the exception is caught and logged in
                        // the same way.
                        try {
                        	if (PagePos < drawables.size()) {
                        		drawables.get(PagePos - 1).getImage().recycle();
                        		drawables.get(PagePos - 2).getImage().recycle();
                        		drawables.get(PagePos - 3).getImage().recycle();
                        	}
                        } catch (Exception ef) {
                        	DebugUtil.log(ef);
                        }
                }
                // Each slot loads its bitmap and records its index. A slot past the end of the
                // list gets the placeholder and a null tag, so clicking it cannot open zoom.
                if (PagePos < drawables.size()) {
                        drawables.get(PagePos).alloc();
                        image1.setImageBitmap(drawables.get(PagePos).getImage());
                        image1.setTag(PagePos);
                } else {
                        image1.setImageResource(R.drawable.ic_content_picture);
                        image1.setTag(null);
                }
                if ((PagePos + 1) < drawables.size()) {
                        drawables.get(PagePos + 1).alloc();
                        image2.setImageBitmap(drawables.get(PagePos + 1).getImage());
                        image2.setTag(PagePos+1);
                } else {
                        image2.setImageResource(R.drawable.ic_content_picture);
                        image2.setTag(null);
                }

                if ((PagePos + 2) < drawables.size()) {
                    	drawables.get(PagePos + 2).alloc();
                        image3.setImageBitmap(drawables.get(PagePos + 2).getImage());
                        image3.setTag(PagePos+2);
                } else {
                        image3.setImageResource(R.drawable.ic_content_picture);
                        image3.setTag(null);
                }
                // The preview always resets to the first thumbnail of the page.
                selectedImageView = image1;
                imagePrincipal.setImageDrawable(selectedImageView.getDrawable());
                imagePrincipal.setTag(selectedImageView.getTag());
        }
}

    private void setupUI() {

             selectedImageView = (ImageView) findViewById(R.id.selected_imageview);
             
             ImageView leftArrowImageView = (ImageView) findViewById(R.id.left_arrow_imageview);
             ImageView rightArrowImageView = (ImageView) findViewById(R.id.right_arrow_imageview);

             leftArrowImageView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// The progress indicator is switched on here; onCreate switches it off after
					// the first page is drawn.
					setSupportProgressBarIndeterminateVisibility(true);
					PageTask pt = new PageTask(ProdutoDetalhesActivity.this);
					pt.execute(BACK);
				}
			});

             
             rightArrowImageView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                             setSupportProgressBarIndeterminateVisibility(true);
                             PageTask pt = new PageTask(ProdutoDetalhesActivity.this);
             					 pt.execute(NEXT);
                    }
             });

             // A thumbnail click copies the thumbnail's drawable and index tag into the preview,
             // so zoom opens the same picture.
             OnClickListener click = new OnClickListener() {
                    public void onClick(View view) {
                             
                             	imagePrincipal.setImageDrawable(((ImageView) view).getDrawable());
                                imagePrincipal.setTag(view.getTag());

                    	
                    }
             };

             image1.setOnClickListener(click);
             image2.setOnClickListener(click);
             image3.setOnClickListener(click);
             // This draws the page at the current PagePos without moving it, so after zoom the
             // gallery returns to the page it was on.
             selectPage(0);
    }
	
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	@Override
	public void onTabSelected(Tab tab, FragmentTransaction ft) {
		selecionaTab(tab);
	}

	@Override
	public void onTabUnselected(Tab tab, FragmentTransaction ft) {

	}

	@Override
	public void onTabReselected(Tab tab, FragmentTransaction ft) {

	}
	
	@Override
	public void onBackPressed() {
		if(!zoom){
			// Leaving the screen recycles every node's bitmap before the activity finishes.
			for (int i =0; i<drawables.size(); i++) {
				drawables.get(i).recycle();
			}
			super.onBackPressed();
		}else{
			// Returning from zoom restores the gallery layout and rebinds the views. It then
			// recycles all bitmaps, rebuilds the node list and redraws the current page.
			setContentView(R.layout.galeria_produtos);
			carregaComponentesDetalhes();
			for (int i =0; i<drawables.size(); i++) {
				drawables.get(i).recycle();
			}
			getDrawablesList();
			setupUI();
			zoom = false;
		}
			
	}
	
	public void selecionaTab(Tab tab){

		// The tab tag picks the screen: 0 is the detail layout, 1 is a price list with an empty
		// adapter, and 2 is a gallery rebuilt from the product images.
		switch ((Integer)tab.getTag()) {
			case 0:
				setContentView(R.layout.detalhes_produto);
				carregaComponentesDetalhes();
				break; 
			case 1:
				setContentView(R.layout.recycler_view_default);
					
					RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recyclerView_default);
					RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(this);
					recyclerView.setHasFixedSize(true);
					recyclerView.setLayoutManager(layoutManager);
					
					PrecoAdapter adapter = new PrecoAdapter(this, new ArrayList<>());
					recyclerView.setAdapter(adapter);
				break;
			case 2:
				setContentView(R.layout.galeria_prod);
				getDrawablesList();
				setupUI();
				break;
		}
	}

}
