/*
 * Saves Imagem rows and finds images whose files still need work. These are rows with a download
 * flag unset, rows flagged as downloaded whose file on disk is empty, and deleted rows whose
 * folder on external storage should be removed. Reads use the imagemDao field fetched at
 * construction, while saving fetches the DAO from the helper again. Failures in the file-related
 * queries are only logged, so callers get an empty list or no action.
 */
package com.jalrolia.controllers;

import android.os.Environment;

import com.jalrolia.database.DatabaseManager;
import com.jalrolia.model.Imagem;
import com.jalrolia.utils.DebugUtil;
import com.jalrolia.utils.Validacao;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class ImagemController extends Controller {

    public ImagemController() {
    }

    private Dao<Imagem, Integer> imagemDao = DatabaseManager.getHelper().getImagemDao();

    /**
     * Follows the same validate-then-createOrUpdate flow as the other controllers. It returns the
     * Validacao from imagem.validacao() with a success or error message added.
     */
    public Validacao gravarImagem(Imagem imagem) {
        Validacao valida = imagem.validacao();
        try {
            if (!valida.erro) {
                Dao.CreateOrUpdateStatus status = DatabaseManager.getHelper().getImagemDao().createOrUpdate(imagem);

                if (status.isCreated()) {
                    valida.mensagem = "Imagem inserida com sucesso";
                } else {
                    valida.mensagem = "Imagem atualizado com sucesso";
                }
            }
        } catch (SQLException e) {
            DebugUtil.log(e);
            valida.erro = true;
            valida.mensagem = "houve um erro ao gravar Imagem.";
            valida.exception = e;
            if(!gravaLogDeErros(valida))
            	valida.mensagem = "Houve um erro ao salvar o log\nIsso pode significar falhas significativas em seu sistema\npor favor entre em contato com o suporte técnico";
            
        }
        return valida;
    }


    // Rever a logica para buscar as imagens para download
    // consistir pelo flag de download
    // pegar apenas uma das imagens por registro
    // ou setar true todas as imagens caso todas tenham sido baixadas.
    
    public List<Imagem> getAllForDownload() {

    	// Starts as an empty list, so a SQLException yields an empty result rather than null.
    	List<Imagem> list = new ArrayList<Imagem>();
    	
        try {
        	QueryBuilder<Imagem, Integer> query = imagemDao.queryBuilder();
        	// Selects rows by the three download flags joined with or(), then applies and() with
        	// isDeleted, grouped in ORMLite's chaining order.
        	query.where().eq("isDownloaded", false).
        	or().eq("isDownloadedMedium", false).
        	or().eq("isDownloadedMini", false).
        	and().eq("isDeleted", false);
            
            list = imagemDao.query(query.prepare());
        } catch (SQLException e) {
            DebugUtil.log(e);
        }
        return list;
    }

    public List<Imagem> getAllImagesDownloadError() {
    	List<Imagem> imagens = new ArrayList<Imagem>();
    	try {
			QueryBuilder<Imagem, Integer> builder = imagemDao.queryBuilder();
			Where<Imagem, Integer> where = builder.where();
			where.eq("isDownloaded", true);
			where.or().eq("isDownloadedMedium", true);
			where.or().eq("isDownloadedMini", true);
			where.and().eq("isDeleted", false);
			List<Imagem> imagensAux = where.query();
			// Only the first flag that is true is checked, in the order full, medium, mini. For
			// example, with isDownloaded true and a non-empty full file, the image is skipped even
			// if its mini file is empty. A missing file also skips the image, since only an
			// existing zero-length file counts.
			for (Imagem imagem : imagensAux) {
				if(imagem.getIsDownloaded()){
					File f = new File(imagem.getPicture());
					if(f.exists()){
						if(f.length() == 0)
							imagens.add(imagem);
					}
				}else if(imagem.getIsDownloadedMedium()){
					File f = new File(imagem.getPictureMedium());
					if(f.exists()){
						if(f.length() == 0)
							imagens.add(imagem);
					}
				}else if(imagem.getIsDownloadedMini()){
					File f = new File(imagem.getPictureMini());
					if(f.exists()){
						if(f.length() == 0)
							imagens.add(imagem);
					}
				}
			}
		} catch (SQLException e) {
			DebugUtil.log(e);
		}
    	return imagens;
    }
    
    public void destroyImagesIfIsDeleted() {

    	try {
            List<Imagem> imagens = imagemDao.queryBuilder().where().eq("isDeleted", true).query();
            // Touches only files on disk, and the isDeleted rows stay in the table.
            if(imagens != null && imagens.size() > 0){
            	for (Imagem imagem : imagens) {
            		// Image files sit in a folder named after the image id under external storage,
            		// for example .../jalrolia/imagens/42/.
            		String path = Environment.getExternalStorageDirectory().getPath() + "/jalrolia/imagens/"+imagem.getId()+"/";
        			File pathFolder = new File(path);
        			if(pathFolder.exists()){
        				// listFiles returns null when the path is not a readable directory, and in
        				// that case the folder is left alone.
        				File[] files = pathFolder.listFiles();
        				if(files != null){
        					for (File f : files) {
        						if(f.exists()){
        							f.delete();
        						}
					        }
        					// File.delete removes a directory only once it is empty, which is why
        					// its files are deleted first.
        					pathFolder.delete();
        				}
        			}
				}
            }

        } catch (SQLException e) {
            DebugUtil.log(e);
        }
    }
}
