/*
 * Activity that posts a feed story through the Facebook SDK. On creation it checks connectivity
 * and whether the com.facebook.katana package is installed; it then shows an error toast, opens a
 * store page, or logs in. Once the session reaches an opened state, either at once or through
 * statusCallback, share builds the feed parameters from the launching intent's post_message extra
 * and shows a WebDialog, and that dialog's completion finishes the activity. Each lifecycle
 * callback is forwarded to a UiLifecycleHelper built with the same status callback, so login
 * results and session state reach the session.
 */
package jp.co.veltalor.poppoloco;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.widget.WebDialog;

import java.util.Arrays;
import java.util.List;

public class FacebookUtility extends Activity {
	
	private final static String TAG = "FacebookUtility";
	
	/**
	 * Created in onCreate; the lifecycle overrides below dereference it without a null check, so
	 * it must exist before any of them run.
	 */
	private UiLifecycleHelper uiHelper;

	private final static List<String> PERMISSIONS = Arrays.asList("publish_actions");
	/**
	 * Last created instance, used by statusCallback as the toast context; onDestroy clears it only
	 * while it still refers to the instance being destroyed, so a newer instance keeps its
	 * reference.
	 */
	private static FacebookUtility me = null;

	/**
	 * Non-null only while the feed dialog is on screen; onComplete resets it, and onDestroy uses a
	 * non-null value to detach the listener and dismiss the dialog.
	 */
	private WebDialog dialog = null;
	private String dialogAction = null;
	private Bundle dialogParams = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, "onCreate");
		super.onCreate(savedInstanceState);
		
		// The helper gets the saved state before the login flow runs, so the session it restores
		// is already in place when DoLogin reads the active session.
		this.uiHelper = new UiLifecycleHelper(this, this.statusCallback);
		this.uiHelper.onCreate(savedInstanceState);
		
		setContentView(R.layout.facebookutility);
		
		// ネットワークチェック
		if (FacebookUtility.isOnline(getApplicationContext())) {

			// アプリ存在チェック
			if (this.CheckAppInstall()) {
				// Logs in, or shares at once when the session is already open.
				this.DoLogin();
			}
			else {
				// マーケットを開く
				Uri uri = Uri.parse("market://details?id=" + "com.facebook.katana");
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				this.startActivity(intent);
				
				// Finishing after starting the store leaves nothing behind that could post without
				// the app.
				finish();
			}
		}
		else {
			Toast.makeText(this,
					"エラーが発生しました。\n通信が有効になっているかを確認し、再度お試しください。",
					Toast.LENGTH_SHORT).show();
			
			finish();
		}
		
		// Assigned on every path, including those that called finish, because finish only
		// schedules the teardown.
		me = this;

	}
	
	/**
	 * The package lookup throws NameNotFoundException when the package is absent, which maps to
	 * false; any resolved package info maps to true.
	 */
	private boolean CheckAppInstall() {
		PackageManager pm = getPackageManager();
		boolean app_installed = false;
		try
		{
			pm.getPackageInfo("com.facebook.katana", PackageManager.GET_ACTIVITIES);
			app_installed = true;
		}
		catch(PackageManager.NameNotFoundException e){
			app_installed = false;
		}
		return app_installed;
	}
	
	private void DoLogin() {
		
		Session session = Session.getActiveSession();

		// A closed session cannot be opened again, so it is replaced by a fresh one made active; a
		// session that is neither open nor closed is opened as it is.
		if (!session.isOpened())
		{
			// 認証されていない場合
			if (session.isClosed()) {
				// セッションが閉じられている場合は作り直す
				session = new Session(this);
				Session.setActiveSession(session);
			}
			
			// ログイン
			Session.OpenRequest request = new Session.OpenRequest(this).setCallback(this.statusCallback);
			
			// Read-only login; the outcome arrives through statusCallback, which calls share once
			// the state is opened.
			session.openForRead(request);
		}
		else
		{
			// 認証されている場合
			share();
		}

	}

	/**
	 * FB：投稿を実行します。
	 */
	private void share() {
		
		// Link, name and picture are fixed and the caption is empty; only the description comes
		// from the caller.
		String link = "http://www.studio.example/products/game/";
		String name = "ポポロコ";
		String caption = "";
		String picture = "http://www.game.example/image/fb/product_header.jpg";
		
		// 呼び出し元から送信されたメッセージを取得
		Intent intent = getIntent();
		// Null when the caller sent no post_message extra; it is then stored in the bundle as
		// null.
		String description = intent.getStringExtra("post_message");

		Bundle params = new Bundle();
		params.putString("link", link);
		params.putString("name", name);
		params.putString("caption", caption);
		params.putString("description", description);
		params.putString("picture", picture);
		
		showDialogWithoutNotificationBar("feed", params);

	}
    /**
	 * 通知バーなしのダイアログを表示します。
	 */
	private void showDialogWithoutNotificationBar(String action, Bundle params) {
		// The dialog is bound to the currently active session, so it must only be built after that
		// session has opened.
		this.dialog = new WebDialog.Builder(this, Session.getActiveSession(), action, params)
				.setOnCompleteListener(new WebDialog.OnCompleteListener() {
					// コールバックの設定（ステータスコールバックとは違う！）
					@Override
					public void onComplete(Bundle values, FacebookException error) {
						Log.d(TAG, "onComplete");
						if (error != null) {
							// A user cancellation shows no toast; every other error does, and in
							// every case the fields are cleared and the activity finishes.
							boolean canceled = error instanceof FacebookOperationCanceledException;
							if (!canceled) {
								Toast.makeText(FacebookUtility.this,
										"エラーが発生しました。\n通信が有効になっているかを確認し、再度お試しください。",
										Toast.LENGTH_SHORT).show();
							}
						}
						FacebookUtility.this.dialog = null;
						FacebookUtility.this.dialogAction = null;
						FacebookUtility.this.dialogParams = null;
						
						finish();
					}
				}).build();
		this.dialogAction = action;
		this.dialogParams = params;
		dialog.show();
	}

    //---------------------------------------------------
	// ネットワーク接続チェックロジック
	//---------------------------------------------------
	public static boolean isOnline(Context context) {
		Log.d(TAG, "isOnline");
		
		boolean bOnline = false;

		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Null when no network is active, which yields false; otherwise the result is whether that
		// network is connected.
		NetworkInfo info = cm.getActiveNetworkInfo();
		if (info != null) {
			bOnline = info.isConnected();
		}
		return bOnline;
	}

	@Override
	protected void onResume() {
		Log.d(TAG, "onResume");
		super.onResume();
		this.uiHelper.onResume();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		Log.d(TAG, "onSaveInstanceState");
		super.onSaveInstanceState(outState);
		this.uiHelper.onSaveInstanceState(outState);
	}

	@Override
	public void onPause() {
		Log.d(TAG, "onPause");
		super.onPause();
		this.uiHelper.onPause();
	}

	@Override
	public void onDestroy() {
		Log.d(TAG, "onDestroy");
		super.onDestroy();
		this.uiHelper.onDestroy();
		// A dialog still showing is closed without finishing; a recreated screen shows it anew.
		if (this.dialog != null) {
			// The listener is detached first, so dismissing does not run onComplete and call
			// finish on an activity already being destroyed.
			this.dialog.setOnCompleteListener(null);
			this.dialog.dismiss();
		}
		if (me == this) {
			me = null;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d(TAG, "onActivityResult");
		super.onActivityResult(requestCode, resultCode, data);
		// Forwarding the result lets the session complete a login that ran in another activity.
		this.uiHelper.onActivityResult(requestCode, resultCode, data);
	}

    private Session.StatusCallback statusCallback = new Session.StatusCallback() {
        @Override
        public void call(Session session, SessionState state, Exception exception) {
        	Log.d(TAG, "SessionState : " + state);
            // Opened states lead to share; CLOSED_LOGIN_FAILED shows a toast and finishes; other
            // states such as OPENING are ignored.
            if (state.isOpened()) {
            	share();
            } else if (state == SessionState.CLOSED_LOGIN_FAILED) {
            	// 認証に失敗しました...
            		// Toast で知らせます !
                    Toast.makeText(FacebookUtility.me,"認証に失敗しました。", Toast.LENGTH_SHORT).show();
            	
            	finish();
            }
        }
    };
}
