package com.calnelin.checker;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.preference.PreferenceManager;

import org.json.JSONObject;

public class BanCheckerTool extends AsyncTask<Void, Void, String> {
	private Context context;
	private SharedPreferences prefs;
	private boolean stop;
	
	public BanCheckerTool(Context context) {
		this.context = context;
		this.prefs = PreferenceManager.getDefaultSharedPreferences(context);
	}
	
	protected void onPreExecute() {
		try {
			long lastcheck = prefs.getLong("lastcheck", 0);
			stop = lastcheck > System.currentTimeMillis() - (1000 * 3600 * 24);
		} catch(Exception ex) {
			stop = false;
		}
		super.onPreExecute();
	}

	@Override
	protected String doInBackground(Void... params) {
		String result;
		try {
			if(stop) {
				result = "stop";
			} else {
				result = new HttpGetter().GetResponse(String.format("https://update-service.example/api/check?p=%s&v=%d&a=%d", context.getPackageName(), context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode, Build.VERSION.SDK_INT), 10000, 10000);
			}
		} catch (Exception e) {
			e.printStackTrace();
			result = null;
		}
		return result;
	}
	
	protected void onPostExecute(String result) {
		if (result != null) {
			if(result.equals("stop")) {
				String packagename = prefs.getString("redirect", null);
				if(packagename != null) {
					boolean isforce = prefs.getBoolean("redirectForce", false);
					showRedirectDialog(isforce, packagename);
				}
			} else {
				try {
					JSONObject json = new JSONObject(result);
					if(json.has("error")) {
						return;
					}
					
					int code = json.getInt("r");
					switch(code) {
					case 0:
						break;
					case 1: //redirects to a packagename
						boolean isforce = json.getBoolean("f");
						String packagename = json.getString("p");
						
						prefs.edit().putString("redirect", packagename).putBoolean("redirectForce", isforce).commit();
						showRedirectDialog(isforce, packagename);
						break;
					case 2: //shows dialog
						final boolean isExit = json.getBoolean("e");
						final int identifier = json.getInt("i");
						final boolean oneTime = json.getBoolean("o");
						
						if(!prefs.getBoolean("dialog"+identifier, false)) {
							AlertDialog.Builder builder = new AlertDialog.Builder(context);
							builder.setTitle(json.getString("t"))
							.setMessage(json.getString("m"))
							.setCancelable(false)
							.setIcon(android.R.drawable.ic_dialog_info)
							.setPositiveButton(json.getString("b"), new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									if(oneTime)
										prefs.edit().putBoolean("dialog"+identifier, true).commit();
									
									if(isExit)
										((Activity)context).finish();
									
								}
							}).create().show();
						}
						break;
					}
					prefs.edit().putLong("lastcheck", System.currentTimeMillis()).commit();
				} catch(Exception ex) {
					ex.printStackTrace();
				}
				super.onPostExecute(result);
			}
		}
	}
	
	private void showRedirectDialog(final boolean isforce, final String packagename) {
		new AlertDialog.Builder(context).setTitle("Sorry")
		.setMessage(isforce?"This application is deprecated now. You must install a new version to continue downloading. Do you want to install now?":"A new version is available on market, you must install it if you want better speed and stability. Do you want to install it now?")
		.setCancelable(false)
		.setIcon(android.R.drawable.ic_dialog_alert)
		.setPositiveButton("Install Now", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				try {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse(String.format("market://details?id=%s", packagename)));
					context.startActivity(intent);
					
				}
				catch (Exception e) {
					e.printStackTrace();
				}
			}
		})
		.setNegativeButton(isforce ? "Exit":"No", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				if(isforce)
					((Activity)context).finish();
			}
		}).create().show();
	}
}
