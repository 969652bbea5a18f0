/*
 * Splash screen that starts the music service, downloads the carousel data in the background,
 * stores one map per ad element in ActivityPhb.listItemAd, then opens ActivityPhb and closes
 * itself. ActivityPhb is opened whether or not the download succeeds.
 */
package com.quarerex.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;

import com.quarerex.utility.MusicPlayServices;
import com.quarerex.utility.UtilityClass;

import java.util.ArrayList;
import java.util.HashMap;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

//启动页
public class ActivityLoadMain extends Activity
{
	private UtilityClass myUtilityClass;  //工具类

	private String AdviewlistUrl; //轮播数据网址

	//轮播数据的字段
	private static final String[] adKeys = {"typeid","classid","classname","bookid","bookname","urladdress","icon"};

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.loadmain);

		//类
		myUtilityClass=new UtilityClass();

		//开启播放服务，播放界面通过广播与它通信
		startService(new Intent(ActivityLoadMain.this, MusicPlayServices.class));

		//资源网址
		AdviewlistUrl = getString(R.string.AdviewlistUrl);

		//更新任务
		new mytask().execute(AdviewlistUrl);
	}

	//读取轮播数据，每个ad节点一条
	private void SetListItemAd(Document document)
	{
		NodeList nodeList=document.getElementsByTagName("ad");
		ArrayList<HashMap<String,Object>> listItem=new ArrayList<HashMap<String,Object>>();

		for(int i=0;i<nodeList.getLength();i++)
		{
			Element element=(Element)nodeList.item(i);

			HashMap<String, Object> item=new HashMap<String, Object>();
			for(String key : adKeys)
			{
				item.put(key, element.getAttribute(key));
			}
			listItem.add(item);
		}

		// The list is handed over through a static field, so it must be set before ActivityPhb is
		// started below.
		ActivityPhb.listItemAd=listItem;
	}

	//异步取数据
	class mytask extends AsyncTask<String,Object,Object>
	{
		@Override
		protected Object doInBackground(String... params)
		{
			return myUtilityClass.GetBooks(params[0]);
		}

		@Override
		protected void onPostExecute(Object result)
		{
			Document document=(Document)result;

			//没有数据时listItemAd保持为空，首页显示默认图片
			if (document!=null)
			{
				SetListItemAd(document);
			}

			//进入首页
			Intent intent=new Intent(ActivityLoadMain.this, ActivityPhb.class);
			startActivity(intent);
			// The splash is finished so that Back from the home page does not return to it.
			ActivityLoadMain.this.finish();
		}
	}
}
