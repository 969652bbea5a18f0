/*
 * Shows a comment entry form for one book whose id comes from the launching intent's "bookid"
 * extra. Submit accepts text of 2 to 100 characters and passes it to UtilityClass.addpinglun with
 * that id. It then shows a success toast and closes the screen; cancel just closes it.
 */
package com.quarerex.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.quarerex.utility.UtilityClass;

public class ActivityWoYaoPingLun extends Activity {
	private EditText et;  
	private Button btn;
	private Button resultbtn;
	private UtilityClass myUtilityClass;
	 private String bookid;
	   @Override  
	   public void onCreate(Bundle savedInstanceState) 
	   {  
	         super.onCreate(savedInstanceState); 
	         requestWindowFeature(Window.FEATURE_NO_TITLE);
	         setContentView(R.layout.woyaopinglun);  
	         myUtilityClass= new UtilityClass(this);
	         et = (EditText) this.findViewById(R.id.et);  
	         // If there are no extras, bookid stays null, and Integer.valueOf then throws a
	         // NumberFormatException when a valid comment is submitted.
	         Bundle bundle = this.getIntent().getExtras();
	         if (bundle != null) {
	        	 bookid=bundle.getString("bookid");	  
				}
	         btn = (Button) this.findViewById(R.id.tijiao);
	         btn.setOnClickListener(
	        	new View.OnClickListener(){
					public void onClick(View arg0) 
					{
						// The limits count String characters inclusively, so 2 to 100 characters
						// pass and 1 or 101 characters get the length toast.
						if((et.getText().toString().length()>=2)&&(et.getText().toString().length()<=100))
						{
						// The success toast and finish follow right after the call, whatever
						// addpinglun does with the comment.
						myUtilityClass.addpinglun(1, Integer.valueOf(bookid), et.getText().toString(), "0.0.0.0");
		        		Toast.makeText(ActivityWoYaoPingLun.this, "评论提交成功",Toast.LENGTH_LONG).show();
		        		ActivityWoYaoPingLun.this.finish();
						}
						else
						{
							Toast.makeText(ActivityWoYaoPingLun.this, "字数不能少于两个字，不能超过100个字",Toast.LENGTH_LONG).show();

						}
					}
	        	 
	        	 
	         });
	       resultbtn = (Button) this.findViewById(R.id.quxiao);
	       resultbtn.setOnClickListener(
	        	new View.OnClickListener(){
					public void onClick(View arg0) 
					{
						ActivityWoYaoPingLun.this.finish();
					}
	        	 
	        	 
	         });

	   }    
}
