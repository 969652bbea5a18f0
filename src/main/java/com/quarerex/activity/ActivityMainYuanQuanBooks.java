/*
 * Shows one of six ranking lists of books, chosen by the mainYuanQuanTypeid extra, which maps to a
 * URL and a title. A background task returns the cached XML document for that ranking, or fetches
 * and caches it, and SetListView turns its book elements into rows. Tapping a row opens the
 * chapter list for that book.
 */
package com.quarerex.activity;

import android.app.ListActivity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.quarerex.utility.CheckString;
import com.quarerex.utility.SingletonBjtj;
import com.quarerex.utility.SingletonJpsc;
import com.quarerex.utility.SingletonPpzq;
import com.quarerex.utility.SingletonRmph;
import com.quarerex.utility.SingletonXssj;
import com.quarerex.utility.SingletonZmbk;
import com.quarerex.utility.UtilityClass;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

//首页圆圈：排行榜图书列表
public class ActivityMainYuanQuanBooks extends ListActivity
{
	//mainYuanQuanTypeid 1..6 对应的网址和标题
	private static final int[] MainUrlIds = {R.string.MainUrlRmph, R.string.MainUrlXssj, R.string.MainUrlZmbk,
											R.string.MainUrlJpsc, R.string.MainUrlPpzq, R.string.MainUrlBjtj};
	private static final String[] MainTitles = {"热门排行", "新书上架", "周末必看", "精品收藏", "品牌专区", "编辑推荐"};

	private ProgressBar proBar_large; //请稍后
	private ImageButton btn_return;
	private TextView title; //标题
	private RelativeLayout RelativeLayout_bottom;

	private UtilityClass myUtilityClass;  //工具类

	private String MainUrl; //排行榜网址
	private int mainYuanQuanTypeid; //排行榜类型

