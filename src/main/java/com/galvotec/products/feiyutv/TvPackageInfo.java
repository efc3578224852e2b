/*
 * Returns this app's version name from the package manager, or an empty string when the lookup
 * throws NameNotFoundException; no other exception is caught.
 */
package com.galvotec.products.feiyutv;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public class TvPackageInfo {

	  public static String GetVersion(Context context) {
		  String version="";
		  try {
		  PackageInfo pinfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_CONFIGURATIONS);
		  version = pinfo.versionName;
		  } catch (PackageManager.NameNotFoundException e) {
			  
		  };
		  return version;
	  }
	  
}
