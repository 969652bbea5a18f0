/*
 * Lists the audiobooks of one category page by page and opens a book's chapter list. onCreate
 * reads classid and classname from the intent, builds BooksUrl ending in "&page=", and runs mytask
 * for page 0. SetListView takes the server's page and page count, adds a load-more footer when
 * there is more than one page, and fills dataArray and listItem in step. loadMore waits 2000 ms,
 * increments page and runs moretask, which appends the next page's books to those same lists.
 * onScroll records the visible range so moretask can restore the scroll position after reloading.
 */
package com.quarerex.activity;

import android.app.ListActivity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.quarerex.utility.CheckString;
import com.quarerex.utility.UtilityClass;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

//有声书坊
@SuppressWarnings("deprecation")
public class ActivityYsskBooks extends ListActivity implements AbsListView.OnScrollListener
{
	private ProgressBar proBar_large; //请稍后
	private ImageButton btn_return;
	private TextView title; //标题
	private View.OnClickListener listenerbtn_return;
	private RelativeLayout RelativeLayout_bottom;
	
	
	private UtilityClass myUtilityClass;  //工具类
	private FootMenu footMenu;
			
	//更多按钮
	private Button loadMoreButton;  
    private View loadMoreView;  
    private Handler handler;
	
	private String BooksUrl; //展示有声书网址
	
	private ListView list;
	private NodeList nodeList;
	
	private String classid; //类
	private String classname; 
	
	/**
	 * dataArray feeds the adapter and listItem holds bookid and bookname at the same index. Both
	 * grow together, so a row position indexes either list.
	 */
	private List<ImageAndText> dataArray;
	private ImageAndTextListAdapter adapter;
	private Document document;
	private ArrayList<HashMap<String,Object>> listItem; //列表项数据
	
