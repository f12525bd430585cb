/*
 * Launch screen that configures microlog4android logging, shows the splash layout for one second,
 * and then opens Login.
 */
package com.calvovex.ecm.display;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;

import com.google.code.microlog4android.config.PropertyConfigurator;

/**
 * <p>带闪屏的启动Activity</p>
 */
public class SplashActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PropertyConfigurator.getConfigurator(this).configure();
        // Window features must be requested before setContentView, so both calls come first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().requestFeature(Window.FEATURE_PROGRESS);
        setContentView(R.layout.splash);
        // 显示启动画面1秒钟
        new Handler().postDelayed(new splashhandler(), 1000);
    }

    /**
     * 启动动画跳转类
     */
    class splashhandler implements Runnable {
        /**
         * Runs on the main thread after the delay. Finishing the splash keeps it out of the back
         * stack, so pressing back from Login does not return here.
         */
        public void run() {
            startActivity(new Intent(getApplication(), Login.class));
            finish();
        }
    }
    
}
