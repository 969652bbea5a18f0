/*
 * Search screen with a free-text box and a field of animated keyword labels. onCreate sets up the
 * footer menu, gives the text box drop-down suggestions from keywords, feeds ten random keywords
 * into the KeywordsFlow view and plays its fly-in animation. The search button and a tapped
 * keyword both start ActivityBookSearchListView with the text under 'keyword'. btnIn refills the
 * flow and alternates the animation. The activity itself listens to btnIn and to the flow's
 * labels, so onClick tells them apart.
 */
package com.quarerex.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Random;

/**
 * 
 * 书籍搜索页面，带关键词飘动效果.
 * 
 */
public class ActivityBookSearch extends Activity implements View.OnClickListener
{
	
	//搜索热点信息
	//自己想添加什么就添加什么，想添加多少就添加多少.
	public static final String[] keywords = new String[] {
		"流氓艳遇记", "南北私房菜", "傲神", "道德经", "穿越", "爱情", "妖娆娇妻",
		"声行漫步", "斗破苍穹", "笑话", "诛仙", "王爷", "七界传说", "盘龙",
		"童话", "儿童故事"
	};

	
	private AutoCompleteTextView searchTextView;
	
	
	private Button btnIn;
	private Button searchBtn;
	private KeywordsFlow keywordsFlow;
	/**
	 * Starts false after the first fly-in and flips on each btnIn press to pick the next
	 * animation.
	 */
	private boolean isInOrOut = false;
	
	private FootMenu footMenu;
	private ExitSdna exitSdna;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_search);
		
		
		//底部菜单，并定义每个按钮的点击事件
		footMenu = new FootMenu(this,4);
		exitSdna = new ExitSdna(this);
		footMenu.LoadFootMenuOnClick();

        
        searchTextView = (AutoCompleteTextView)findViewById(R.id.searchTextView);
        // The drop-down suggestions come from the same static array as the floating labels.
        ArrayAdapter adapter = new ArrayAdapter(this,
                android.R.layout.simple_dropdown_item_1line, keywords);
        searchTextView.setAdapter(adapter);
		
		btnIn = (Button)findViewById(R.id.btnIn);
		searchBtn = (Button)findViewById(R.id.searchBtn);
		
		btnIn.setOnClickListener(this);
		
		keywordsFlow = (KeywordsFlow) findViewById(R.id.keywordsFlow);
		keywordsFlow.setDuration(800l);
		keywordsFlow.setOnItemClickListener(this);
		feedKeywordsFlow(keywordsFlow, keywords);
		// 1 = 飞入动画
		keywordsFlow.go2Show(1);

		searchBtn.setOnClickListener(new Button.OnClickListener()
		{
			public void onClick(View v)
			{
				//显示查询之后的数据列表
				String metext = searchTextView.getText().toString(); 
				
				// Sends the text exactly as typed, which may be empty.
				Intent intent = new Intent(ActivityBookSearch.this,ActivityBookSearchListView.class);
				Bundle bundle = new Bundle();
				bundle.putString("keyword", metext);
				intent.putExtras(bundle);
				startActivity(intent);
			}
		});		
	}

	/**
	 * Picks ten keywords at random with replacement, so one keyword can appear more than once. arr
	 * must be non-empty, because nextInt throws on a bound of 0.
	 */
	private static void feedKeywordsFlow(KeywordsFlow keywordsFlow, String[] arr) {
		Random random = new Random();
		for (int i = 0; i < 10; i++) {
			int ran = random.nextInt(arr.length);
			String tmp = arr[ran];
			keywordsFlow.feedKeyword(tmp);
		}
	}

	@Override
	public void onClick(View v) {
		// btnIn is tested first because a Button is itself a TextView and would otherwise fall
		// into the keyword branch.
		if (v == btnIn) {
			// Old labels are cleared before ten new ones are fed in. A first press plays animation
			// 2 and the next press plays 1.
			keywordsFlow.rubKeywords();
			feedKeywordsFlow(keywordsFlow, keywords);
			// 1 = 飞入动画，2 = 飞出动画
			if (isInOrOut) {
				isInOrOut = false;
				keywordsFlow.go2Show(1);
			} else {
				isInOrOut = true;
				keywordsFlow.go2Show(2);
			}
		} else if (v instanceof TextView) {
			String keyword = ((TextView) v).getText().toString();
			searchTextView.setText(keyword);
			
			Intent intent = new Intent(ActivityBookSearch.this,ActivityBookSearchListView.class);
			Bundle bundle = new Bundle();
			bundle.putString("keyword", keyword);
			intent.putExtras(bundle);
			startActivity(intent);
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
	    // A Back press without auto-repeat shows the exit prompt. Every key is returned as
	    // unhandled without calling the superclass.
	    if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0)
	    {
	        exitSdna.showTips();
	    }
	    return false;
	}	
	/*
	 * ListView的自定义数据类
	 */
	class SquareItemAdapter extends BaseAdapter {
		Context context;
		TextView tvName;

		public SquareItemAdapter(Context ctx) {
			this.context = ctx;
		}

		/**
		 * The list always has three rows, given top, middle and bottom backgrounds by index in
		 * getView.
		 */
		public int getCount() {
			return 3;
		}

		@Override
		public Object getItem(int arg0) {
			return arg0;
		}

		@Override
		public long getItemId(int arg0) {
			return arg0;
		}

		@Override
		public View getView(int index, View convertView, ViewGroup parent) {
			ViewHolder mViewHolder = null;
			LayoutInflater mInflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// A new row view is inflated on every call and convertView is not reused.
			View localView = mInflater.inflate(R.layout.square_item_view, null);
			mViewHolder = new ViewHolder();
			mViewHolder.tv = (TextView) localView.findViewById(R.id.tvItemName);

			if (index == 0) {
				localView
						.setBackgroundResource(R.drawable.circle_list_top);
			}
			if (index == 1) {
				localView
						.setBackgroundResource(R.drawable.circle_list_middle);
			}
			if (index == 2) {
				localView
						.setBackgroundResource(R.drawable.circle_list_bottom);
			}

			return localView;

		}

	}

	/**
	 * 列表项中控件的引用
	 * 
	 */
	class ViewHolder {
		ImageView iv;
		TextView tv;
	}	
}
