/*
 * Holds one permission-name string constant for a location service, read as Manifest.permission.
 */
package com.ellefen.yygh;

public final class Manifest {
       public static final class permission {

            /**百度定位服务权限
             */
            public static final String BAIDU_LOCATION_SERVICE="android.permission.BAIDU_LOCATION_SERVICE";
    }

}