	/**
	 * Starts at 0 for the first request and is then replaced by the server's value. loadMore
	 * increments it, and moretask decrements it again when a fetch fails.
	 */
	private int page=0;          //当前页码
	private int zongPage=0;      //总页数
	private int visibleLastIndex = 0;    //最后的可视项索引   
	private int visibleItemCount;        // 当前窗口可见项总数   
	
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main); 
        
        //类
        myUtilityClass=new UtilityClass();
        footMenu=new FootMenu(ActivityYsskBooks.this, 2);
        
        //显示正在加载控件
        proBar_large=new ProgressBar(ActivityYsskBooks.this);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,FrameLayout.LayoutParams.WRAP_CONTENT);  
    	params.gravity = Gravity.CENTER;	  
    	addContentView(proBar_large, params); 
    	
    	handler = new Handler();
    	
    	//为底面导航栏的按钮添加事件
        footMenu.LoadFootMenuOnClick();
    	
    	//底部布局
        RelativeLayout_bottom=(RelativeLayout)findViewById(R.id.RelativeLayout_bottom);
        // GONE removes the bottom layout from the layout pass entirely, so it takes no space.
        RelativeLayout_bottom.setVisibility(View.GONE);
        
    	//上面栏目
    	title=(TextView)findViewById(R.id.view_top);
    	btn_return=(ImageButton)findViewById(R.id.btnreturn);
    	
    	//按钮事件
    	listenerbtn_return=new View.OnClickListener() 
    	{			
			@Override
			public void onClick(View v) 
			{
				ActivityYsskBooks.this.finish();				
			}
		};
		
		// Tapping return finishes this activity, which shows the screen beneath it in the back
		// stack.
		btn_return.setOnClickListener(listenerbtn_return);
    	
    	Bundle bundle=this.getIntent().getExtras();
    	
    	if (bundle!=null)
    	{
    		classid=bundle.getString("classid");
        	classname=bundle.getString("classname");
    	}
    	
        //资源网址
        BooksUrl = getString(R.string.BooksUrl);
        // Example: with classid "7", BooksUrl becomes the resource string followed by "7&page=",
        // and the first request appends 0. If no extras arrived, classid is null and concatenation
        // writes the text null.
        BooksUrl+=classid+"&page=";
                
        //更新任务
        new mytask().execute( BooksUrl+page );
    }    
   
    //按Item方式列表
    private void SetListView(Document document)
    {
    	list = (ListView)findViewById(android.R.id.list);
    	list.setCacheColorHint(0);
    	
    	//更多项
    	if (page < 2)
    	{
    		// mytask runs only once, while page is still 0, so this branch runs on that first
    		// load. The first books element must carry integer pages and page attributes, or
    		// Integer.valueOf throws.
    		Element element=(Element)document.getElementsByTagName("books").item(0);
    		
            zongPage = Integer.valueOf(element.getAttribute("pages"));
            page = Integer.valueOf(element.getAttribute("page"));
               
            //总页数
            if (zongPage<1)
            {
            	// Counts below 1 are raised to 1, and page is treated the same way. Example:
            	// pages="0" and page="0" give a title ending in (页码1/1) and no footer.
            	zongPage=1;
            }
            
            //第几页
            if (page<1)
            {
            	page=1;
            }
            
            //显示当前页码/总页数
    		title.setText(classname+"(页码"+page+"/"+zongPage+")");

    		//设置更多
    		if (zongPage > 1)
            {
                loadMoreView = getLayoutInflater().inflate(R.layout.load_more_button, null);
                loadMoreButton = (Button) loadMoreView.findViewById(R.id.loadMoreButton);
                loadMoreButton.setText("查看下10条");
                
                // The footer is added before setAdapter further down, which ListView requires on
                // older platform versions.
                list.addFooterView(loadMoreView);  
            }  
    	}
    	
		//获取book节点
    	nodeList=document.getElementsByTagName("book");
    	dataArray = new ArrayList<ImageAndText>();
    	listItem= new ArrayList<HashMap<String,Object>>();
    		
		// Each book element yields one ImageAndText and one map, appended at the same index.
		for(int i=0;i<nodeList.getLength();i++)
		{
			Element element=(Element)nodeList.item(i);
			
			String Title=element.getAttribute("title");
			String Summary=element.getAttribute("summary");
			String image=element.getAttribute("icon");
			String bookid=element.getAttribute("id");
			
			try 
			{
				Summary=CheckString.bSubstring(Summary, 60);
			} 
			catch (Exception e) 
			{
				e.printStackTrace();
			}
			
			ImageAndText imageAndText=new ImageAndText(image,Summary,Title,bookid);
			dataArray.add(imageAndText);
			
			HashMap<String, Object>  item= new HashMap<String, Object>();
			// The id must parse as an integer; it is stored as an Integer and turned back into a
			// string on click.
			item.put("bookid", Integer.valueOf(element.getAttribute("id"))  );
			item.put("bookname", Title);
			listItem.add(item);
		}
		
        adapter = new ImageAndTextListAdapter(this, dataArray, list);
        
        list.setAdapter(adapter);
        // Registering this activity as the scroll listener is what keeps onScroll's fields current
        // for moretask.
        list.setOnScrollListener(this);		
    }    
    
    //点击列表
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id)
    {
    	super.onListItemClick(l, v, position, id);
    	
    	//点击的是节点
    	if (listItem != null)
    	{    		  		
    		// position is used directly as the listItem index, because the rows and listItem were
    		// built in the same order and the footer comes after every row.
    		HashMap<String, Object>  item=listItem.get(position);
    		
    		Intent intent=new Intent(ActivityYsskBooks.this, ActivityChaptersShowList.class);
    		Bundle bundle=new Bundle();
    		bundle.putString("bookid", item.get("bookid").toString());
    		bundle.putString("bookname", item.get("bookname").toString());
    		intent.putExtras(bundle);
    		
    		ActivityYsskBooks.this.startActivity(intent);
    		
    		//过渡动画
            overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);     		
    	}
    }
    
    //更多事件
    public void loadMore(View view)  
    {  
    	//显示更多文本框内容
    	loadMoreButton.setText("正在载入...");  
    	// The Runnable runs on the thread that created handler, the UI thread, after 2000 ms. The
    	// page itself is fetched by moretask on a background thread, since the UI thread may not
    	// use the network.
    	handler.postDelayed(new Runnable()  
        {  
            public void run()  
            {  
            	//还有更多
            	if (page < zongPage)
            	{
            		// Example: at page 1 of 3, page becomes 2 and BooksUrl plus "2" is fetched. At
            		// page 3 of 3, the else branch only restores the label.
            		page++;  
                	
                	//取当前页的数据
            		new moretask().execute(BooksUrl+page);
            	}
            	else
            	{
            		page=zongPage;
            		loadMoreButton.setText("查看下10条");  
            	}
            }  
        }, 2000);  
    }

	//异步取下一页的数据
	class moretask extends AsyncTask<String,Object,Object>
	{
		@Override
		protected Object doInBackground(String... params)
		{
			// Network work stays here on the background thread; a null result means the fetch
			// failed.
			return myUtilityClass.GetBooks(params[0]);
		}

		@Override
		protected void onPostExecute(Object result)
		{
			Document document=(Document)result;
			
			// A failure undoes loadMore's increment, so the next tap asks for the same page again.
			if (document == null)
			{
				//获取失败，页码还原
				page--;
			}
			else
			{
        		nodeList=document.getElementsByTagName("book");
        		
        		for(int j=0;j<nodeList.getLength();j++)
        		{
        			Element element=(Element)nodeList.item(j);
        			
        			String Title=element.getAttribute("title");
        			String Summary=element.getAttribute("summary");
        			String image=element.getAttribute("icon");
        			String bookid=element.getAttribute("id");
        			
        			try 
        			{
        				Summary=CheckString.bSubstring(Summary, 60);
        			} 
        			catch (Exception e) 
        			{
        				e.printStackTrace();
        			}
        			
        			ImageAndText imageAndText=new ImageAndText(image,Summary,Title,bookid);
        			// Appends to the same list the adapter was built over, so the new rows follow
        			// the old ones without building a new adapter.
        			dataArray.add(imageAndText);
        			
        			HashMap<String, Object>  item= new HashMap<String, Object>();
        			item.put("bookid", Integer.valueOf(element.getAttribute("id"))  );
        			item.put("bookname", Title);
        			listItem.add(item);
        		}

        		//指向最后一个
            	list.setAdapter(adapter);
            	adapter.notifyDataSetChanged();
            	// visibleLastIndex - visibleItemCount + 1 equals the firstVisibleItem recorded in
            	// onScroll. Example: first 12 with 6 visible gives a last index of 17, and 17-6+1
            	// = 12, so the list returns to the row that was at the top before setAdapter reset
            	// it.
            	list.setSelection(visibleLastIndex - visibleItemCount + 1); 
            	
            	//显示当前页码/总页数
        		title.setText(classname+"(页码"+page+"/"+zongPage+")");

            	//没有更多
        		if (page >= zongPage)
				{
					// Once the last page has loaded, the footer is removed so no further page can
					// be asked for.
					list.removeFooterView(loadMoreView); //删除尾部
				}
			}
			
			//还原加载更多按钮  
			loadMoreButton.setText("查看下10条");  
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount)
	{
		this.visibleItemCount = visibleItemCount;	
		// Example: first 12 and 6 visible give a last visible index of 17; moretask reads both
		// stored values.
		visibleLastIndex = firstVisibleItem + visibleItemCount - 1;  
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState)
	{
		int itemsLastIndex = adapter.getCount() - 1;    //数据集最后一项的索引  
        int lastIndex = itemsLastIndex + 1;             //加上底部的loadMoreView项  
	}
	
	//异步取数据
    class mytask extends AsyncTask<String,Object,Object>
	{
		@Override
		protected Object doInBackground(String... params)
		{
			Document document=myUtilityClass.GetBooks(params[0]);
			
			return document;
		}

		@Override
		protected void onPostExecute(Object result)
		{				
			// The result is kept in the document field, not a local variable.
			document=(Document)result;
			
			//设置列表
			if (document!=null)
			{
				SetListView(document);
		    }
			else
			{
				Toast.makeText(ActivityYsskBooks.this, 
		          		 "当前无法获取网络资源数据...", 
		          		Toast.LENGTH_LONG).show();	
			}  			
						
			// Hidden on both branches, so a failed load does not leave the spinner showing.
			proBar_large.setVisibility(View.GONE);
		}
		
		@Override
		protected void onPreExecute() 
		{
			super.onPreExecute();
			proBar_large.setIndeterminate(true);
			// onPreExecute runs on the UI thread before doInBackground starts, so the spinner is
			// visible during the fetch.
			proBar_large.setVisibility(View.VISIBLE);
		}
	}
}
