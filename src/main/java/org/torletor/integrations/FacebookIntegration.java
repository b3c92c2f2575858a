/*
 * Connects native game code to the Facebook Android SDK: static methods start login, logout, graph
 * and FQL requests, wall posts, app requests and avatar downloads, and results go back through the
 * native methods declared below. facebookInit must run first, because it stores the shared
 * Facebook session, restored from saved preferences, and starts the FacebookThread that runs
 * queued requests one after another. Login and friend-list results are not sent straight to native
 * code; they are put into callback_table and forwarded only when updateFacebookIntegration is
 * polled. Dialogs are shown on the main looper, post outcomes are sent to the GL thread, and
 * decoded avatars build up in the shared avatars and uids lists.
 */
package org.torletor.integrations;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.facebook.android.Util;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Hashtable;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FacebookIntegration {
	/**
	 * Kept so that facebookGetUserId can rebuild the session with the same app id after a
	 * FacebookError.
	 */
	private static String m_FBappID;
	/**
	 * Single shared session, null until facebookInit runs. Most methods use it without a null
	 * check, so they depend on facebookInit having run first.
	 */
	private static Facebook  facebook = null;
	/**
	 * Name of the SharedPreferences file that holds the saved token and expiry under the TOKEN and
	 * EXPIRES keys; the literal keys written elsewhere match these values.
	 */
	private static final String KEY = "facebook-session";
	private static final String TOKEN = "access_token";
	private static final String EXPIRES = "expires_in";
	private static final String PIC_URL="http://graph.facebook.com/";
	private static FacebookThread fbThread = null;
	/**
	 * Keys in callback_table that mark a result waiting for updateFacebookIntegration.
	 */
	public static final int DID_LOGIN = 1;
	public static final int GET_FRIENDS = 2;
	private  static final int EMPTY_URL = -1;
	private static final int FB_ID = 0;
	private static final int FB_NAME = 1;
	private static final int FB_PIC_URL = 2;
	private static final int FB_INSTALL_FLAG = 3;
	private static final int PARSE_ELEMENTS = 4;
	public static String[][] friends;
	/**
	 * Set by each avatar download to its URL with the graph prefix and the "/picture" suffix
	 * removed, so it holds the most recently decoded avatar.
	 */
	public static String lastUID;
	/**
	 * Each entry holds width, height and then padded pixels, and lines up by index with the entry
	 * in uids.
	 */
	public static ArrayList<int[]> avatars = new ArrayList<int[]>();
	public static ArrayList<Integer> uids = new ArrayList<Integer>();
	public static int[] pixels;
 	/**
 	 * Written from worker and SDK threads and drained by updateFacebookIntegration. Hashtable
 	 * locks each single call, and a later put under the same key replaces a value that has not yet
 	 * been read.
 	 */
 	public static Hashtable callback_table = new Hashtable();
	
	public static void logWrite(String log) {
		Log.v("FACEBOOK_LOG",log);
	}	
	
	/**
	 * Hands an activity result to the SDK so that an authorize started by facebookLogin can
	 * finish; before facebookInit it does nothing.
	 */
	public static void authorizeCallback(int requestCode, int resultCode, Intent data) {
		if (facebook != null) {
			facebook.authorizeCallback(requestCode, resultCode, data);
		}
	}
	
	/**
	 * Polled from outside to deliver deferred results on the polling thread. DID_LOGIN passes the
	 * current access token; GET_FRIENDS passes the raw FQL response with the error flag false, and
	 * remove both reads and clears it in one call.
	 */
	public static void updateFacebookIntegration() {
		if (!callback_table.isEmpty()) {
			if (callback_table.containsKey(DID_LOGIN)) {
				facebookDidLogin(facebook.getAccessToken());
				callback_table.remove(DID_LOGIN);
			}
			if (callback_table.containsKey(GET_FRIENDS)) {
				facebookRequestLoggedInUserFriendsResponse((String)callback_table.remove(GET_FRIENDS),false);
			}
		}
	}	
	
	/**
	 * Makes a blocking "me" request on the calling thread and passes the returned id to native
	 * code. On a FacebookError it wipes the saved token, drops the session and calls facebookInit
	 * again. The new session is built from the now empty token and is not valid, so the nested
	 * facebookGetUserId returns without a request and the recursion stops.
	 */
	public static void facebookGetUserId() {
		if (facebook.isSessionValid()) {
			try {
				JSONObject json = Util.parseJson(facebook.request("me"));
				String id = json.getString("id");
				facebookSetPlayerId(id);
				} 
				catch (MalformedURLException e) {
					Log.d("===!!!===FB", "facebookGetUserId 1");
					e.printStackTrace();
				} catch (JSONException e) {
					Log.d("===!!!===FB", "facebookGetUserId 2");
					e.printStackTrace();
				} catch (IOException e) {
					Log.d("===!!!===FB", "facebookGetUserId 3");
					e.printStackTrace();
				} catch (FacebookError e) {
					Log.d("===!!!===FB", "facebookGetUserId 4");
					SharedPreferences sp = BaseIntegration.getContext().getSharedPreferences(KEY, 0);
					SharedPreferences.Editor edit = sp.edit();
					edit.putString("access_token", null);
					edit.putLong("expires_in", 0);
					edit.commit();
					facebook = null;
					FacebookIntegration.facebookInit(FacebookIntegration.m_FBappID);
					e.printStackTrace();
				}
		}
	}
	

	
	/**
	 * Can be called again: the thread and the session are created only while null, but the app id
	 * is stored on every call. It ends with facebookGetUserId, so a valid saved session causes
	 * network I/O on the calling thread.
	 */
	public static void facebookInit(String fbAppId) {
		FacebookIntegration.m_FBappID = fbAppId;
		Log.d("===!!!===FB", "Init start");
		if (fbThread == null) {
			fbThread = new FacebookThread();
			fbThread.start();
		}
		if (facebook== null) {
			facebook = new Facebook(fbAppId);
			SharedPreferences sp = BaseIntegration.getContext().getSharedPreferences(KEY, 0);
			facebook.setAccessToken(sp.getString(TOKEN, null));
			facebook.setAccessExpires(sp.getLong(EXPIRES, 0));
			
		}
		Log.d("===!!!===FB", "Init end");
		facebookGetUserId();
		
	}
	/**
	 * Returns false instead of throwing when facebookInit has not run.
	 */
	public static boolean facebookIsSessionValid() {
		if (facebook == null) {
			Log.d("===!!!===FB", "facebookIsSessionValid 1");
			return false;
		}
		return facebook.isSessionValid();
	}

	/**
	 * Implemented in native code; these are the only routes by which results reach the game.
	 */
	public static native void facebookDidLogin(String arg);
	public static native void facebookDidLogout();
	public static native void facebookDidNotLogin(boolean arg);
	public static native void facebookSendCompleteHappens(boolean arg);
	public static native void facebookInternetErrorHappens();
	public static native void facebookSetPlayerId(String arg);
	public static native void facebookRequestLoggedInUserFriendsResponse(String arg, boolean arg1);
	public static native void facebookRequestLoggedInUserInfoResponse(String user, String response, boolean error);
	public static native void facebookRequestSent();
	public static native int updateavatars();
    public static native void facebookAvatarLoadComplete(int[] pixels, int uid);
	
	/**
	 * authorize needs the UI thread, so it is posted to the main looper with the publish_actions
	 * permission and request code 0. Success saves the token and expiry, fetches the user id on a
	 * new thread and queues DID_LOGIN for polling. An SDK or dialog error reports
	 * facebookDidNotLogin(false) and a cancel reports true. It does nothing before facebookInit.
	 */
	public static void facebookLogin(){
		Log.d("===!!!===FB", "Login start");
		if (facebook != null){
			final Activity activity = BaseIntegration.getActivity();
			final Handler handler = new Handler(Looper.getMainLooper()); 
			handler.post(new Runnable(){
					   public void run() {	
				    	facebook.authorize(activity, new String[] { "publish_actions" },  0, new Facebook.DialogListener() {	
							@Override
							public void onComplete(Bundle values) {
								SharedPreferences sp = BaseIntegration.getContext().getSharedPreferences(KEY, 0);
								SharedPreferences.Editor edit = sp.edit();
								edit.putString("access_token", facebook.getAccessToken());
								edit.putLong("expires_in", facebook.getAccessExpires());
								edit.commit();
								Thread t = new Thread(new Runnable(){
									public void run(){
										try {
											JSONObject json = Util.parseJson(facebook.request("me"));
											String id = json.getString("id");
											facebookSetPlayerId(id);
										} catch (MalformedURLException e) {
											Log.d("===!!!===FB", "facebookLogin 1");
											e.printStackTrace();
										} catch (IOException e) {
											Log.d("===!!!===FB", "facebookLogin 2");
											e.printStackTrace();
										} catch (JSONException e) {
											Log.d("===!!!===FB", "facebookLogin 3");
											e.printStackTrace();
										} catch (FacebookError e) {
											Log.d("===!!!===FB", "facebookLogin 4");
											e.printStackTrace();	
										}
									}
								});
								t.start();
								// This is queued as soon as the id thread starts, so
								// facebookDidLogin may reach native code before or after
								// facebookSetPlayerId.
								callback_table.put(DID_LOGIN, " ");						
							}
							
							@Override
							public void onFacebookError(FacebookError e) {
								Log.d("===!!!===FB", "facebookLogin 5");
								e.printStackTrace();
								facebookDidNotLogin(false);
							}
							
							@Override
							public void onError(DialogError e) {
								Log.d("===!!!===FB", "facebookLogin 6");
								e.printStackTrace();
								facebookDidNotLogin(false);
							}
							
							@Override
							public void onCancel() {
								Log.d("===!!!===FB", "facebookLogin 7");
								facebookDidNotLogin(true);
							}
						});
				    	}
			});
	    }
	}
	
	/**
	 * Runs only while the session is valid. The preferences are cleared even if logout throws
	 * IOException, but facebookDidLogout is sent only when logout succeeds.
	 */
	public static void facebookLogout() {
		if (facebook != null) {
			if (facebookIsSessionValid()) {
				final Context context = BaseIntegration.getContext();
				// logout makes a network call, so it runs on the request thread
				fbThread.queueEvent(new Runnable(){
						public void run() {						   	
							try {
									facebook.logout(context);
									facebookDidLogout();
								} catch (IOException e) {
									Log.d("===!!!===FB", "facebookLogout 1");
									e.printStackTrace();
								}
		
							SharedPreferences sp = context.getSharedPreferences(KEY, 0);
							SharedPreferences.Editor edit = sp.edit();
							edit.clear();
							edit.commit();
					    	}
				});
			}
		}
    }
	
	/**
	 * Requests the given graph path on the request thread. On IOException the response stays ""
	 * and the error flag is true. Before facebookInit, when there is no thread, the call is
	 * dropped and nothing is reported.
	 */
	public static void facebookRequestUserInfo(final String user) {
		if (fbThread != null) {
			Runnable runnable = new Runnable () {
				public void run() {
					String response = "";
					boolean bError = false;
					try {
						response = facebook.request(user);
					} 
					catch (IOException e) {
						bError = true;
					}
					facebookRequestLoggedInUserInfoResponse(user, response, bError);
				}
			};
			fbThread.queueEvent(runnable);	
		}
	}
	
	/**
	 * The FQL query returns at most 200 friends with uid, name and square picture, ordered by
	 * mutual friend count. On IOException nothing is stored, so polling never delivers a friends
	 * response for that call.
	 */
	public static void facebookRequestLoggedInUserFriends() {
		String queryGetFriendIDS = 
		"SELECT uid,name,pic_square FROM user WHERE uid IN (SELECT uid2 FROM friend WHERE uid1 = me()) ORDER BY mutual_friend_count DESC LIMIT 200";
		
		final Bundle parameters = new Bundle();
		parameters.putString("q", queryGetFriendIDS);
				
		fbThread.queueEvent(new Runnable(){
				   public void run() {	
					   try {
				    		// Runs on the request thread; the result is picked up later by
				    		// updateFacebookIntegration.
				    		String ret =  facebook.request("fql", parameters);
							callback_table.put(GET_FRIENDS, ret);
						} catch (IOException e) {
							Log.d("===!!!===FB", "facebookRequestLoggedInUserFriends 1");
							e.printStackTrace();
						}
				    }
		});				
	}	
		
	/**
	 * Posts to the user's own feed on a new thread. Failures are only printed, and native code
	 * gets no callback either way.
	 */
	public static void facebookPostOnWall(String msg){
		final Bundle parameters = new Bundle();
		parameters.putString("message", msg);
	    parameters.putString("description", "test test test");
	    Thread t = new Thread(){
	    	public void run(){
	    		try {
		    		facebook.request("me/feed", parameters, "POST");
		    	}catch (Exception e) {
		    		e.printStackTrace();
	    		}
	    		
	    	}
	    	
	    };
	    t.start();
	}

	
	/**
	 * Does nothing while the session is invalid. A null userId targets "me". The profile is
	 * fetched and logged before the POST to that feed, and neither result is reported to native
	 * code.
	 */
	public static void facebookInvitePostOnWall(String desc, String name, String link, String picture, String message, String caption, final String userId){
		if (facebook.isSessionValid()) {
			final Bundle parameters = new Bundle();
			parameters.putString("name", name);
		    parameters.putString("description", desc);
		    parameters.putString("caption", caption);
		    parameters.putString("link", link);
		    parameters.putString("icon", picture);
		    parameters.putString("message", message);
		    
		    Thread t = new Thread(){
		    	public void run(){
		    		try {
			    		String ret = facebook.request(userId == null ? "me" : userId);
			    		logWrite(ret);
			    		ret = facebook.request((userId == null  ? "me" : userId) + "/feed", parameters, "POST");
			    		logWrite(ret);
			    		
			    	}catch (Exception e) {
			    		e.printStackTrace();

		    		}
	    		}
		    };
		    t.start();
		}
	}
	
	/**
	 * Builds the stream.publish attachment: the text fields, the link repeated as href, and a
	 * media array with a single image entry. The dialog is shown on the main looper and its
	 * outcome goes to UIServerListener. If building the JSON fails, no dialog is shown and no
	 * callback fires.
	 */
	public static void facebookPostOnWallCustomMessage(final String message, final String description, final String caption, final String name, final String link, final String picture){
      final Handler handler = new Handler(Looper.getMainLooper());     
      handler.post(new Runnable() {
          public void run() {
	          Bundle parameters = new Bundle();
	          parameters.putString("method", "POST");
	          JSONObject attachment = new JSONObject();
	          JSONObject mediaDict = new JSONObject();
	          try {
	        	  attachment.put("message", message);
	        	  attachment.put("description", description);
	        	  attachment.put("caption", caption);
	        	  attachment.put("name", name);
	        	  attachment.put("link", link);
	              attachment.put("href", link);
	              mediaDict.put("type", "image");
	              mediaDict.put("src", picture);
	              mediaDict.put("href", link);
	              attachment.put("media", new JSONArray().put(mediaDict));
	          }  catch (JSONException e) {
	    			Log.d("===!!!===FB", "facebookPostOnWallCustomMessage 1");
	        	  e.printStackTrace();
	        	  return;
	          }
	          parameters.putString("attachment", attachment.toString());
	          final Activity activity = BaseIntegration.getActivity();
	          facebook.dialog(activity, "stream.publish", parameters, new UIServerListener());
            }
          });
	}
	
	
	/**
	 * Handles the fetch of a published post. Parsing and reading "id" only confirm the response,
	 * and success is reported on the GL thread. If parsing fails, true is still reported, but
	 * directly on the listener thread. Transport errors report facebookInternetErrorHappens
	 * without a GL-thread hop.
	 */
	public static class UIPostListener implements AsyncFacebookRunner.RequestListener {
		@Override
		public void onComplete(String response, Object state) {
			try {
				@SuppressWarnings("unused")
				JSONObject json = Util.parseJson(response);
				@SuppressWarnings("unused")
				final String postID = json.getString("id"); 
		        final Cocos2dxActivity activity = BaseIntegration.getActivity();
				activity.runOnGLThread(new Runnable() {
					public void run() {
						facebookSendCompleteHappens(true);
						Log.d("===!!!===FB", "onComplete send");
					}
				});
			} catch (Throwable e) {
				Log.d("===!!!===FB", "UIPostListener 1");
				facebookSendCompleteHappens(true);
				e.printStackTrace();
			}
		}
		
		@Override
		public void onFacebookError(FacebookError e, Object state) {
			Log.d("===!!!===FB", "UIPostListener 2");
			e.printStackTrace();
			facebookInternetErrorHappens();
		}
		
		@Override
		public void onFileNotFoundException(FileNotFoundException e, Object state) {
			Log.d("===!!!===FB", "UIPostListener 3");
			e.printStackTrace();
			facebookInternetErrorHappens();
		}
		
		@Override
		public void onIOException(IOException e, Object state) {
			Log.d("===!!!===FB", "UIPostListener 4");
			e.printStackTrace();
			facebookInternetErrorHappens();
		}
		
		@Override
		public void onMalformedURLException(MalformedURLException e, Object state) {
			Log.d("===!!!===FB", "UIPostListener 5");
			e.printStackTrace();
			facebookInternetErrorHappens();
		}
	}

	
	/**
	 * Receives the stream.publish dialog result. A post_id starts an async fetch whose outcome
	 * UIPostListener reports; with no post_id, or on cancel, false is sent. Dialog and SDK errors
	 * send an internet error, and each of these outcomes is delivered on the GL thread.
	 */
	public static class UIServerListener implements Facebook.DialogListener {
		@Override
		public void onComplete(Bundle values) {
			final String postId = values.getString("post_id");
			if (postId != null) {
				AsyncFacebookRunner mAsyncRunner = new AsyncFacebookRunner(facebook);
				mAsyncRunner.request(postId, new UIPostListener ());
			} else {
				final Cocos2dxActivity activity = BaseIntegration.getActivity();
				activity.runOnGLThread(new Runnable() {
					public void run() {						
						facebookSendCompleteHappens(false);
					}
				});
			}
		}
		
		@Override
		public void onCancel() {
			Log.d("===!!!===FB", "UIServerListener 1");
			BaseIntegration.getActivity().runOnGLThread(new Runnable() {
				public void run() {
					facebookSendCompleteHappens(false);
				}
			});
		}
		
		@Override
		public void onFacebookError(FacebookError e) {
			Log.d("===!!!===FB", "UIServerListener 2");
			e.printStackTrace();
			BaseIntegration.getActivity().runOnGLThread(new Runnable() {
				public void run() {
					facebookInternetErrorHappens();
				}
			});
		}
		
		@Override
		public void onError(DialogError e) {
			Log.d("===!!!===FB", "UIServerListener 3");
			e.printStackTrace();
			final Cocos2dxActivity activity = BaseIntegration.getActivity();
   		    activity.runOnGLThread(new Runnable() {
   		    public void run() {						
   		    	facebookInternetErrorHappens();
   		    }
   		});
		}
	}
	
	/**
	 * Shows the apprequests dialog for uid on the main looper. Only completion is reported,
	 * through facebookRequestSent; errors and cancel are ignored.
	 */
	public static void	facebookSendRequest(String uid, String message){
		//Sending request to friend
		logWrite("START REQUEST");
	    final Bundle parameters = new Bundle();
	    parameters.putString("message", message);
	    parameters.putString("to", uid);
	    final Handler handler = new Handler(Looper.getMainLooper());     
	    handler.post(new Runnable() {
	    		public void run() {	
			    	 try {
			    	 	facebook.dialog(BaseIntegration.getContext(), "apprequests", parameters, 
		      	          new Facebook.DialogListener() {
		      	              @Override
		      	              public void onComplete(Bundle values) {
		      	            	  facebookRequestSent();
		      	            	  logWrite("SEND REQ COMPLETE");
		      	              }
		      	              @Override
		      	              public void onFacebookError(FacebookError e) { }     
		      	               
		      	              @Override
		      	              public void onError(DialogError e) { }
		      	              @Override
		      	              public void onCancel() { }
		      	          });
			    	 }catch (Exception e){
			    		 logWrite(e.toString());
			    	 }
	    		}
        	});
            
}
		


	

	/**
	 * The anonymous thread subclass gets the URL and id through start_thread, which stores them
	 * before start so that run sees them. Any failure in download or decode ends the thread with
	 * no avatar added and no callback.
	 */
	public static void facebookLoadImageFromURL(Integer fid, String url){
	     new Thread(){
	    	 public int uid;
	    	 public String urlfin;
			    public void start_thread(String url, int id){
			    	urlfin = url;
			    	uid = id;
			        this.start(); 
			    }
	    	 
	        public void run(){
	        	try {
	        		Bitmap bitmap = null;
	        		URL newurl = new URL(urlfin); 
	        		newurl.openConnection();
	        		InputStream is = (InputStream) newurl.getContent();
	        		if (is != null){
	        			bitmap = BitmapFactory.decodeStream(is);
	        			is.close();
	        		}
	        		urlfin = urlfin.replace("https://graph.facebook.com/"," ");
	        		urlfin = urlfin.replace("/picture"," ");
	        		urlfin = urlfin.trim();
	        		
	        		if (bitmap != null){
	        			// Rounds each side up to a power of two, e.g. width 50: log2 ≈ 5.64, ceil
	        			// 6, so 64.
	        			Integer aimWidth = (int)Math.pow(2, Math.ceil(Math.log(bitmap.getWidth()) / Math.log(2)));
	        			Integer aimHeight = (int)Math.pow(2, Math.ceil(Math.log(bitmap.getHeight())/ Math.log(2)));
	        			int iWidth = bitmap.getWidth();
	        			int iHeight= bitmap.getHeight();
	        				// Two extra slots at the front hold the width and height.
	        				int[] pixels = new int[aimWidth * aimHeight + 2 ];
	        				try {
	        					// Offset 2 with stride aimWidth writes image row y starting at
	        					// index 2 + aimWidth*y. For a 50x50 image in 64x64 this leaves
	        					// columns 50 to 63 and rows 50 to 63 at zero.
	        					bitmap.getPixels(pixels, 2, aimWidth, 0, 0, iWidth, iHeight);

	        					
	        					// Swaps the red and blue channels of every packed pixel. The loop
	        					// starts at 2 so the header slots are skipped, and zero padding
	        					// stays zero.
	        					for (int i = 2; i < pixels.length; i++){
	        						int r = Color.red(pixels[i]);
	        						int g = Color.green(pixels[i]);
	        						int b = Color.blue(pixels[i]);
	        						int a = Color.alpha(pixels[i]);
	        						pixels[i] =  Color.argb(a, b, g, r);
	        					}

                        		// The dimensions are written after the swap loop so that they are
                        		// not channel-swapped.
                        		lastUID = urlfin;
                        		pixels[0] = aimWidth;
                        		pixels[1] = aimHeight;
                        		// avatars and uids are appended in pairs, so index i in one
                        		// matches index i in the other; worker threads add each pair
                        		// under the avatars lock.
                        		synchronized (avatars) {
                        			avatars.add(pixels);
                        			uids.add(uid);
                        		}
                        		
                        		logWrite("BITMAP DECODED:W:" + bitmap.getWidth() + " H:" + bitmap.getHeight() );
	        					
        			        } catch (Exception e) {
        			        	// A failure at this stage is only logged, and no pair is added.
        			        	logWrite(e.toString());
        			        }

	        		}
	        		
	        		} catch (Exception e) {
	        		}
	        	}
	

		}.start_thread(url, fid);
	}


}
