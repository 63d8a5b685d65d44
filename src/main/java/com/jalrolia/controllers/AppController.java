/*
 * Acts as a static hub for the Android screens, holding shared UI state (loading flag, blocking
 * flags, selected product, scroll position), the main Context and the loaded typefaces. It starts
 * each Activity through an explicit Intent. Some open methods first place data in static fields of
 * other controllers, such as ClienteController.clienteAtual or PedidoController.itemAtual, instead
 * of Intent extras. setContextPrincipal must run before createFonts, and createFonts before
 * setFaceTypeViewGroup, because each step reads what the previous one stored. The last-used
 * product filter is kept in the Application row with id 1.
 */
package com.jalrolia.controllers;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.jalrolia.activity.AdicionarProdutoActivity;
import com.jalrolia.activity.CadastroClienteActivity;
import com.jalrolia.activity.CadastroFiltrosActivity;
import com.jalrolia.activity.ClienteDetalhesActivity;
import com.jalrolia.activity.ConcederDescontoActivity;
import com.jalrolia.activity.FinalizarPedidoActivity;
import com.jalrolia.activity.LicencaActivity;
import com.jalrolia.activity.MenuActivity;
import com.jalrolia.activity.PedidosPendentesActivity;
import com.jalrolia.activity.PriceChangeActivity;
import com.jalrolia.activity.PrincipalActivity;
import com.jalrolia.activity.ProdutoDetalhesActivity;
import com.jalrolia.activity.ProdutoHistoricoActivity;
import com.jalrolia.activity.SequencialActivity;
import com.jalrolia.activity.SyncActivity;
import com.jalrolia.activity.UPActivity;
import com.jalrolia.database.DatabaseManager;
import com.jalrolia.model.Application;
import com.jalrolia.model.ChaveAcesso;
import com.jalrolia.model.Cliente;
import com.jalrolia.model.ItemPedido;
import com.jalrolia.model.Model;
import com.jalrolia.model.Produto;
import com.jalrolia.model.ProdutoFiltro;
import com.jalrolia.utils.DebugUtil;
import com.jalrolia.utils.GenericUtils;

import java.sql.SQLException;
import java.util.ArrayList;

public class AppController extends Controller {

    public static final String PRODUCTION_SERVER_IP = "servidor-producao.example";

    public static final String FONT_REGULAR = "fonts/roboto_regular.ttf";
    public static final String FONT_NEGRITO = "fonts/roboto_bold.ttf";
    public static final String FONT_ITALICO = "fonts/roboto_italic.ttf";
    private static final int SWIPE_MIN_DISTANCE = 120;
    private static final int SWIPE_MAX_OFF_PATH = 250;
    private static final int SWIPE_THRESHOLD_VELOCITY = 200;
    public static String IDENTIFICACAO = "";
    public static String VERSAO_ATUAL = "";

    public static boolean carregando = false;
    public static Context loading;

    public static final String API_VERSION = "v1";

    /**
     * While true, openAdicionarItem refuses to open the add-item screen; bloquearProdutos below
     * has the same effect.
     */
    public static boolean bloquearCarrinho = false;
    public static int scrollYProdutos = 0;

    public static Produto produtoSelecionado;

    public static final int REDIRECT_TO_START = 100;

    /**
     * Null until createFonts runs; setFaceTypeViewGroup applies whichever of these matches the
     * requested font path.
     */
    public static Typeface FONT_ASSET_REGULAR, FONT_ASSET_NEGRITO, FONT_ASSET_ITALICO;

    public static final Float FONT_SIZE_TEXT = 10f;
    public static final Float FONT_SIZE_HEADER1 = 12f;


    public AppController() {
    }

    /**
     * Reads the assets through the main context, so setContextPrincipal must have been called
     * first.
     */
    public static void createFonts() {
        FONT_ASSET_REGULAR = Typeface.createFromAsset(getContextoPrincipal().getAssets(), FONT_REGULAR);
        FONT_ASSET_NEGRITO = Typeface.createFromAsset(getContextoPrincipal().getAssets(), FONT_NEGRITO);
        FONT_ASSET_ITALICO = Typeface.createFromAsset(getContextoPrincipal().getAssets(), FONT_ITALICO);

    }

