/*
 * Asks the user to confirm saving a book, given by the "bookid" extra, as a favourite. onCreate
 * starts mytask, which fetches the book's XML from BookInfoUrl plus the id. ShowBookInfo then
 * fills the text and finds a cover: first the exact cached file, then any cached file for the same
 * id, and only then a download through mytaskToImage. The confirm button adds the book to
 * MyDbHelper unless it is already there, sends a broadcast and closes the screen.
 */
package com.quarerex.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.quarerex.utility.MyDbHelper;
import com.quarerex.utility.UtilityClass;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ActivityBookWysc extends Activity{
	
	private Button wysc_qd_Button;
	private Button wysc_qx_Button;
	private TextView wysc_Text;
	private ImageView iv;
	private String bookid;
	private String bookImageFile;
	private Document document;
	private NodeList nodeList;
	private String booktitle;
	private String bookSummary;
	private String author;
	private String performer;
	private Bitmap bitmap;
	private String icon;
	private String BookInfoUrl;
	private Button.OnClickListener clickListener_qd,clickListener_qx;
	private UtilityClass myUtilityClass;
	
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE); //无标题
		
		setContentView(R.layout.wysc);
		
		myUtilityClass = new UtilityClass();
		
		BookInfoUrl = getString(R.string.BookInfoUrl);
		
		iv = (ImageView) findViewById(R.id.wysc_Image);
		wysc_Text = (TextView) findViewById(R.id.wysc_Text);
		
		wysc_qd_Button = (Button) findViewById(R.id.wysc_qd_Button);
		wysc_qx_Button = (Button) findViewById(R.id.wysc_qx_Button);
		//得到图书id
		bookid = this.getIntent().getExtras().getString("bookid");
		
		// With an empty id, no request is made and no listeners are set, so both buttons do
		// nothing.
		if(bookid.length()>0){
		
			BookInfoUrl = BookInfoUrl +bookid;
			new mytask().execute(BookInfoUrl);
		
			clickListener_qd = new Button.OnClickListener() {
				public void onClick(View v) {
				
					MyDbHelper myDbHelper = new MyDbHelper(ActivityBookWysc.this);
					myDbHelper.open();
					// A result of 0 means the book is not stored yet. Any other value is taken to
					// mean it is already a favourite.
					int id = myDbHelper.fetchNote(bookid);
					if (id==0){
						// booktitle is filled in by ShowBookInfo, so it is still null if this runs
						// before the info reply has arrived.
						myDbHelper.createNote(bookid,booktitle);
						// The broadcast is sent only when a new row was created.
						Intent intent=new Intent("toActivityBookPlayUrlShouCang");  
				        sendBroadcast(intent);
						Toast.makeText(ActivityBookWysc.this, "图书收藏成功", 1).show();
					}
					else{
						Toast.makeText(ActivityBookWysc.this, "该图书已经收藏", 1).show();
					}
					myDbHelper.close();	
					
					// The screen closes whether or not a row was added.
					finish();
				}

			};
			clickListener_qx = new Button.OnClickListener() {
				public void onClick(View v) {
					
					finish();
				}

			};
			/**
			 * 注册监听事件 
			 */
			wysc_qd_Button.setOnClickListener(clickListener_qd);
			/**
			 * 注册监听事件 
			 */
			wysc_qx_Button.setOnClickListener(clickListener_qx);
		
		}
		else
		{   
			
			Toast.makeText(this, "不存在的图书ID，可能该作品已从服务器下架。", 1).show();
	
		};
		
		
	}
	

	
	private void ShowBookInfo(Document document){
		
		nodeList = document.getElementsByTagName("book");
		
		Element element = (Element) nodeList.item(0);

		booktitle = (element.getAttribute("title"));
		bookSummary = (element.getAttribute("summary"));
		author = (element.getAttribute("author"));
		performer = (element.getAttribute("performer"));
		icon = (element.getAttribute("icon"));
		
		bookImageFile = icon;
		
  	    // The cover file name is everything from index 35 of the icon address, so icons shorter
  	    // than 35 characters make substring throw.
  	    String fileName = icon.substring(35); 
  	    
  	    
  	        // Without mounted external storage no cover is loaded at all, but the text below is
  	        // still set.
  	        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
  				
  				File sdCardDir = Environment.getExternalStorageDirectory();
  				
  	    		String imagesPath = sdCardDir.getPath()+"/sndatingshuimages";
  	    	
  	    		File imagesDir = new File(imagesPath);
  	    	
  	    		if (!imagesDir.exists())
  	    		{
  	    			// mkdir creates only this last folder, so the storage root must already exist.
  	    			imagesDir.mkdir();//创建文件夹
  	    		};
  	    	
  	    		// Cached covers are named id_fileName. Adding the id keeps covers with the same
  	    		// file name for different books apart.
  	    		File f = new File(imagesPath+"/"+bookid+"_"+fileName);
  		 
  	    		if (f.exists())
  	    		{	
  		    		iv.setImageDrawable(Drawable.createFromPath(imagesPath+"/"+bookid+"_"+fileName));
  	    		
  	    		}
  	    		else{
  	    			
  	    			CoverFilter coverFilter = new CoverFilter();
  	                  
  	                File[] ff  = imagesDir.listFiles(coverFilter);
  	                   
  	                // Any cached cover for the same id is used when the exact name is missing.
  	                // ff[0] is whichever one listFiles returns first.
  	                if (ff.length>0) {
  	                    	
  	                    	iv.setImageDrawable(Drawable.createFromPath(ff[0].toString()));
  	                    	
  	                }
  	                else{
  	          			
  	    		   		// The downloaded bitmap is only shown in iv; this class writes no file
  	    		   		// into the cache folder.
  	    		   		new mytaskToImage().execute(bookImageFile);
  	    		   			
  	          		}
	   				
	   			};
  	    	}
	   			
		
		// The text is set from all five attributes of the first book element.
		wysc_Text.setText(booktitle+"\n作者："+author+"\n播音："+performer+"\n简介："+bookSummary);
		
	}
	
	class mytask extends AsyncTask<Object,Object,Object>{ 

		protected Object doInBackground(Object... params)
		{	
			// The execute argument is ignored and the BookInfoUrl field is read instead, which
			// onCreate has already extended with the id.
			return myUtilityClass.GetBooks(BookInfoUrl);

		}

		protected void onPostExecute(Object result)
		{
			document = (Document)result;
			
			if (document!=null)
			{
				ShowBookInfo(document);
			}
			else{
				Toast.makeText(ActivityBookWysc.this, "当前无法获取网络资源数据...", 1).show();
			};
			
		}
		
	};
	
	private Bitmap returnBitMap(String url)
	{   
	    URL myFileUrl = null;   
	    Bitmap bitmap = null;   
	    try   
	    {   
	        myFileUrl = new URL(url);   
	    }   
	    catch (MalformedURLException e)   
	    {   
	        e.printStackTrace();   
	    }   
	    try   
	    {   
	        // The connection is opened and read on the background thread of mytaskToImage.
	        HttpURLConnection conn = (HttpURLConnection)myFileUrl.openConnection();   
	        conn.setDoInput(true);   
	        conn.connect();   
	        InputStream is = conn.getInputStream();   
	        bitmap = BitmapFactory.decodeStream(is);   
	        is.close();    
	    }   
	    catch (IOException e)   
	    {   
	        e.printStackTrace();   
	    }   
	    
	    // Returns null when an IOException occurs or when BitmapFactory can't decode the stream.
	    return bitmap;   
	}
	
	
	
	class mytaskToImage extends AsyncTask<Object,Object,Object>
	{
		protected Object doInBackground(Object... params)
		{	
            return returnBitMap(bookImageFile);
		}

		protected void onPostExecute(Object result)
		{
			
			bitmap = (Bitmap) result;
		    	// A null result falls back to the bundled default image.
		    	if(bitmap!=null){
		    		iv.setImageBitmap(bitmap);
		    	}
		    	else{
		    		iv.setImageResource(R.drawable.default_image);
		    	}
		   	
		   }
		
	};
	
	class CoverFilter implements FilenameFilter{
		
		   public boolean accept(File dir,String name) {
		      
			   // The underscore is part of the prefix, so for id "12" the file "12_a.jpg" matches
			   // but "123_a.jpg" does not.
			   return(name.startsWith(bookid+"_"));
		   }
	  }
}