	private ListView list;
	/**
	 * Parallel to the adapter's rows by index, so a click position maps directly to a book id and
	 * name; it is null until the data arrives.
	 */
	private ArrayList<HashMap<String,Object>> listItem; //列表项数据

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);

		//类
		myUtilityClass=new UtilityClass();

		//显示正在加载控件
		proBar_large=new ProgressBar(ActivityMainYuanQuanBooks.this);
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,FrameLayout.LayoutParams.WRAP_CONTENT);
		params.gravity = Gravity.CENTER;
		// The spinner is added over the layout rather than inside it, and is centred until
		// onPostExecute hides it.
		addContentView(proBar_large, params);

		//底部布局
		RelativeLayout_bottom=(RelativeLayout)findViewById(R.id.RelativeLayout_bottom);
		// The bottom bar of the shared layout is hidden on this screen.
		RelativeLayout_bottom.setVisibility(View.GONE);

		//上面栏目
		title=(TextView)findViewById(R.id.view_top);
		btn_return=(ImageButton)findViewById(R.id.btnreturn);
		btn_return.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				ActivityMainYuanQuanBooks.this.finish();
			}
		});

		Bundle bundle=this.getIntent().getExtras();
		if (bundle!=null)
		{
			mainYuanQuanTypeid=bundle.getInt("mainYuanQuanTypeid");
		}

		//资源网址和标题
		MainUrl=getString(MainUrlIds[mainYuanQuanTypeid-1]);
		title.setText(MainTitles[mainYuanQuanTypeid-1]);

		//更新任务
		new mytask().execute(MainUrl);
	}

	//从全局类取缓存的document，没有则从网络获取并缓存（获取失败缓存为空）
	private Document GetYuanQuanDoc(String url)
	{
		// Each ranking has its own singleton cache, so a list fetched once is reused for the life
		// of the process; the default branch serves typeid 6.
		switch (mainYuanQuanTypeid)
		{
		case 1:
			SingletonRmph rmph=SingletonRmph.getInstance();
			// A failed fetch leaves the cache null, so the next visit tries the network again.
			if (rmph.GetYyskDoc()==null) { rmph.SetYyskDoc(myUtilityClass.GetBooks(url)); }
			return rmph.GetYyskDoc();
		case 2:
			SingletonXssj xssj=SingletonXssj.getInstance();
			if (xssj.GetYyskDoc()==null) { xssj.SetYyskDoc(myUtilityClass.GetBooks(url)); }
			return xssj.GetYyskDoc();
		case 3:
			SingletonZmbk zmbk=SingletonZmbk.getInstance();
			if (zmbk.GetYyskDoc()==null) { zmbk.SetYyskDoc(myUtilityClass.GetBooks(url)); }
			return zmbk.GetYyskDoc();
		case 4:
			SingletonJpsc jpsc=SingletonJpsc.getInstance();
			if (jpsc.GetYyskDoc()==null) { jpsc.SetYyskDoc(myUtilityClass.GetBooks(url)); }
			return jpsc.GetYyskDoc();
		case 5:
			SingletonPpzq ppzq=SingletonPpzq.getInstance();
			if (ppzq.GetYyskDoc()==null) { ppzq.SetYyskDoc(myUtilityClass.GetBooks(url)); }
			return ppzq.GetYyskDoc();
		default:
			SingletonBjtj bjtj=SingletonBjtj.getInstance();
			if (bjtj.GetYyskDoc()==null) { bjtj.SetYyskDoc(myUtilityClass.GetBooks(url)); }
			return bjtj.GetYyskDoc();
		}
	}

	//按Item方式列表，排行榜全部在一页，不分页
	private void SetListView(Document document)
	{
		list = (ListView)findViewById(android.R.id.list);
		// 0 is a transparent cache colour hint, so the list background stays visible while
		// scrolling.
		list.setCacheColorHint(0);

		//获取book节点
		NodeList nodeList=document.getElementsByTagName("book");
		List<ImageAndText> dataArray = new ArrayList<ImageAndText>();
		listItem= new ArrayList<HashMap<String,Object>>();

		for(int i=0;i<nodeList.getLength();i++)
		{
			Element element=(Element)nodeList.item(i);

			String Title=element.getAttribute("title");
			String Summary=element.getAttribute("summary");
			String image=element.getAttribute("icon");
			String bookid=element.getAttribute("id");

			try
			{
				// Summaries are cut to 60 units by bSubstring; if it throws, the full summary is
				// kept.
				Summary=CheckString.bSubstring(Summary, 60);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}

			// dataArray and listItem are filled in the same loop, so their indexes always match.
			dataArray.add(new ImageAndText(image,Summary,Title,bookid));

			HashMap<String, Object>  item= new HashMap<String, Object>();
			item.put("bookid", bookid);
			item.put("bookname", Title);
			listItem.add(item);
		}

		list.setAdapter(new ImageAndTextListAdapter(this, dataArray, list));
	}

	//点击列表
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id)
	{
		super.onListItemClick(l, v, position, id);

		// Clicks before the data has loaded are ignored, since listItem is still null.
		if (listItem != null)
		{
			HashMap<String, Object>  item=listItem.get(position);

			Intent intent=new Intent(ActivityMainYuanQuanBooks.this, ActivityChaptersShowList.class);
			Bundle bundle=new Bundle();
			bundle.putString("bookid", item.get("bookid").toString());
			bundle.putString("bookname", item.get("bookname").toString());
			intent.putExtras(bundle);

			ActivityMainYuanQuanBooks.this.startActivity(intent);

			//过渡动画
			overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
		}
	}

	//异步取数据
	class mytask extends AsyncTask<String,Object,Object>
	{
		@Override
		protected Object doInBackground(String... params)
		{
			// Runs off the UI thread, because a cache miss makes a network request.
			return GetYuanQuanDoc(params[0]);
		}

		@Override
		protected void onPostExecute(Object result)
		{
			Document document=(Document)result;

			//设置列表
			if (document!=null)
			{
				SetListView(document);
			}
			else
			{
				Toast.makeText(ActivityMainYuanQuanBooks.this,
						"当前无法获取网络资源数据...",
						Toast.LENGTH_LONG).show();
			}

			// The spinner is hidden on both success and failure.
			proBar_large.setVisibility(View.GONE);
		}

		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			proBar_large.setIndeterminate(true);
			proBar_large.setVisibility(View.VISIBLE);
		}
	}
}