    public static boolean bloquearProdutos = false;


    public static void setCarregando(boolean estado) {
        AppController.carregando = estado;
    }

    public static boolean getCarregando() {
        return AppController.carregando;
    }

    /**
     * Application-wide Context stored by setContextPrincipal; createFonts loads the typeface
     * assets through it.
     */
    private static Context contextPrincipal;

    public static void setContextPrincipal(Context contextoPrincipal) {
        contextPrincipal = contextoPrincipal;
    }

    public static void setContextAtual(Context contextoAtual) {
    }

    public static ArrayList<String> telasAbertas;


    private void Open(final Context context, final Class classe, boolean unico) {
        if (telasAbertas == null) {
            telasAbertas = new ArrayList<String>();
        }
        if (unico) {

            for (int i = 0; i < telasAbertas.size(); i++) {
                if (telasAbertas.get(i).equals(classe.getName())) {
                    return;
                }
            }
        }

        telasAbertas.add(classe.getName());
        Intent intent = new Intent(context, classe);
        context.startActivity(intent);
    }

    /**
     * Reads the access key to set the global decimal precision (4 when getUsaQuatroCasasDecimais
     * is true, otherwise 2) before choosing the home screen by getLayoutPda. Layout 1 opens
     * MenuActivity on tablets and PrincipalActivity otherwise, and layout 2 opens
     * SequencialActivity.
     */
    public static void openPrincipal(final Context context) {
        Intent intent = null;
        ChaveAcesso chave = new ChaveAcessoController().getChaveAcesso();
        GenericUtils.NUMERO_CASAS_DECIMAIS = chave.getUsaQuatroCasasDecimais() ? 4 : 2;

        switch (chave.getLayoutPda()) {
            case 1:

                // The cast requires the caller's context to be a UPActivity whenever layout 1 is
                // configured.
                if (((UPActivity) context).isTablet(context)) {
                    intent = new Intent(context, MenuActivity.class);
                } else {
                    intent = new Intent(context, PrincipalActivity.class);
                }
                break;
            case 2:
                intent = new Intent(context, SequencialActivity.class);
                break;
        }

        context.startActivity(intent);
    }

    public static void openLicenca(final Context context) {
        Intent intent = new Intent(context, LicencaActivity.class);
        context.startActivity(intent);
    }

    public static void openCadastroFiltros(final Context context) {
        Intent intent = new Intent(context, CadastroFiltrosActivity.class);
        context.startActivity(intent);
    }

    public static void openPedidosPendentes(final Context context) {
        Intent intent = new Intent(context, PedidosPendentesActivity.class);
        context.startActivity(intent);
    }

    public static void openDetalhesCliente(final Context context) {
        Intent intent = new Intent(context, ClienteDetalhesActivity.class);
        context.startActivity(intent);
    }

    public static void openHistoricoProduto(final Context context) {
        Intent intent = new Intent(context, ProdutoHistoricoActivity.class);
        context.startActivity(intent);
    }

    public static void openDetalhesProduto(final Context context) {
        Intent intent = new Intent(context, ProdutoDetalhesActivity.class);
        context.startActivity(intent);
    }

    public static void openCadastroCliente(final Context context, final Cliente cliente) {
        // The client goes to the new screen through the static ClienteController.clienteAtual
        // rather than an Intent extra. The overload without a client leaves that field unchanged.
        ClienteController.clienteAtual = cliente;
        Intent intent = new Intent(context, CadastroClienteActivity.class);
        context.startActivity(intent);

    }

    public static void openCadastroCliente(final Context context) {
        Intent intent = new Intent(context, CadastroClienteActivity.class);
        context.startActivity(intent);

    }

    public static void openSincroniza(final Context context) {
        Intent intent = new Intent(context, SyncActivity.class);
        context.startActivity(intent);
    }

    public static void openFinalizarPedido(final Context context) {
        Intent intent = new Intent(context, FinalizarPedidoActivity.class);
        context.startActivity(intent);
    }

    public static void openAlteraPreco(final Context context) {
        Intent intent = new Intent(context, PriceChangeActivity.class);
        context.startActivity(intent);
    }

