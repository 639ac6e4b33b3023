/*
 * Asks for a user name and stores it in loginMsyk/userRec.txt on external storage, then asks the
 * system for screen-capture consent. On consent it starts ScreenRecordService with the consent
 * result, real screen size, density and user name, and moves its task to the back. If a name was
 * saved earlier, onCreate skips the form and goes straight to the consent request. The name passes
 * from requestCapture to onActivityResult through the name field.
 */
package org.caltevan.activity;

import android.app.Activity;
import android.content.Intent;
import android.media.projection.MediaProjectionManager;
import android.os.Bundle;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.EditText;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

import org.caltevan.R;
import org.caltevan.service.ScreenRecordService;
import org.caltevan.utils.AppManager;
import org.caltevan.utils.ToastUtils;
import org.caltevan.utils.Validators;

/**
 * 登录：保存用户名，申请录屏权限，启动悬浮录屏面板
 */
public class LoginActivity extends Activity {

	private static final int REQUEST_SCREEN_CAPTURE = 1;

	/** 已登录用户，退出登录时由ScreenRecordService删除 */
	private File userFile;
	private String name;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Registered so AppManager.AppExit can finish it.
		AppManager.getInstance().addActivity(this);
		setContentView(R.layout.activity_login);
		userFile = new File(Environment.getExternalStorageDirectory().getAbsolutePath()
				+ File.separator + "loginMsyk", "userRec.txt");
		final EditText nameEdit = findViewById(R.id.login_name);
		findViewById(R.id.login_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Trimmed first, so a name of only spaces counts as empty.
				String input = nameEdit.getText().toString().trim();
				if (Validators.isEmpty(input)) {
					ToastUtils.displayTextShort(LoginActivity.this, "用户名不能为空");
					return;
				}
				saveUser(input);
				requestCapture(input);
			}
		});
		// 已登录过则跳过表单
		String saved = readUser();
		if (!Validators.isEmpty(saved)) {
			requestCapture(saved);
		}
	}

	private void requestCapture(String user) {
		// Kept for onActivityResult, which puts it into the service intent.
		name = user;
		MediaProjectionManager manager = (MediaProjectionManager) getSystemService(MEDIA_PROJECTION_SERVICE);
		startActivityForResult(manager.createScreenCaptureIntent(), REQUEST_SCREEN_CAPTURE);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode != REQUEST_SCREEN_CAPTURE) {
			return;
		}
		if (resultCode != RESULT_OK) {
			ToastUtils.displayTextShort(this, "未获得录屏权限");
			return;
		}
		DisplayMetrics metrics = new DisplayMetrics();
		// Real metrics give the full display size, without subtracting system decorations such as
		// the navigation bar.
		getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
		Intent intent = new Intent(this, ScreenRecordService.class)
				.putExtra("resultCode", resultCode)
				.putExtra("data", data)
				.putExtra("mWidthPixels", metrics.widthPixels)
				.putExtra("mHeightPixels", metrics.heightPixels)
				.putExtra("mDensityDpi", metrics.densityDpi)
				.putExtra("username", name);
		startService(intent);
		// 留给悬浮面板
		moveTaskToBack(true);
	}

	private String readUser() {
		// Only the first line is read. A missing file raises an IOException and gives null, and an
		// empty file makes readLine return null, so either way the form stays.
		try (BufferedReader reader = new BufferedReader(new FileReader(userFile))) {
			return reader.readLine();
		} catch (IOException e) {
			return null;
		}
	}

	private void saveUser(String user) {
		userFile.getParentFile().mkdirs();
		// Overwrites any earlier user, since this writer does not append.
		try (FileWriter writer = new FileWriter(userFile)) {
			writer.write(user);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
