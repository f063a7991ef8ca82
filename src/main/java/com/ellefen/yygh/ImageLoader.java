/*
 * Loads remote images into list ImageViews. A cached bitmap is shown at once; otherwise a
 * placeholder is shown while one of three pool threads downloads the image, and the main-looper
 * handler then sets it. The view's tag, set to the url, decides whether a finished download still
 * belongs to that view.
 */
package com.ellefen.yygh;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.widget.ImageView;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import com.ellefen.yygh.Function.GetHttpImage;

/**
 * 列表中的网络图片：先显示默认图，在后台线程下载，下载好后回到主线程显示，并缓存在内存中。
 */
public class ImageLoader {

	private Map<String, Bitmap> memoryCache = Collections.synchronizedMap(new HashMap<String, Bitmap>());
	private ExecutorService executorService = Executors.newFixedThreadPool(3);
	private Handler handler;

	public ImageLoader(Context context) {
		handler = new Handler(context.getMainLooper());
	}

	public void DisplayImage(final String url, final ImageView imageView) {
		imageView.setTag(url);
		Bitmap bitmap = memoryCache.get(url);
		if (bitmap != null) {
			imageView.setImageBitmap(bitmap);
			return;
		}
		imageView.setImageResource(R.drawable.temp_image);
		executorService.submit(new Runnable() {
			public void run() {
				final Bitmap loaded = GetHttpImage.getHttpBitmap(url);
				// A failed download is not cached, so the placeholder stays and the next call for
				// this url tries again.
				if (loaded == null) {
					return;
				}
				memoryCache.put(url, loaded);
				handler.post(new Runnable() {
					public void run() {
						// 行视图可能已经换成别的医生的图片地址
						if (url.equals(imageView.getTag())) {
							imageView.setImageBitmap(loaded);
						}
					}
				});
			}
		});
	}
}
