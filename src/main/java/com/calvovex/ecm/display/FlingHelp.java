/*
 * Shows a four-page help guide in a ViewPager, each page a full-screen ImageView built in code
 * rather than inflated. AwesomePagerAdapter serves the views in mListViews by position, adding
 * each to the pager when needed and removing it when it is dropped. Tapping the last page,
 * pressing back or a move gesture passed to onTouch opens ConferenceRoom and finishes this
 * activity.
 */
package com.calvovex.ecm.display;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

public class FlingHelp extends Activity  implements View.OnTouchListener{
	private List<View> mListViews;
	private ImageView ivFlipper1st; //第一屏滚动显示图片
	private ImageView ivFlipper2nd; //第二屏滚动显示图片
	private ImageView ivFlipper3rd; //第三屏滚动显示图片
	private ImageView ivFlipperend;
	private LayoutInflater mInflater;
	private ViewPager awesomePager;
	private AwesomePagerAdapter awesomeAdapter;
	/**
	 * The activity itself, kept so inner listeners can build Intents without qualifying this.
	 */
	private Context cxt;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.help_guide);		
		cxt = this;
		awesomeAdapter = new AwesomePagerAdapter();
		awesomePager = (ViewPager)findViewById(R.id.awesomepager);
		
		initViews();
		mListViews = new ArrayList<View>();
		mInflater = getLayoutInflater();
		mListViews.add(ivFlipper1st);
		mListViews.add(ivFlipper2nd);
		mListViews.add(ivFlipper3rd);
		mListViews.add(ivFlipperend);
		// getCount reads mListViews, so the adapter is attached once the list is filled.
		awesomePager.setAdapter(awesomeAdapter);
		ivFlipperend.setOnClickListener(new ImageView.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent (cxt, ConferenceRoom.class);
				startActivity(intent);
				finish();
			}
		});
	}

	private void initViews() {
		ivFlipper1st = new ImageView(this);
		// FIT_XY stretches each guide image to fill the page, ignoring its aspect ratio.
		ivFlipper1st.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT));
		ivFlipper1st.setImageResource(R.drawable.help_g01);
		ivFlipper1st.setScaleType(ImageView.ScaleType.FIT_XY);
		ivFlipper2nd = new ImageView(this);
		ivFlipper2nd.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT));
		ivFlipper2nd.setImageResource(R.drawable.help_g02);
		ivFlipper2nd.setScaleType(ImageView.ScaleType.FIT_XY);
		ivFlipper3rd = new ImageView(this);
		ivFlipper3rd.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT));
		ivFlipper3rd.setImageResource(R.drawable.help_g03);
		ivFlipper3rd.setScaleType(ImageView.ScaleType.FIT_XY);
		ivFlipperend = new ImageView(this);
		ivFlipperend.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT));
		ivFlipperend.setImageResource(R.drawable.help_gend);
		ivFlipperend.setScaleType(ImageView.ScaleType.FIT_XY);		
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back always leaves for ConferenceRoom and is reported as handled; other keys take the
		// superclass result.
		boolean flag = true;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Intent intent = new Intent(this, ConferenceRoom.class);
			startActivity(intent);
			finish();
		}else {
			flag = super.onKeyDown(keyCode, event);
		}
		return flag;
	}
	private class AwesomePagerAdapter extends PagerAdapter {

		public int getCount() {
			return mListViews.size();
		}
		
		/**
		 * The view is added to the pager and returned as the page key, so isViewFromObject can
		 * match pages by identity.
		 */
		public Object instantiateItem(View collection, int position) {
			((ViewPager) collection).addView(mListViews.get(position), 0);
			return mListViews.get(position);
		}

		/**
		 * The view at the same position is removed, so each page's view is attached at most once
		 * at a time.
		 */
		public void destroyItem(View collection, int position, Object view) {
			((ViewPager) collection).removeView(mListViews.get(position));
		}
		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view==object;
		}

		public void finishUpdate(View container) {
			
		}

		public void restoreState(Parcelable state, ClassLoader loader) {
			
		}

		/**
		 * No pager state is saved, so restoreState has nothing to read.
		 */
		public Parcelable saveState() {
			return null;
		}

		public void startUpdate(View container) {
			
		}
	}
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Only ACTION_MOVE acts; down and up are ignored, and returning true consumes every event.
		int action = event.getAction();
        switch (action) {  
        case MotionEvent.ACTION_DOWN:  
            break;  
        case MotionEvent.ACTION_UP:  
            break;  
        case MotionEvent.ACTION_MOVE:
        	Intent intent = new Intent(cxt, ConferenceRoom.class);
			startActivity(intent);
			finish();
        	break;
        default:  
        }
        return true;
	}
}
