/*
 * Describes one product image for ORMLite and Gson: full, medium and mini variants, each stored as
 * a url and a picture string with its own isDownloaded flag. All five Boolean flags, isMiniatura,
 * isDeleted and the three download flags, are non-null columns that default to false in the table.
 * The owning Produto is a foreign key in the indexed produto_id column and is loaded together with
 * the image. The class only holds and returns state; its one piece of logic is the null guard in
 * getIsMiniatura.
 */
package com.jalrolia.model;

import com.google.gson.annotations.Expose;
import com.j256.ormlite.field.DatabaseField;

public class Imagem extends Model {

    /**
     * serialize = false keeps the product out of JSON. foreignAutoRefresh loads the whole Produto
     * row when an image is read, and the index speeds up lookups of a product's images.
     */
    @Expose(serialize = false)
    @DatabaseField(canBeNull = false, columnName = "produto_id",foreign = true,index=true, foreignAutoRefresh = true)
    private Produto produto;

    private int produto_id;

    @Expose(serialize = true)
    @DatabaseField
    private String url;

    @Expose(serialize = true)
    @DatabaseField
    private String pictureMini;

    @Expose(serialize = true)
    @DatabaseField
    private String picture;

    @Expose(serialize = true)
    @DatabaseField
    private String urlMini;

    @Expose(serialize = true)
    @DatabaseField
    private String pictureMedium;

    @Expose(serialize = true)
    @DatabaseField
    private String urlMedium;

    @DatabaseField(canBeNull = false,defaultValue = "false")
    @Expose(serialize = true)
    private Boolean isMiniatura;

    @DatabaseField(canBeNull = false,defaultValue = "false")
    @Expose(serialize = true)
    private Boolean isDownloaded;

    @DatabaseField(canBeNull = false,defaultValue = "false")
    @Expose(serialize = true)
    private Boolean isDownloadedMini;

    @DatabaseField(canBeNull = false,defaultValue = "false")
    @Expose(serialize = true)
    private Boolean isDownloadedMedium;

    @DatabaseField(canBeNull = false,defaultValue = "false")
    @Expose(serialize = true)
    private Boolean isDeleted;

    /**
     * Not generated, so the id must be assigned before the row is created.
     */
    @DatabaseField(id = true)
    @Expose(serialize = true)
    private int id;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getPicture() {
        return picture;
    }

    public void setPicture(String picture) {
        this.picture = picture;
    }

    public int getProduto_id() {
        return produto_id;
    }

    public void setProduto_id(int produto_id) {
        this.produto_id = produto_id;
    }

    public Produto getProduto() {
        return produto;
    }

    public void setProduto(Produto produto) {
        this.produto = produto;
    }

    @Override
    public void converteHtmlEntities() {

    }

    public String getPictureMini() {
        return pictureMini;
    }

    public void setPictureMini(String pictureMini) {
        this.pictureMini = pictureMini;
    }

    public String getPictureMedium() {
        return pictureMedium;
    }

    public void setPictureMedium(String pictureMedium) {
        this.pictureMedium = pictureMedium;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getUrlMini() {
        return urlMini;
    }

    public void setUrlMini(String urlMini) {
        this.urlMini = urlMini;
    }

    public String getUrlMedium() {
        return urlMedium;
    }

    public void setUrlMedium(String urlMedium) {
        this.urlMedium = urlMedium;
    }

    /**
     * Falls back to false when the field is null, as on an object built in code before any load.
     * The other Boolean getters return the raw value and can yield null.
     */
    public Boolean getIsMiniatura() {
        return (isMiniatura==null? false:isMiniatura);
    }

    public void setIsMiniatura(Boolean isMiniatura) {
        this.isMiniatura = isMiniatura;
    }

    public Boolean getIsDownloaded() {
        return isDownloaded;
    }

    public void setIsDownloaded(Boolean isDownloaded) {
        this.isDownloaded = isDownloaded;
    }

    public Boolean getIsDownloadedMini() {
        return isDownloadedMini;
    }

    public void setIsDownloadedMini(Boolean isDownloadedMini) {
        this.isDownloadedMini = isDownloadedMini;
    }

    public Boolean getIsDownloadedMedium() {
        return isDownloadedMedium;
    }

    public void setIsDownloadedMedium(Boolean isDownloadedMedium) {
        this.isDownloadedMedium = isDownloadedMedium;
    }

    public Boolean getIsDeleted() {
        return isDeleted;
    }

    public void setIsDeleted(Boolean deleted) {
        isDeleted = deleted;
    }
}
