/*
 * Shows the audiobook catalogue as a list and opens the chosen category. onCreate sets up the
 * layout, the bottom menu and a centred spinner, then starts mytask. mytask takes the catalogue
 * document from SingletonYsskClass, or downloads it from CatelogUrl when the singleton holds none.
 * onPostExecute hands the document to SetListView, which turns every catalog element into a row.
 * nodeList keeps those elements, so onListItemClick can map a row position back to its element and
 * pass its id and title to ActivityYsskBooks.
 */
package com.quarerex.activity;

import android.app.ListActivity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.quarerex.utility.CheckString;
import com.quarerex.utility.SingletonYsskClass;
import com.quarerex.utility.UtilityClass;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

//有声书坊
@SuppressWarnings("deprecation")
public class ActivityYssk extends ListActivity
{
	private ProgressBar proBar_large; //请稍后
	private ImageButton btn_return;
	
	private UtilityClass myUtilityClass;  //工具类
	/**
	 * Built with this activity and 2; its click handlers are attached by LoadFootMenuOnClick in
	 * onCreate.
	 */
	private FootMenu footMenu;
	private ExitSdna exitSdna;
		
	private String CatelogUrl; //资源网址
	
	private ListView list;
	/**
	 * Filled by SetListView and read by onListItemClick; it stays null until the document has
	 * arrived, so a click before then does nothing.
	 */
	private NodeList nodeList;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main); 
        
        //类
        myUtilityClass=new UtilityClass();
        footMenu=new FootMenu(ActivityYssk.this, 2);
        exitSdna=new ExitSdna(ActivityYssk.this);
        
        //显示正在加载控件
        proBar_large=new ProgressBar(ActivityYssk.this);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,FrameLayout.LayoutParams.WRAP_CONTENT);  
    	params.gravity = Gravity.CENTER;	  
    	// addContentView places the spinner on top of the inflated layout instead of replacing it,
    	// centred by the gravity set above.
    	addContentView(proBar_large, params); 
    	
    	//返回
    	btn_return=(ImageButton)findViewById(R.id.btnreturn);
        // INVISIBLE hides the button but keeps its space in the layout, unlike GONE.
        btn_return.setVisibility(View.INVISIBLE);
        
        //资源网址
        CatelogUrl = getString(R.string.CatelogUrl);
        
        //为底面导航栏的按钮添加事件
        footMenu.LoadFootMenuOnClick();
        
        //更新任务
        new mytask().execute(CatelogUrl);
    }
    
    private void SetListView(Document document)
    {
    	list = (ListView)findViewById(android.R.id.list);
		list.setCacheColorHint(0);
		
		//获取catalog节点
		nodeList=document.getElementsByTagName("catalog");
		
		//列表数据
		List<ImageAndText> dataArray = new ArrayList<ImageAndText>(); 
		
		for(int i=0;i<nodeList.getLength();i++)
		{
			Element element=(Element)nodeList.item(i);
						
			String Title=element.getAttribute("title");
			String Summary=element.getAttribute("summary");
			String image=element.getAttribute("icon");		
			
			try 
			{
        		// If bSubstring throws, the assignment never happens and Summary keeps the full
        		// attribute text.
        		Summary=CheckString.bSubstring(Summary, 60);
			} 
			catch (Exception e) 
			{
				e.printStackTrace();
			}
			
			// The fourth argument carries the book id in ActivityYsskBooks; catalogue rows always
			// pass "0" there.
			ImageAndText imageAndText=new ImageAndText(image,Summary,Title,"0");
			dataArray.add(imageAndText);
		}
		
        ImageAndTextListAdapterClass adapter = new ImageAndTextListAdapterClass(this, dataArray, list);
        list.setAdapter(adapter);
    }
    
    //点击列表
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id)
    {
    	super.onListItemClick(l, v, position, id);
    	
    	//点击的是节点
    	if (nodeList != null)
    	{    		  		
    		// Rows were built in nodeList order with no header, so position is the element index.
    		// Its id attribute must be a decimal integer, or Integer.valueOf throws.
    		Element element=(Element)nodeList.item(position);
    		
    		//存储的是类ID
    		int ClassID=Integer.valueOf(element.getAttribute("id"));
    		String ClassName=element.getAttribute("title");

    		Intent intent=new Intent(ActivityYssk.this, ActivityYsskBooks.class);
    		Bundle bundle=new Bundle();
    		bundle.putString("classid", ""+ClassID);
    		bundle.putString("classname", ""+ClassName);
    		intent.putExtras(bundle);
    		
    		ActivityYssk.this.startActivity(intent);
    	}
    }
    
    //异步取数据
    class mytask extends AsyncTask<Object,Object,Object>
	{
		@Override
		protected Object doInBackground(Object... params)
		{
			//应用全局类 获取 document
			SingletonYsskClass singleton=SingletonYsskClass.getInstance();
			
			Document document=singleton.GetYyskClassDoc();
			
			// The network is asked only when the singleton returns null. The result, null or not,
			// is then stored in the singleton, so a later visit reuses a loaded document.
			if (document==null)
			{
				document=myUtilityClass.GetBooks(CatelogUrl);
				singleton.SetYyskClassDoc(document);
			}
			
			// Runs on a background thread; the returned document reaches onPostExecute on the UI
			// thread.
			return document;
		}

		@Override
		protected void onPostExecute(Object result)
		{				
			Document document=(Document)result;
			if (document!=null)
			{
				//设置列表
				SetListView(document);
		    }
			else
			{
				Toast.makeText(ActivityYssk.this, 
		          		 "当前无法获取网络资源数据...", 
		          		Toast.LENGTH_LONG).show();	
			}  			
						
			// Reached on both success and failure, so the spinner never stays up after the task
			// ends.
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
    
    //按返回键
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
    	//按的是返回键并且是按下的动作
    	if ((keyCode  == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0))
    	{   
    		// The tip is shown only for the first down event (repeat count 0), so holding the key
    		// does not show it again.
    		exitSdna.showTips();
    	}
    	// Returns false for every key without calling super.onKeyDown.
    	return false;
    }
}
