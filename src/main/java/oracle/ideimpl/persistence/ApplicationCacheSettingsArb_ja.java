/*
 * Supplies Japanese strings for the application cache settings panel as an array resource bundle.
 * getContents hands back the contents array, and each int constant is the index of one entry in
 * it, so the constants and the array order must stay aligned.
 */
package oracle.ideimpl.persistence;

import oracle.ide.util.ArrayResourceBundle;

public final class ApplicationCacheSettingsArb_ja 
    extends ArrayResourceBundle
{

   /**
    * Returns the content of this bundle.
    */
   @Override
   protected Object[] getContents() 
   {
     // Returns the shared static array itself, not a copy.
     return contents;
   }

  /*******************************************************************
   * Enumerate the keys for properties.
   *
   *******************************************************************/
  public static final int APPLICATION_DEFAULT_STORAGE_DIR_LABEL = 0;
  public static final int APPLICATION_OVERRIDE_STORAGE_DIR_LABEL = 1;
  public static final int BROWSE_APPLICATION_STORAGE_DIR_TITLE = 2;
  public static final int BROWSE_APPLICATION_STORAGE_DIR_BUTTON = 3;
  public static final int APPLICATION_STORAGE_DIR_PROMPT = 4;
  /**
   * Entries 5 and 6 carry a {0} placeholder that callers fill with the override directory text
   * through format.
   */
  public static final int APPLICATION_STORAGE_DIR_INVALID_ERROR_MSG = 5;
  public static final int APPLICATION_STORAGE_DIR_MATCHES_DEFAULT_ERROR_MSG = 6;
  public static final int APPLICATION_STORAGE_DIR_ERROR_TITLE = 7;

 /**********************************************************************
  * This static content has strict formatting rules.
  *
  **********************************************************************/

  private static final Object[] contents = 
  {
      "デフォルトの場所(&D)", "オーバーライド場所(&O):", "IDEパフォーマンス・キャッシュ・ディレクトリの選択", "参照(&B)...", "IDEパフォーマンス・キャッシュ・ディレクトリは、IDEでの作業中のパフォーマンスを向上させるために、JDeveloperによって生成される共有可能なプリケーション固有のキャッシュおよび索引のための場所を指定します。", "ディレクトリ\"{0}\"は有効なディレクトリではありません。", "オーバーライド・ディレクトリ\"{0}\"がデフォルトの記憶域ディレクトリと一致します。ディレクトリを変更するか、オーバーライド・エントリを削除します。", "無効なディレクトリ"
  };

}
