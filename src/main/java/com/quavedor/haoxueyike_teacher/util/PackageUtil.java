/*
 * Reads this app's version name and code from the package manager and caches them in static
 * fields, together with the PackageManager itself. It also checks whether a given package name is
 * among the installed packages.
 */
package com.quavedor.haoxueyike_teacher.util;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.quavedor.haoxueyike_teacher.TeacherApplication;

import java.util.ArrayList;
import java.util.List;

public class PackageUtil {

    private static PackageManager packageManager;
    private static String versionName;
    /**
     * -1 means the code has not been loaded yet. getVersionCode repeats the lookup while the value
     * stays negative, so a failed lookup is tried again on every call.
     */
    private static int versionCode=-1;

    public PackageUtil() {

    }
    private static PackageManager getPackageManager(){
        if (packageManager==null){
            packageManager= TeacherApplication.getsApplicationContext().getPackageManager();
        }
        return packageManager;
    }

    public  static String getVersionName(){
        if (TextUtils.isEmpty(versionName)){
            getPackageInfo();
        }
        return versionName;
    }
    /**
     * Fills both cached fields in one lookup, so calling either getter first also primes the
     * other. On NameNotFoundException neither field changes.
     */
    private static void getPackageInfo(){
        try {
            PackageInfo packageInfo=getPackageManager().getPackageInfo(TeacherApplication.getsApplicationContext().getPackageName(),0);
            versionName=packageInfo.versionName;
            versionCode=packageInfo.versionCode;
        }catch (PackageManager.NameNotFoundException e){
            e.printStackTrace();
        }
    }

    public  static int getVersionCode(){
        if (versionCode<0){
            getPackageInfo();
        }
        return versionCode;
    }

    /**
     * 判断手机是否安装某个apk
     * @param packageName 包名
     * @return 是否已安装
     */
    public boolean isInstallApp(String packageName){
        // Flag 0 asks for basic info on every installed package. The result is true only when a
        // package name matches the argument exactly, and false when the list is empty.
        List<PackageInfo > packageInfos=getPackageManager().getInstalledPackages(0);
        List<String> packageNames=new ArrayList<String>();
        for (PackageInfo pi:packageInfos){
            packageNames.add(pi.packageName);
        }
        return packageNames.contains(packageName);
    }
}
