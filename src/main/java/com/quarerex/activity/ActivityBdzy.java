/*
 * Shows the mp3 files in one folder on external storage as a sorted list, with an ad banner and a
 * footer menu above it. onCreate builds the folder path from the storage root and a string
 * resource, and creates the folder if it is absent. It then counts matching files: only when the
 * count is positive does ShowListView fill the list, otherwise a toast reports an empty record.
 * ShowListView keeps the rows in listItem, which onListItemClick later reads by position to pass
 * the folder and file name to the playback screen. Mp3Filter decides which files count in both
 * places.
 */
package com.quarerex.activity;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.selrorio.AdViewLayout;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

public class ActivityBdzy extends ListActivity  {
	private ListView list;
	/**
	 * Built in ShowListView from listItem; it stays null when the folder holds no mp3 files.
	 */
	private delBdzyButtonAdapter listItemAdapter;
	/**
	 * Row maps sorted by file name; the adapter and onListItemClick share this list, so a row's
	 * position is its index here.
	 */
	private ArrayList<HashMap<String, Object>> listItem;
	private String mp3SaveDir;
	private ExitSdna exitSdna=new ExitSdna(this);
	 private FootMenu footMenu=new FootMenu(this,5);
    /** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	 	setContentView(R.layout.main);
	 	
	 	//创建广告条
		 LinearLayout layout=(LinearLayout)findViewById(R.id.adLayout);
		 AdViewLayout adViewLayout=new AdViewLayout(this,"ADVIEW_SDK_KEY_PLACEHOLDER");
		    RelativeLayout.LayoutParams layoutParams=new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		    // 设置广告层的布局
		    layout.addView(adViewLayout,layoutParams);
		    layout.invalidate();
		 footMenu.LoadFootMenuOnClick();
	
        // 判断sdcard是否存在
        if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) 
        {
        	mp3SaveDir=ActivityBdzy.this.getString(R.string.SDCardSaveMp3Dir);
        	int chapters=0;
        	String tempPath;
        	// 先判断默认目录内是否存在文件
            File sdCardDir = Environment.getExternalStorageDirectory();
            // The resource string is appended directly, so it must begin with a path separator,
            // e.g. root "/mnt/sdcard" plus "/x" gives "/mnt/sdcard/x".
            tempPath = sdCardDir.getPath()+ mp3SaveDir;
            
            File MEDIA_PATH  = new File(tempPath);
            // 如果目录不存在则创建
            if  (!MEDIA_PATH.exists())  
            {
            	// mkdir creates only the last path segment, not any missing parent folders.
            	MEDIA_PATH.mkdir();
            }
            //获取目录下的所有文件
        	chapters=MEDIA_PATH.listFiles(new Mp3Filter()).length;
        	
        if(chapters>0)
        {
        	//在默认的下载目录下显示所有下载的听书文件
 	        ShowListView(MEDIA_PATH);
        } 
        else 
        {
          Toast.makeText(this, "当前下载记录为空", Toast.LENGTH_LONG).show();
        }
        } 
        else 
        {
        	Toast toast=Toast.makeText(this, R.string.sdcarderror, Toast.LENGTH_LONG);
            // 调用toast执行
            toast.show();  
        }
	    
	}
private void ShowListView(File MEDIA_PATH)
{
	    list=(ListView)findViewById(android.R.id.list); 
            // A cache color hint of 0 (transparent) lets the window background show through while
            // the list scrolls.
            list.setCacheColorHint(0);

    	    	//生成动态数组   
            listItem  = new  ArrayList<HashMap<String, Object>>();   
            
            File[] files=MEDIA_PATH.listFiles(new Mp3Filter());
            
 	        // When no file matches, no adapter is set and the list stays empty.
 	        if(files.length>0) 
 	        {
 	          //生成动态数组，加入数据                    	    	 
 	          for(File fs:files)  
 	          {  
 		          HashMap<String, Object> map  = new HashMap<String, Object>();  
 		          //设置mp3的名称
 		          map.put("mp3filename", fs.getName());                         //章节标题
 		          map.put("bdzyico",R.drawable.delwdsc);                                      //章节下载
 		          map.put("mp3path",MEDIA_PATH.getPath() );                  //章节路径
 		          map.put("otherinfo","pp" );
		          map.put("bookid","0");
 		          listItem.add(map);          
 	          }
 	          
 	      if(!listItem.isEmpty())
     	  {
     		//按照章节名称排序，实现类为实现Comparator接口的内部类  
              Collections.sort(listItem, new Comparator<HashMap<String, Object>>() {  
                  @Override  
                  public int compare(HashMap<String, Object> object1, HashMap<String, Object> object2) {  
                      // object1为前一元素，object2为后一元素  
                      return ((String) object1.get("mp3filename")).compareTo((String) object2.get("mp3filename"));  
                  }  
              });  
     	  }
     	  
           // Keys in the adapter's order: row text, delete icon, folder, file name, book id ("0": the
           // file name has no book prefix). Only the first two pair with view IDs.
           listItemAdapter = new delBdzyButtonAdapter(list.getContext(),listItem,R.layout.chapterslist,
                  new  String[] {"mp3filename","bdzyico","mp3path","mp3filename","bookid"},
                  new  int[] {R.id.ItemChaptersTitle,R.id.download,R.id.ItemOtherInfoTitle,R.id.ItemOtherInfoDownloadUrl}
                  ,ActivityBdzy.this                   		
             );   
           list.setAdapter(listItemAdapter);
    }
}

    // 添加点击响应事件(Item)
    protected void onListItemClick(ListView listView, View view, int position, long id)
    {
        super.onListItemClick(listView, view, position, id);
        // position indexes the same sorted listItem that backs the adapter, so it picks the map of
        // the clicked row.
        String tempmp3path=(String)listItem.get(position).get("mp3path");
        String tempmp3filename=(String)listItem.get(position).get("mp3filename");
        //点击之后显示播放页面，并加载点到的音频
        Intent i=new Intent(this,ActivityBdzyPlay.class);
        Bundle b=new Bundle();
        b.putString("mp3path", tempmp3path);
        b.putString("mp3filename", tempmp3filename);
        i.putExtras(b);
        startActivity(i);
    }
    
    @Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

	    if (keyCode == KeyEvent.KEYCODE_BACK) 
	    {
	    	// A repeat count of 0 reacts only to the first press, not to the auto-repeat while the
	    	// key is held.
	    	if(event.getRepeatCount() == 0){
	    		exitSdna.showTips();
	    	}
	    }
	    // Returns false for every key without calling super, so this method marks no key as
	    // handled.
	    return false;
	}
     
     class Mp3Filter implements FilenameFilter
     { 
    	 public boolean accept(File dir, String name) 
         { 
             // endsWith is case-sensitive: "a.mp3" is accepted, "a.MP3" is not.
             return (name.endsWith(".mp3")); 
         } 
     }
}
