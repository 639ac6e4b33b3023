/*
 * Singleton that holds a Volley request queue backed by an OkHttpStack, plus a thread-based POST
 * path that skips the queue. The lazily loaded holder builds the queue from the static application
 * context, so getInstance(Activity) has to run before the holder is first touched. The thread path
 * checks connectivity, URL-encodes the request's post params and sends them through HttpUtils. It
 * then returns the result or a VolleyError to the request's listeners on the UI thread of the
 * activity stored last.
 */
package org.caltevan;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.android.volley.DefaultRetryPolicy;
import org.android.volley.Request;
import org.android.volley.RequestQueue;
import org.android.volley.VolleyError;
import org.android.volley.toolbox.StringRequest;
import org.android.volley.toolbox.Volley;
import org.caltevan.http.okhttp.voghttp.OkHttpStack;
import org.caltevan.utils.HttpUtils;
import org.caltevan.utils.ToastUtils;
import org.caltevan.utils.Validators;

/**
 * @Description http请求封装类
 */
public class HttpClientRequest {

	public RequestQueue mRequestQueue;
	public static Activity mCtx;
	public static Context mAppCtx;

	private HttpClientRequest() {
		// Runs once, on first holder access; the queue needs mAppCtx, so getInstance(Activity) must
		// come first.
		mRequestQueue = getRequestQueue();
	}

	/**
	 * 静态内部类实现单例模式
	 */
	private static class ClientHolder {
		private static final HttpClientRequest CLIENT_REQUEST = new HttpClientRequest();
	}

	/**
	 * @param activity
	 *            当前活动的Activity
	 * @return HttpClientRequest 返回该类的实例
	 */
	public static HttpClientRequest getInstance(Activity activity) {
		// Overwrites the static activity on each call, and the thread-based addRequest later uses
		// whichever activity was stored last for toasts and UI-thread callbacks.
		mCtx = activity;
		mAppCtx = mCtx.getApplicationContext();
		return ClientHolder.CLIENT_REQUEST;
	}

	/**
	 * 返回全局实例 使用此方法时，要保证类已经被初始化过
	 * 
	 * @return HttpClientRequest
	 */
	public static HttpClientRequest getInstance() {
		return ClientHolder.CLIENT_REQUEST;
	}

	/**
	 * 取消request TAG对应的请求
	 * 
	 * @param tag
	 */
	public void cancelAllRequests(String tag) {
		if (getRequestQueue() != null) {
			getRequestQueue().cancelAll(tag);
		}
	}

	/**
	 * 返回一个请求队列，如果mRequestQueue为空，则重新创建一个
	 * 
	 * @return
	 */
	public RequestQueue getRequestQueue() {
		// Builds the queue only once, on the application context, so every later caller and
		// cancelAllRequests share that same queue.
		if (mRequestQueue == null) {
			mRequestQueue = Volley.newRequestQueue(mAppCtx, new OkHttpStack());

		}

		return mRequestQueue;
	}

	/**
	 * 添加请求至队列
	 * 
	 * @param req
	 */

	private <T> void addRequest(Request<T> req) {
		// Each queued request gets a 10000 ms initial timeout, at most one retry and a backoff
		// multiplier of 1.0.
		req.setRetryPolicy(new DefaultRetryPolicy(10000, 1, 1.0f));

		getRequestQueue().add(req);

	}

	/**
	 * @Description 构建Thread 模拟post请求方式
	 * @param request
	 *            请求定义
	 * @param tag
	 *            请求标签
	 */
	public void addRequest(final StringRequest request, final String tag) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// 检查网络是否可用
				ConnectivityManager connMgr = (ConnectivityManager) mCtx
						.getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
				// With no active or connected network, a short toast is shown and the method
				// returns without calling either listener.
				if (networkInfo == null || !networkInfo.isConnected()) {
					ToastUtils.displayTextShort(mCtx, "网络不可用，请连接网络后重试！");
					return;
				}
				try {
					// 得到post参数
					Map<String, String> params = request.getPostParams();

					// Null or empty params become an empty map, so the encoding loop runs zero
					// times and the POST carries no parameters.
					if (Validators.isEmpty(params)) {
						params = new HashMap<String, String>();
					}

					// Each value is replaced by its UTF-8 URL-encoded form, for example "a b"
					// becomes "a+b"; putting a value under a key that already exists only changes
					// that value.
					for (Map.Entry<String, String> entry : params.entrySet()) {
						params.put(entry.getKey(),
								URLEncoder.encode(entry.getValue(), "UTF-8"));
					}

					// 发送请求，并得到返回数据
					final String response = HttpUtils.requestURLPost(request.getUrl(), params,
							null);

					// A null or empty response reaches the success listener as an empty string.
					mCtx.runOnUiThread(new Runnable() {

						@Override
						public void run() {
							// 将数据回调给UI线程
							request.mListener
									.onResponse(Validators.isEmpty(response) ? ""
											: response);
						}
					});

				} catch (Exception e) {
					e.printStackTrace();
					// Failure is delivered on the UI thread too, like success.
					mCtx.runOnUiThread(new Runnable() {

						@Override
						public void run() {
							// An exception anywhere in reading params, encoding or posting gives
							// the error listener a VolleyError with no response attached.
							request.mErrorListener.onErrorResponse(new VolleyError());
						}
					});
				}
			}
		}).start();
	}
}