    public static void openConcederDesconto(final Context context) {
        Intent intent = new Intent(context, ConcederDescontoActivity.class);
        context.startActivity(intent);
    }



    public static void openAdicionarItem(final Model item, final Context context) {
        // Both PedidoController fields are reset first so an earlier edit does not carry over. An
        // ItemPedido is passed through those static fields in edit mode, and a Produto travels as
        // a JSON extra named produto. Any other Model opens the screen with neither.
        if (!bloquearProdutos && !bloquearCarrinho) {
            Intent intent = new Intent(context, AdicionarProdutoActivity.class);
            // Only fields marked with Gson's @Expose annotation are written to the JSON.
            Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();

            PedidoController.itemAtual = null;
            PedidoController.editandoItem = false;
            if (item instanceof ItemPedido) {
                PedidoController.itemAtual = (ItemPedido) item;
                PedidoController.editandoItem = true;
            } else if (item instanceof Produto) {
                intent.putExtra("produto", gson.toJson(item));
            }

            context.startActivity(intent);
        }
    }

    public static Context getContextoPrincipal() {
        return contextPrincipal;
    }

    /**
     * Walks the view tree depth first, recursing into nested ViewGroups and setting the typeface
     * on each TextView. type must equal one of the three font path constants, and any other string
     * leaves the TextViews untouched; passing FONT_NEGRITO, for example, gives every text in the
     * tree the bold typeface.
     */
    public static void setFaceTypeViewGroup(final ViewGroup viewGroup, final String type) {
        for (int i = 0; i < viewGroup.getChildCount(); i++) {
            if (viewGroup.getChildAt(i) instanceof ViewGroup) {
                setFaceTypeViewGroup((ViewGroup) viewGroup.getChildAt(i), type);
            } else if (viewGroup.getChildAt(i) instanceof TextView) {
                if (type.equals(FONT_REGULAR))
                    ((TextView) viewGroup.getChildAt(i)).setTypeface(FONT_ASSET_REGULAR);
                else if (type.equals(FONT_NEGRITO))
                    ((TextView) viewGroup.getChildAt(i)).setTypeface(FONT_ASSET_NEGRITO);
                else if (type.equals(FONT_ITALICO))
                    ((TextView) viewGroup.getChildAt(i)).setTypeface(FONT_ASSET_ITALICO);
            }
        }
    }

    /**
     * Uses the same depth-first walk as setFaceTypeViewGroup, applying one color to every TextView
     * at any depth.
     */
    public static void setTextColorViewGroup(final ViewGroup viewGroup, final int color) {
        for (int i = 0; i < viewGroup.getChildCount(); i++) {
            if (viewGroup.getChildAt(i) instanceof ViewGroup) {
                setTextColorViewGroup((ViewGroup) viewGroup.getChildAt(i), color);
            } else if (viewGroup.getChildAt(i) instanceof TextView) {
                ((TextView) viewGroup.getChildAt(i)).setTextColor(color);
            }
        }
    }

    /**
     * Keeps the filter in the Application row with fixed id 1 by loading that row or creating a
     * new one, forcing the id to 1 and upserting, so repeated calls overwrite the same row.
     * Failures are only logged.
     */
    public void salvaUltimoFiltroUtilizado(ProdutoFiltro filtro) {
        try {
            Application app = DatabaseManager.getHelper().getApplicationDao().queryForId(1);

            if (app == null) {
                app = new Application();
            }

            app.setId(1);
            app.setUltimoFiltroUtilizado(filtro);
            DatabaseManager.getHelper().getApplicationDao().createOrUpdate(app);
        } catch (SQLException e) {
            DebugUtil.log(e);
        }

    }

    /**
     * Returns null when the row with id 1 does not exist yet or the query fails.
     */
    public ProdutoFiltro getUltimoFiltroUtilizado() {
        ProdutoFiltro produtoFiltro = null;

        try {
            Application application = DatabaseManager.getHelper().getApplicationDao().queryForId(1);
            if (application != null) {
                produtoFiltro = application.getUltimoFiltroUtilizado();
            }
        } catch (SQLException e) {
            DebugUtil.log(e);
        }

        return produtoFiltro;
    }
}
