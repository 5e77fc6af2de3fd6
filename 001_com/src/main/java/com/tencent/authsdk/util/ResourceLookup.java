/*
 * Resolves Android resource ids by name at runtime through reflection on the app's generated R
 * class and its nested classes. The package comes from the SDK auth config and falls back to the
 * Context's package when that value is absent.
 */
package com.tencent.authsdk.util;

import android.content.Context;
import android.util.Log;

import com.tencent.authsdk.config.SdkState;

import java.lang.reflect.Field;

public class ResourceLookup {
	/**
	 * Read once when the class loads; the first getResourceId call with no configured package
	 * stores the Context's package here for later calls.
	 */
	private static String appPackage = (SdkState.getAuthConfig() == null)? null:SdkState.getAuthConfig().packageName;

	public static int getResourceId(Context context , String resType , String resName) {
		if (appPackage == null || appPackage.equals("")) {
			appPackage = context.getPackageName();
			Log.e("Tencent-tag", "packageName is null new packagename="+appPackage);
		}
		int ret = 0;
		
		Class<?> c = null;
		try {
			c = Class.forName(appPackage + ".R");
			Class[] nestedClasses = c.getClasses();
			
			Class interestingClass = null;
			for (int i = 0; i < nestedClasses.length; ++i ) {
				String className = nestedClasses[i].getName();
				// Nested class names look like "pkg.R$drawable", so element 1 after splitting on
				// "$" is the resource type compared with resType.
				String[] classSecs = className.split("\\$");
				
				if (classSecs[1].equals(resType)) {
					interestingClass = nestedClasses[i];
					break;
				}
			}
			
	
			if (interestingClass != null) {
				Field f = interestingClass.getField(resName);
				// For a static field the argument to getInt is ignored, so this reads the id
				// constant itself.
				ret = f.getInt(interestingClass);
			}
			
			return ret;
			 
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (NoSuchFieldException e) {
			e.printStackTrace();
		}

		// Any reflection failure is printed and the method returns 0.
		return ret;
	}

	public static int[] getResourceIds(Context context ,String resType, String resName) {
		// Unlike getResourceId, this reads the config on every call and never caches the fallback
		// package.
		String packageName = SdkState.getAuthConfig().packageName;
		if (packageName == null || packageName.equals("")) {
			packageName = context.getPackageName();
			Log.e("Tencent-tag", "packageName is null new packagename="+packageName);
		}
		int[] ret = null;

		Class<?> c = null;
		try {
			c = Class.forName(packageName + ".R");
			Class[] nestedClasses = c.getClasses();

			Class interestingClass = null;
			for (int i = 0; i < nestedClasses.length; ++i ) {
				String className = nestedClasses[i].getName();
				String[] classSecs = className.split("\\$");

				if (classSecs[1].equals(resType)) {
					interestingClass = nestedClasses[i];
					break;
				}
			}


			if (interestingClass != null) {
				Field f = interestingClass.getField(resName);
				// This reads a static int[] field, the shape R uses for styleable arrays; a failed
				// lookup returns null.
				ret = (int[]) f.get(null);
			}

			return ret;

		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (NoSuchFieldException e) {
			e.printStackTrace();
		}

		return ret;
	}
	
}
