/*
 * Shows the search results for a keyword passed in the intent extras, one XML page at a time.
 * mytask fetches page 0 and SetListView reads the paging totals and builds listMap and the
 * adapter. loadMore then waits, advances page and starts moretask, which appends the next page's
 * books to the same listMap and adapter. The fields page, zongPage, totalcount, listMap, adapter
 * and loadMoreView are shared by all of these. SetListView must have run before loadMore, moretask
 * or onScrollStateChanged, because it is what sets the adapter and the footer button.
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

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ActivityBookSearchListView extends ListActivity implements AbsListView.OnScrollListener {
	
	private ListView listView;
	private Button loadMoreButton;
	private View loadMoreView;
	private Document document;
	private String SearchUrl;
	private String keyword;
	private NodeList nodeList;
	private ProgressBar proBar_large;
	/**
	 * Page number of the last reply. It is 0 for the first request, is then replaced by the
	 * server's page attribute (at least 1), and goes up by one for each extra page that loadMore
	 * asks for.
	 */
	private int page = 0;
	/**
	 * Page limit that stops loading. It is set once, from the first reply.
	 */
	private int zongPage = 0;
	private UtilityClass myUtilityClass;
	private FootMenu footMenu;
	private RelativeLayout RelativeLayout_bottom;
	private String totalcount;
	private TextView search_txt;
	private TextView title;
	private Handler handler;
	private ArrayList<ImageAndText> listMap;
	private ImageAndTextListAdapter adapter;
	/**
	 * Set by onScroll and read by moretask to keep the list where the user left it after new rows
	 * are added.
	 */
	private int visibleLastIndex = 0;
	private int visibleItemCount;
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		
		setContentView(R.layout.main_book_search);
		
		footMenu = new FootMenu(this,4);
		
		myUtilityClass = new UtilityClass();
		
		handler = new Handler();
		
		// The spinner is laid over the whole content and centred. It stays visible until the first
		// page's reply arrives.
		proBar_large = new ProgressBar(ActivityBookSearchListView.this);//实例化ProgressBar
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,FrameLayout.LayoutParams.WRAP_CONTENT); 
		params.gravity = Gravity.CENTER;
		addContentView(proBar_large, params);
		
		footMenu.LoadFootMenuOnClick();
		
		RelativeLayout_bottom = (RelativeLayout) findViewById(R.id.RelativeLayout_bottom);
		RelativeLayout_bottom.setVisibility(View.GONE);
		  
		SearchUrl = getString(R.string.SearchUrl);
		
		title = (TextView) findViewById(R.id.view_top);
		search_txt = (TextView) findViewById(R.id.search_txt);
		
		Bundle bundle = this.getIntent().getExtras();
		
		if(bundle != null){
			
			// If there are no extras, or no keyword, keyword stays null and is joined into the URL
			// and header text as "null".
			this.keyword = bundle.getString("keyword");
			
		}
		
		// The page number is left off so that each request can add its own: the first uses 0, and
		// later ones use the current page.
		SearchUrl = SearchUrl+ (keyword)+"&page=";
		new mytask().execute(SearchUrl+this.page);
		
		ImageButton btn_return = (ImageButton) findViewById(R.id.btn_return);
		btn_return.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				finish();
			}
		});
		
		title.setText("搜索结果");
	}
		

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		
		super.onListItemClick(l, v, position, id);
		
		// listMap is null until the first page has been shown, so taps before then are ignored.
		if (listMap!=null)
		{
			Intent intent = new Intent(this, ActivityChaptersShowList.class);
			Bundle bundle = new Bundle();
			
			// The row position is used directly as the listMap index.
			bundle.putString("bookid", listMap.get(position).getBookid());
			bundle.putString("bookname", listMap.get(position).getTitle());
			
			intent.putExtras(bundle);
			
			startActivity(intent);
			overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
			
		}
		
	}




	class mytask extends AsyncTask<String,Object,Object>{
		
		
		@Override
		protected void onPreExecute() {
			
			super.onPreExecute();
			
			proBar_large.setIndeterminate(true);//设置不显示进度
		    proBar_large.setVisibility(View.VISIBLE);//设置将提示框可见
		}
		
		protected Object doInBackground(String... httpURL) {
						
			return  myUtilityClass.GetBooksUTF8(httpURL[0]);
			
		}



		protected void onPostExecute(Object result) {
			
			// Kept in the field as well, though SetListView is given it as an argument.
			document = (Document)result;
			
			if (document!=null)
			{
				SetListView(document);
			}
			else Toast.makeText(ActivityBookSearchListView.this, "当前没有可用的网络，无法加载数据...", 1).show();
			
			// The spinner is hidden on both success and failure.
			proBar_large.setVisibility(View.GONE);
		}
		
	};
	
	private void SetListView(Document document)
	{
			
		listView = (ListView) findViewById(android.R.id.list);
		listView.setCacheColorHint(0);
		
		/*设置并显示分页*/
		if (this.page<2){
			Element elementBook = (Element)document.getElementsByTagName("search").item(0);
			this.zongPage = Integer.valueOf(elementBook.getAttribute("pages"));
			this.page = Integer.valueOf(elementBook.getAttribute("page"));
			this.totalcount = elementBook.getAttribute("totalcount");
			// One is added to the reported page count unless it is below 1. For example, pages="0"
			// gives 1 with no footer, and pages="3" gives 4.
			if (this.zongPage<1) this.zongPage = 1;
			else this.zongPage = this.zongPage+1;
			
			if (this.page<1) this.page = 1;
			
			search_txt.setText("搜索“"+ keyword +"”共有" + this.totalcount +"个结果(页码"+ this.page +"/"+ this.zongPage+")");
			
			// The load-more footer is added only when there is more than one page, so
			// loadMoreButton and loadMoreView stay null otherwise.
			if (this.zongPage>1){
			
			loadMoreView = getLayoutInflater().inflate(R.layout.load_more_button, null);
			loadMoreButton = (Button) loadMoreView.findViewById(R.id.loadMoreButton);
			listView.addFooterView(loadMoreView);//添加了脚布局  
			}
		}
		/*设置并显示分页*/
		
		
		listMap = new ArrayList<ImageAndText>();
		
		nodeList = document.getElementsByTagName("book");
				
		for (int i = 0; i < nodeList.getLength(); i++) {
			Element element = (Element) nodeList.item(i);
			
			String Title = element.getAttribute("title");
			String Summary = element.getAttribute("summary");
			String image = element.getAttribute("icon");
			String bookids = element.getAttribute("id");
            //在图标地址中插入图片子目录
			
		    String imagePrefix = image.substring(0, 39);
		  	String imageDir    = image.substring(39, 41);
		  	String imageFileName = image.substring(39); 
		  	image = imagePrefix+imageDir+"/"+imageFileName;
    	    
    	    // If truncation throws, the error is printed and the full summary is kept.
    	    try {
    			Summary = CheckString.bSubstring(Summary, 60);//截取60个字节
    		}catch (Exception e) {
    			e.printStackTrace();
    		}
    	    
			ImageAndText imageAndText = new ImageAndText(image, Summary, Title,bookids);
			listMap.add(imageAndText);
			
		}
				
		// moretask reuses this same adapter, so appended rows appear once the change is notified.
		adapter = new ImageAndTextListAdapter(this,listMap,listView);
		listView.setAdapter(adapter);
		
		listView.setOnScrollListener(this);

		
		
	}

	
	public void loadMore(View v) {
		
		loadMoreButton.setText("正在载入...");
	
		// This runs 2000 ms later on the Handler's thread, which is the thread that created it in
		// onCreate. The page itself is fetched by moretask on a background thread, since the UI
		// thread may not use the network.
		handler.postDelayed(new Runnable() {
			public void run() {
				// With page 1 and zongPage 3, each tap fetches page 2 and then page 3. Once page
				// reaches zongPage, no request is made and only the button text is reset.
				if(page<zongPage){
					
					page++;
					
					new moretask().execute(SearchUrl+page);
				}
				else{
					page = zongPage;
					loadMoreButton.setText("查看下20条");
				}
			}
		   }, 2000);  
		
	}

	class moretask extends AsyncTask<String,Object,Object>{
		
		protected Object doInBackground(String... httpURL) {
			
			return  myUtilityClass.GetBooksUTF8(httpURL[0]);
			
		}

		protected void onPostExecute(Object result) {
			
			Document doc = (Document)result;
			
			// As on the first load, a null document is treated as no network. The page is stepped
			// back, so the next tap asks for it again.
			if (doc==null)
			{
				page--;
				Toast.makeText(ActivityBookSearchListView.this, "当前没有可用的网络，无法加载数据...", 1).show();
			}
			else
			{
				// Books are added to the end of listMap, so rows from earlier pages stay in place.
				nodeList = doc.getElementsByTagName("book");
				
				for (int i = 0; i < nodeList.getLength(); i++) {
					Element element = (Element) nodeList.item(i);
					
					String Title = element.getAttribute("title");
					String Summary = element.getAttribute("summary");
					String image = element.getAttribute("icon");
					String bookids = element.getAttribute("id");

				    String imagePrefix = image.substring(0, 39);
				  	String imageDir    = image.substring(39, 41);
				  	String imageFileName = image.substring(39); 
				  	image = imagePrefix+imageDir+"/"+imageFileName;
			    	    
			    	    try {
			    			Summary = CheckString.bSubstring(Summary, 60);//截取30个汉字
			    		}catch (Exception e) {
			    			e.printStackTrace();
			    		}
			    	    
					ImageAndText imageAndText = new ImageAndText(image, Summary, Title,bookids);
					listMap.add(imageAndText);
					
				}
				
				// The same adapter is set again before the change is notified.
				listView.setAdapter(adapter);
				adapter.notifyDataSetChanged();
				// Since visibleLastIndex is firstVisibleItem + visibleItemCount - 1, this gives
				// back firstVisibleItem. For example, first 5 and count 8 give 12 - 8 + 1 = 5.
				listView.setSelection(visibleLastIndex - visibleItemCount + 1);
				search_txt.setText("搜索“"+ keyword +"”共有" + totalcount +"个结果(页码"+ page +"/"+ zongPage+")");
				
				// The footer goes away once the last page has loaded, so it can't be tapped again.
				if (page>=zongPage)listView.removeFooterView(loadMoreView);
			}
			// The label is reset after both success and failure.
			loadMoreButton.setText("查看下20条");
			
		}
		
	};

	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		
		// Only the latest visible range is kept; nothing loads while scrolling.
		this.visibleItemCount = visibleItemCount;  
        visibleLastIndex = firstVisibleItem + visibleItemCount - 1;
        
	}

	public void onScrollStateChanged(AbsListView view, int scrollState) {
		
		int itemsLastIndex = adapter.getCount() - 1;    //数据集最后一项的索引  
        int lastIndex = itemsLastIndex + 1;             //加上底部的 loadMoreButton 布局  
		
		
	}
	
}
