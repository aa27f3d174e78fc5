/*
 * Builds local storage paths and service addresses from string resources. getPath first forms a
 * root of the external storage directory, the app_data_root string and the package name. The
 * switch then adds a resource suffix per path value: storage kinds go onto that root, and service
 * kinds go onto base addresses that the code takes from the online constants. Each call re-reads
 * the resources and logs the chosen addresses when debug is enabled.
 */
package com.reactlibrary.ocr.util;

import android.content.Context;
import android.content.res.Resources;
import android.os.Environment;

import com.reactlibrary.ocr.R;
import com.reactlibrary.ocr.logger.Logger;
import com.reactlibrary.ocr.logger.LoggerFactory;

import java.io.File;

public class PathUtil {

  private static final Logger logger = LoggerFactory
      .getLogger(PathUtil.class);

  // 定义正式在线开发服务地址
  private final static String MOBILEBACKENDONLINE = "https://api.example";
  private final static String MOBILEDECLOSEONLINE = "https://api.example";
  private final static String MOBILEAUTHONLINE = "https://api.example";
  private final static String ONLINE = "online";

  // 定义测试环境服务地址
  private final static String MOBILEBACKENDTEST = "https://api-test.example";
  private final static String MOBILEDECLOSETEST = "https://api-test.example";
  private final static String MOBILEAUTHTEST = "https://api-test.example";
  private final static String TEST = "test";

  // 定义开发环境服务地址
  private final static String MOBILEBACKENDDEVELOP = "https://api-dev.example";
  private final static String MOBILEDECLOSEDEVELOP = "https://api-dev.example";
  private final static String MOBILEAUTHDEVELOP = "https://api-dev.example";
  private final static String DEVELOP = "develop";

  public static String getPath(path pathType, Context context) {
    String storageRoot = Environment.getExternalStorageDirectory().getAbsolutePath();
    Resources resources = context.getResources();
    String dataRoot = context.getResources().getString(R.string.app_data_root);
    // The package name is joined with no separator, so any separator between the two parts must
    // come from the app_data_root string itself.
    dataRoot += context.getPackageName();
    // With storage root /sdcard, the root path is /sdcard/ followed by the resource text and the
    // package name.
    String rootPath = storageRoot + File.separator + dataRoot;


    // These locals are set only from the online constants, so every service path returned below is
    // built on the online addresses.
    String REQUESTSTRING = MOBILEBACKENDONLINE;
    String REQUESTSTRINGDISCLOSE = MOBILEDECLOSEONLINE;
    String AUTHSTRING = MOBILEAUTHONLINE;

    // The message is built only when debug logging is on, so normal calls skip the string work.
    if (logger.isDebugEnabled()) {
      StringBuilder sb = new StringBuilder();
      sb.append("mobile-backend 服务地址：" + REQUESTSTRING).append("\n");
      sb.append("mobile-declose 服务地址：" + REQUESTSTRINGDISCLOSE).append("\n");
      sb.append("mobile-auth 服务地址：" + AUTHSTRING);
      logger.debug(sb.toString());
    }


    switch (pathType) {
      case ROOT:
        return rootPath;

      case LOGS:
        return rootPath + context.getResources().getString(R.string.logs);

      case WEBROOT:
        return rootPath + context.getResources().getString(R.string.web_root);

      case CAMERAPATH:
        return rootPath + context.getResources().getString(R.string.camera_path);
      case HEADNAME:
        return rootPath + context.getResources().getString(R.string.head_path);

      case REQUESTSTRINGBACKEND:
        return REQUESTSTRING + resources.getString(R.string.mobile_backend);

      case TEMPPICPATH:
        return rootPath + resources.getString(R.string.temp_picture);

      case AUTHSTRING:
        return AUTHSTRING + resources.getString(R.string.mobile_auth);

      case REQUESTSTRINGDISCLOSE:
        return REQUESTSTRINGDISCLOSE
            + resources.getString(R.string.mobile_disclose);

      case DISCLOSE:
        // DISCLOSE pairs the backend base address with the disclose suffix. It does not use the
        // disclosure base address.
        return REQUESTSTRING
            + resources.getString(R.string.disclose);

      case CASIGNIMAGEPATH:
        return rootPath + resources.getString(R.string.ca_img_path);

    }

    // Reached by any value without a case, such as VIDEOPATH, which therefore gets the bare root
    // path.
    return rootPath;
  }

  public enum path {
    /**
     * ROOT 根路径 WEBROOT /web LOGS /logs REQUESTSTRINGBACKEND 业务后台服务器地址
     * REQUESTSTRINGDISCLOSE 披露服务地址 AUTHSTRING 鉴权服务地址 CAMERAPATH 验证照片暂时存放地址
     */
    AUTHSTRING,
    DISCLOSE,
    REQUESTSTRINGBACKEND,
    REQUESTSTRINGDISCLOSE,
    TEMPPICPATH,
    CAMERAPATH,
    HEADNAME,
    CASIGNIMAGEPATH,
    VIDEOPATH,
    WEBROOT,
    ROOT,
    LOGS;
  }
}
