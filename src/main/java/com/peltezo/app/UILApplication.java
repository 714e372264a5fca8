/*
 * Performs process-wide setup once, when the application starts and before any activity is
 * created. It initialises the Baidu map SDK and the push service, configures the shared image
 * loader, prepares Preferences and hands UrlUtils the server domain read from a string resource.
 */
package com.peltezo.app;

import android.app.Application;
import android.content.Context;

import cn.jpush.android.api.JPushInterface;

import com.baidu.mapapi.SDKInitializer;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.peltezo.app.Network.UrlUtils;
import com.peltezo.app.data.Preferences;

public class UILApplication extends Application {
    private static final String TAG = "UILApplication";

    @Override
    public void onCreate() {
        super.onCreate();
        init();
    }

    private void init() {
    	// Done at application start, so the SDK is ready before any layout containing a MapView,
    	// such as SeeAddrActivity's, is inflated.
    	SDKInitializer.initialize(this);
    	
        JPushInterface.setDebugMode(false);
        JPushInterface.init(this);
        
        initImageLoader(getApplicationContext());
        
        Preferences.init(getApplicationContext());
        
        // The server domain comes from the server_domain resource, so changing the backend means
        // editing that string.
        UrlUtils.init(getApplicationContext().getResources().getString(R.string.server_domain));
    }

	private void initImageLoader(Context context) {
    	// Loader threads run at maximum priority, queued tasks are processed first-in first-out,
    	// disk cache files are named by MD5, and only one size of each image is kept in memory.
    	ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
                .threadPriority(Thread.MAX_PRIORITY)
                .denyCacheImageMultipleSizesInMemory()
                .diskCacheFileNameGenerator(new Md5FileNameGenerator())
                .tasksProcessingOrder(QueueProcessingType.FIFO)
                .denyCacheImageMultipleSizesInMemory()
                .build();
        // Initialize ImageLoader with configuration.
        ImageLoader.getInstance().init(config);
    }
}
