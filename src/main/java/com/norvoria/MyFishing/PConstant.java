/*
 * Fixed settings shared by the app: a free-edition flag, relative paths of the catalog and info
 * list files, and absolute server endpoints for photo upload and account create and edit.
 */
package com.norvoria.MyFishing;

public interface PConstant {
	//階段判定
	public static final boolean isFree = true;
	public static final String URL_CATALOG="catalog/list.xml";
	public static final String URL_FISHING="info/fishing/list.xml";
	public static final String URL_SEA="info/caa_ocean/list.xml";
	public static final String URL_RIVER="info/caa_river/list.xml";
	public static final String URL_MARKET="info/market/list.xml";
	public static final String URL_UPLOAD_IMAGE="http://app-server.example/photos/upload";
    /**
     * The %s takes one value per account, filled with String.format before use.
     */
    public static final String URL_ACCOUNT_EDIT="http://app-server.example/users/%s";
    public static final String URL_ACCOUNT_CREATE="http://app-server.example/created_account";
}
