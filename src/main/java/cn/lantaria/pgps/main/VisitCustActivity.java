/*
 * Records a customer visit through a form with a customer spinner, title, content, photo path,
 * remark and location provider, and sends it to the server. When started with non-empty "vId" and
 * "cName" extras it completes an existing visit and prefills the form from the local
 * visit_cust.db; otherwise it adds a new visit for a customer chosen from the shared customer name
 * list. onCreate must first load the stored position from pgps_user.db, because AddVisitCust
 * refuses to upload without it. AddVisitCust then builds a URL with Base64 text fields and starts
 * upVisitCust, which posts the photo, saves the visit locally when the reply contains "sucess",
 * broadcasts a refresh and closes the screen. Photos come from the camera or the gallery through
 * onActivityResult, which watermarks them and puts the saved path into the photo field.
 */
package cn.lantaria.pgps.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnTouchListener;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import cn.lantaria.pgps.sql.UserOpenHelper;
import cn.lantaria.pgps.sql.VisitCustDBHelp;
import cn.lantaria.pgps.staticdata.PgpsUserData;
import cn.lantaria.pgps.util.Base64;
import cn.lantaria.pgps.util.HelpUtil;
import cn.lantaria.pgps.util.PhotoWatermark;
import cn.lantaria.pgps.util.PostFile;
import cn.selvanor.lantaria.pgps.main.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class VisitCustActivity extends Activity{
	private EditText title;
	private EditText connent;
	private EditText photopath;
	private EditText remark;
	private EditText bprovider;
	private Button photobt;
	private Button submitbt;
	private Button cancelbt;
	private Button msg_back_btn;
	private TextView form_title;
	/**
	 * File name of the last camera shot. The camera returns no path, so onActivityResult rebuilds
	 * the full path from this name.
	 */
	private String empPhoto="";
    /**
     * Built by AddVisitCust and read later by upVisitCust on its background thread.
     */
    private String up_url;
    private String ip="";
    /**
     * Photo file picked at submit time. It is sent as is when pic_type is not 0.
     */
    private File up_file;
    /**
     * Status or error text of a submit. If it is still non-empty when AddVisitCust ends, no upload
     * was started, so the message is shown and the progress dialog closed there.
     */
    private String info="";
    private String mobile="";
    private Spinner custList;
    private String custName="";
    private static final int CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE = 100;
    private ProgressDialog proDialog; 
    private SharedPreferences sharedPreferences;
    /**
     * PNG bytes of the resized photo, sent when pic_type is 0. A new buffer is made on each submit
     * so bytes from an earlier attempt are not sent again; without a usable photo it stays empty.
     */
    private ByteArrayOutputStream baos;
    /**
     * Read from the PGPS_MAP_TYPE preferences only when a photo decodes, with -1 when the key is
     * absent. Without a photo it keeps its earlier value, 0 at first. 0 selects the resized
     * in-memory PNG; any other value selects the raw file.
     */
    private int pic_type=0;
    private String custPhone="";
    
    /**
     * Spinner source. In edit mode it holds only the visit's customer; otherwise it is the shared
     * list itself, and the reference comparison in onItemSelected depends on that.
     */
    private List<String> cNames=new ArrayList<String>();
    private ArrayAdapter<String> adapter;
    
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.visitcust);
		try{
		  sharedPreferences = this.getSharedPreferences("PGPS_MAP_TYPE",Activity.MODE_PRIVATE);
		  custList=(Spinner) findViewById(R.id.custspinner);
		  title = (EditText) findViewById(R.id.edbfzt);
		  connent = (EditText) findViewById(R.id.edbfnr);			
		  photopath= (EditText) findViewById(R.id.edzpdz);
		  remark = (EditText) findViewById(R.id.edbfzj);		
		  bprovider = (EditText) findViewById(R.id.eddwjd); 
		  photobt = (Button) findViewById(R.id.pzbt);
		  submitbt = (Button) findViewById(R.id.bfjlbt);
		  cancelbt = (Button) findViewById(R.id.bfcanel);
		  // Both extras must be non-empty for the screen to act as "complete an existing visit".
		  vID=getIntent().getStringExtra("vId");
		  cuName=getIntent().getStringExtra("cName");
		  form_title=(TextView)this.findViewById(R.id.add_vcust_title);
		  msg_back_btn=(Button)this.findViewById(R.id.msg_back_btn);
		  // Registered in the application's activity list; onDestroy removes it again.
		  MyApplication.getInstance(this).activitylist.add(this);
		  msg_back_btn.setOnClickListener(new OnClickListener()
		      {
	             public void onClick(View v)
	               {
	                 finish();
	               }
		      });
		  photobt.setOnClickListener(new OnClickListener() {
			 public void onClick(View v) {				
				showPicWindow();
			 }
		   });
		   submitbt.setOnClickListener(new OnClickListener() {
	          public void onClick(View v) {          	   
		        AddVisitCust();
			  }
		   });
		   cancelbt.setOnClickListener(new OnClickListener() {
		     public void onClick(View v) {
		    	// Cancelling sends the same refresh broadcast as a finished upload before closing.
		    	Intent it = new Intent();  
		    	it.setAction("cn.pgps.broadcast.ReceiveVisitReceiver");  
		    	sendBroadcast(it);
			    finish();
			  }
	       });
		   
		   if(vID!=null&&vID!=""&&cuName!=null&&cuName!=""){
			form_title.setText("完成拜访");
			cNames.add(cuName);
			try{
			   getVisitInfo();
			}catch(Exception ex){
				ex.printStackTrace();
			}
		   }else{
			   form_title.setText("添加拜访");
			   // Assigns the shared list itself rather than a copy, so spinner positions line up
			   // with the shared id and phone lists.
			   cNames=PgpsUserData.getInstance().custNames;
			}
		   // With no customer names there is nothing to pick, so a message is shown and the screen
		   // closes.
		   if(cNames!=null&&cNames.size()>0){
		    adapter=new ArrayAdapter<String>(
				    VisitCustActivity.this, android.R.layout.simple_spinner_item,cNames); 
		    adapter.setDropDownViewResource(android.R.
					layout.simple_spinner_dropdown_item); 			
		    custList.setAdapter(adapter);			
		    custList.setOnItemSelectedListener(new OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> arg0, View arg1,
					int arg2, long arg3) {
				// arg2 is the spinner position; custName is later stored in the local visit
				// record.
				custName=cNames.get(arg2);
				// In edit mode the spinner holds only the visit's customer, so its place in the
				// global lists is found by its name.
				cIdIndex=cNames==PgpsUserData.getInstance().custNames?arg2:PgpsUserData.getInstance().custNames.indexOf(custName);
				arg0.setVisibility(View.VISIBLE);				
			}
			public void onNothingSelected(AdapterView<?> arg0) {
				arg0.setVisibility(View.VISIBLE);
			}			
			});
		    
		   // click 事件
		   custList.setOnTouchListener(new OnTouchListener(){
       	    	 // Returning false leaves touch handling to the spinner itself.
       	    	 public boolean onTouch(View v, MotionEvent event) {
        	    return false;
                }
            });
  	    
  	    // focus 事件
  	    custList.setOnFocusChangeListener(new OnFocusChangeListener(){
  	    public void onFocusChange(View v, boolean hasFocus) {
  	    	v.setVisibility(View.VISIBLE);
  	    }
       });
		   
		   }else{
				showMsg("没有客户数据,请添加客户信息");
				this.finish();
			}	
			
		  // Loads strlat, strlng, provider and posInfo, which AddVisitCust needs; the provider is
		  // only displayed when a stored row was found.
		  boolean boo=getLatLngAndAddrAndProvider();
		  if(boo&&bprovider!=null){
			 bprovider.setText(provider);
	       }
		}catch(Exception ex){
		  ex.printStackTrace();
		  finish();
		}
	 }
	
	  protected void onDestroy() {
		MyApplication.removeActivity(this);
		  super.onDestroy();
	  }
	 
	   /**
	    * Index into the shared custIds and Phones lists. It starts at 0 and is set on each spinner
	    * selection, which the spinner reports as soon as its adapter is set.
	    */
	   private int cIdIndex = 0;
		 
		
		public void showMsg(String content)
       {
	      Toast t = Toast.makeText(this,content, Toast.LENGTH_LONG);
	      t.show();
       }
		
		/**
		 * Offers two choices: item 0 opens the camera, item 1 opens the gallery.
		 */
		private void showPicWindow(){
           CharSequence[] items = { "拍照", "本地照片" }; 
           AlertDialog.Builder builder = new AlertDialog.Builder(this); 
           builder.setTitle("类型"); 
           builder.setItems(items, new DialogInterface.OnClickListener() { 
           @Override 
           public void onClick(DialogInterface dialog, int item) { 
			 if(item==0){
				 camera(); 
			 }else{
				 picLib();
			 }
			 dialog.cancel(); 
	   }
	  });    
	   builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {     
        @Override  
    public void onClick(DialogInterface dialog, int which) {  
	    dialog.cancel();
	}  
	}); 
	   AlertDialog alert = builder.create();  
       alert.show(); 
		}
		
		/**
		 * Makes sure the external pgps folder exists and names the shot with the yyyyMMddHHmmss
		 * pattern plus ".png". EXTRA_OUTPUT tells the camera to write the picture to that file.
		 */
		private void camera(){
			
            Intent intent=new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            //下面这句指定调用相机拍照后的照片存储的路径
            String temp_photo_path=Environment.getExternalStorageDirectory()+"/pgps";
            File file=new File(temp_photo_path);
            if(!file.exists()){
            	// mkdir creates only this last folder level, which is enough because external
            	// storage itself already exists.
            	file.mkdir();
            }
            SimpleDateFormat sdf   =   new   SimpleDateFormat("yyyyMMddHHmmss");
            empPhoto=sdf.format(new Date())+".png";
            intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(file, empPhoto) )
             );
     
            startActivityForResult(intent, CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE);
		}
		

     /**
      * Handles three request codes: 100 for the camera, 20000 for the gallery, and 10000, which on
      * success reopens MainActivity with the changeUser flag and closes this screen.
      */
     protected void onActivityResult(int requestCode, int resultCode, Intent data) 
      {
	    super.onActivityResult(requestCode, resultCode, data);  
        if(requestCode==CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE)
         {
			if(resultCode==Activity.RESULT_OK)
			{
              if (empPhoto != "" && empPhoto.trim().length() > 0)
              {
            	String temp_photo_path=Environment.getExternalStorageDirectory()+"/pgps/"+empPhoto;
               	  // Loads the shot bounded to 480 by 800, compresses it, stamps the current time
               	  // and saves it. Any failure is ignored, and the field then shows the unprocessed
               	  // shot's path.
               	  try{
               	   PhotoWatermark photoWatermark=new PhotoWatermark();
                   Bitmap bm=photoWatermark.getimage(temp_photo_path, 480f, 800f, 0);
                   bm=photoWatermark.compressSmallJPEGImg(bm);
                   String curTime = photoWatermark.getCameraCurrTime("yyyy-MM-dd HH:mm:ss", 2);
                   Bitmap createBitmap = photoWatermark.watermarkBitmap(bm, curTime);
                   temp_photo_path=HelpUtil.savephoto(this.getApplicationContext(), createBitmap, temp_photo_path);
               	  }catch(Exception e){}
                photopath.setText(temp_photo_path);
              }
			}
         }else if(requestCode==10000){
				
				  if(resultCode==Activity.RESULT_OK){
					 Intent intent=new Intent(VisitCustActivity.this,MainActivity.class);
					 intent.putExtra("changeUser", true);
					 startActivity(intent);
					 finish();
				  }
						
		     }else if(requestCode==20000&&data!=null)
            {  //本地照片
        	   // A content URI is resolved to a file path through MediaStore; any other URI is
        	   // used by its path directly.
        	   Uri uri = data.getData();
        	   
        	   String temp_path = "";
		       if(uri.getScheme().equals("content")){
		    	  temp_path = getRealPathFromURI(uri);
		       }else{
		    	  temp_path = uri.getPath();
              }
		    
   		  PhotoWatermark photoWatermark=new PhotoWatermark();
          Bitmap  bm=photoWatermark.getimage(temp_path, 480f, 800f, 0);
          bm=photoWatermark.compressSmallJPEGImg(bm);
          String curTime = photoWatermark.getCameraCurrTime("yyyy-MM-dd HH:mm:ss", 3);
          Bitmap createBitmap = photoWatermark.watermarkBitmap(bm, curTime);
          
          String temp_photo_path=HelpUtil.savephoto(this.getApplicationContext(), createBitmap, temp_path);
         
          photopath.setText(temp_photo_path);
		}
	}

	/**
	 * Reads the DATA column of the first row returned for the content URI.
	 */
	private String getRealPathFromURI(Uri contentUri) {
		String[] proj = { android.provider.MediaStore.Images.ImageColumns.DATA };
		Cursor cursor = managedQuery(contentUri, proj, null, null, null);
		int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
		cursor.moveToFirst();
		return cursor.getString(column_index);
	}

		/**
		 * Lets the user pick any image type; the result comes back with code 20000.
		 */
		private void picLib(){
		    
	        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
	        intent.setType("image/*");
	        startActivityForResult(intent, 20000);
		}
		
		private String vID="";
		private String cuName="";
		private String strlng="";
		private String strlat="";
		private String provider="";
		private String empId="";
		private String btitle="";
		private String bconnent="";
		private String bpath="";
		private  String bremark="";
        private Double lat=0.0;
        private Double lng=0.0;
        private String posInfo="";
        private Integer custId=0;
		/**
		 * Checks run in order: a stored position, a non-empty customer id list, then a non-blank
		 * title and content. Each failure leaves a message in info and stops the submit.
		 */
		public void AddVisitCust(){
			info="";
			showProgressMsg("正在上传拜访信息...");
			ip=PgpsUserData.getInstance().userIP;
			String userMobile=PgpsUserData.getInstance().userMobile;
			// Fresh buffer per submit, filled only if a usable photo is found below.
			baos = new ByteArrayOutputStream();  
			if(strlat!=null&&!strlat.equals("")&&strlng!=null&&!strlng.equals("")){
				if(posInfo==null||posInfo==""){
					posInfo="";
				}
				lng=Double.parseDouble(strlng);    
     		    lat=Double.parseDouble(strlat);		
				List<Integer> cIds = PgpsUserData.getInstance().custIds;
				List<String> cPhones = PgpsUserData.getInstance().Phones;
			   if(cPhones!=null&&cPhones.size()>0){
				  // cIdIndex indexes the global phone and id lists in parallel: the spinner position
				  // when adding, the visit's customer when completing. When it is out of range (a
				  // name no longer listed), custPhone and custId keep their earlier values.
				  if(cIdIndex>=0&&cIdIndex<cPhones.size()){
					custPhone=cPhones.get(cIdIndex);
				  }
			    }
				if(cIds!=null&&cIds.size()>0){

	                  if(cIdIndex>=0&&cIdIndex<cIds.size()){
     				    custId=cIds.get(cIdIndex);
                      }
            		  // The user id and form texts are copied into fields because upVisitCust
            		  // reads them again to write the local record.
            		  empId=PgpsUserData.getInstance().userId;
            		  btitle=title.getText().toString();
            		  bconnent=connent.getText().toString();
            		  bpath=photopath.getText().toString();
            		  bremark=remark.getText().toString();
		   
		          if(btitle.trim().equals("")){
			         info="提示:拜访标题不能为空";
		          }else if(bconnent.trim().equals("")){
			         info="提示:拜访内容不能为空";
		          }else{
		        	try{
		        		    // The photo is used only if the path names an existing regular file
		        		    // that decodes to a bitmap.
		        		    if(bpath!=null&&bpath!=""){
		        		    	up_file=new File(bpath);
		        		    	if(up_file!=null && up_file.exists()){
		        		    		if(up_file.isFile()){
		        		    			FileInputStream file=new FileInputStream(bpath);
		        		   	           if(file!=null){
		        		   		  	    Bitmap bitmap=BitmapFactory.decodeStream(file); 
		        		   		  	    file.close();
		        		   		        if(bitmap!=null){
		        		   		        	pic_type=sharedPreferences.getInt("pic_type",-1);
		        		   		  	        if(pic_type==0){
		        		   		 
		        		       				int width = bitmap.getWidth(); 
		        		       				// Scales uniformly to a width of 400 px, for example
		        		       				// 1200x1600 becomes about 400x533.
		        		       				float scaleWidth = ((float) 400) / width;      
		        		    			    Matrix matrix = new Matrix();  
		        		    			    matrix.postScale(scaleWidth, scaleWidth);
		        		    			    Bitmap resizeBmp =Bitmap.createBitmap(bitmap, 0, 0,bitmap.getWidth(), 
		        		    					           bitmap.getHeight(), matrix, true);
		        		                    resizeBmp.compress(Bitmap.CompressFormat.PNG, 100, baos);
		        		   		  	        }
		        		   		  	      }
		        		   		       }
		        		    		}
		        		    	 }
		        		    }
			   
			   // Each text is UTF-8 encoded, Base64-encoded, and its Base64 text placed in the
			   // query string as is.
			   ByteArrayOutputStream remarkbyte=new ByteArrayOutputStream();
			   remarkbyte.write(Base64.encode(bremark.toString().getBytes("UTF-8")).getBytes("UTF-8"));
				  
			   ByteArrayOutputStream posInfobyte=new ByteArrayOutputStream();
			   posInfobyte.write(Base64.encode(posInfo.toString().getBytes("UTF-8")).getBytes("UTF-8"));
			  
			   ByteArrayOutputStream titlebyte=new ByteArrayOutputStream();
			   titlebyte.write(Base64.encode(btitle.toString().getBytes("UTF-8")).getBytes("UTF-8"));
			  
			   ByteArrayOutputStream connentbyte=new ByteArrayOutputStream();
			   connentbyte.write(Base64.encode(bconnent.toString().getBytes("UTF-8")).getBytes("UTF-8"));
			  
			   
			   // Edit mode calls updateVisitCuster with the visit id; otherwise addVisitCuster is
			   // called. Both go to port 89 on the stored user IP.
			   if(vID!=null&&vID!=""&&cuName!=null&&cuName!=""){
			     up_url="http://"+ip+":89/pgps/cust/custAction_updateVisitCuster.action?vId="+vID+"&empId="+empId+
	               "&lat="+(lat)+"&lng="+(lng)+"&remark="+remarkbyte.toString()+
	               "&Id="+custId+"&addr="+posInfobyte.toString()+
	               "&title="+titlebyte.toString()+
	               "&connent="+connentbyte.toString(); 
			   }else{
			     up_url="http://"+ip+":89/pgps/cust/custAction_addVisitCuster.action?empId="+empId+
		            "&lat="+(lat)+"&lng="+(lng)+"&remark="+remarkbyte.toString()+
		           "&Id="+custId+"&addr="+posInfobyte.toString()+
		           "&title="+titlebyte.toString()+
		           "&connent="+connentbyte.toString(); 
			   }

			     // The upload runs off the main thread; the progress dialog stays open until
			     // onPostExecute.
			     upVisitCust upc=new upVisitCust();
			     upc.execute(0);
			
			}catch(Exception ex){
					ex.printStackTrace();
					info="程序执行出错";
			      }
		     }
           }else{ 
        	info="提示:没有添加客户信息";
           }		
		  }else{
			 info="添加失败,原因:可能未获取到当前位置";	  
		   }
		    if(info!=null&&info!=""){
		 	   showMsg(info);
		 	   proDialog.dismiss(); // no upload runs to dismiss it
			  }
		   }

		    /**
		     * Uploads the visit and, if the server replies with text containing "sucess", writes
		     * the same data to the local visit_cust.db with status "已完成" and the current time. It
		     * returns the message that onPostExecute shows.
		     */
		    public class upVisitCust extends AsyncTask<Integer, File, String>
			  {
			    @Override
			     protected String doInBackground(Integer... params)
			      {
			         // The upload's own message: the form's info field, which the end of
			         // AddVisitCust shows, would let that show the outcome before onPostExecute.
			         String info="";
			         try
			          {        
				           String result="";
				           // A non-zero pic_type sends up_file; otherwise the buffered PNG bytes
				           // are sent, which may be empty.
				           if(pic_type!=0){
					    	  result=PostFile.uploadImg(up_file, up_url);
					         }else{
						      result=PostFile.uploadFile(baos.toByteArray(),up_url);	 
					      }

	       // In edit mode the existing local row for vID is updated; otherwise a row is inserted.
	       if(vID!=null&&vID!=""&&cuName!=null&&cuName!=""){
				           
	    	  if(result!=null&&result.trim()!=""&&result.indexOf("sucess")> -1 ){
			    	info="拜访数据修改成功";
			        
			        SimpleDateFormat sdf   =   new  SimpleDateFormat( "yyyy-MM-dd HH:mm:ss" );
			    	VisitCustDBHelp visitOpenHelper=new VisitCustDBHelp(VisitCustActivity.this, "visit_cust.db", 1);
			    	if(visitOpenHelper!=null){
			    	  visitOpenHelper.update(sdf.format(new Date()),vID,
	    		          ""+String.valueOf(custId),empId,
	    		          ""+String.valueOf(lat),""+String.valueOf(lng),
	    		          btitle,bconnent,posInfo,custPhone,bpath,bremark,"已完成",custName,PgpsUserData.getInstance().userMobile);

	    		      visitOpenHelper.close();
			    	}
	    	  }else {info="修改失败,原因:服务器可能未开启";}  
	    	  
			   }else{
				  if(result!=null&&result.trim()!=""&&result.indexOf("sucess")> -1){
 		    	   info="拜访数据添加成功";
		           SimpleDateFormat sdf   =  new  SimpleDateFormat( "yyyy-MM-dd HH:mm:ss" );
                   SimpleDateFormat df = new  SimpleDateFormat( "yyyyMMddHHmmss" );  
                   VisitCustDBHelp visitOpenHelper=new VisitCustDBHelp(VisitCustActivity.this, "visit_cust.db", 1);
                   if(visitOpenHelper!=null){
                	 // Insert takes a yyyyMMddHHmmss timestamp in the position where update takes
                	 // vID.
                	 visitOpenHelper.insert(sdf.format(new Date()),df.format(new Date()),
	    		      ""+String.valueOf(custId),empId,
	    		      ""+String.valueOf(lat),""+String.valueOf(lng),
	    		      btitle,bconnent,posInfo,custPhone,bpath,bremark,"已完成",custName,PgpsUserData.getInstance().userMobile);

	    		     visitOpenHelper.close();
                   }
		    	  }else 
		    	   {info="添加失败,原因:服务器可能未开启";}
				   }
			   } catch(Exception e)
			       { 
				     // Any exception during the upload or the database write ends with the network
				     // message.
				     info="添加失败,原因:网络链接可能中断";
				   }
				 return info;	 
			   }
			
			  /**
			   * doInBackground returns a non-empty message on every path, so this branch runs
			   * after each upload. It clears keep-screen-on, shows the message and broadcasts the
			   * refresh; the screen closes only if a progress dialog exists.
			   */
			  protected void onPostExecute(String result)
			   {
			     super.onPostExecute(result);
			     VisitCustActivity.this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);  
			     if(result!=null&&result!=""){
				    showMsg(result);
				    
				    Intent it = new Intent();  
			    	it.setAction("cn.pgps.broadcast.ReceiveVisitReceiver");  
			    	sendBroadcast(it);
				    
				    if(proDialog!=null){
					       proDialog.dismiss();
					       finish();
				    }
				    info="";
			     }
			   
			    }
					 
			    }
		  /**
		   * Each call makes a new dialog that replaces the field. It is cancelable, so the user
		   * can hide it while the upload goes on.
		   */
		  public void showProgressMsg(String content)
	       {
		     proDialog=new ProgressDialog(this);
		     proDialog.setMessage(content);  
		      proDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);//设置风格为圆形进度条  
		      proDialog.setCancelable(true);  
		      proDialog.show();  
	       }
		/**
		 * Loads the visit by vID and fills title, content and remark from the first row. A missing
		 * key throws, which onCreate catches and prints.
		 */
		public void getVisitInfo(){
			List<Map<String, Object>> list=null;
			VisitCustDBHelp visitCustDBHelp=null;
			try{
			  visitCustDBHelp=new VisitCustDBHelp(this, "visit_cust.db", 1);
		      if(visitCustDBHelp!=null){
			    list =visitCustDBHelp.query(vID);
			  visitCustDBHelp.close();
		      }
			}catch(Exception ex){
				ex.printStackTrace();
				if(visitCustDBHelp!=null){
					visitCustDBHelp.close();
				}
			}
			
			if(list!=null&&list.size()>0){
				Map<String, Object> map=list.get(0);
				if(map!=null&&map.size()>0){
					String ctitle=map.get("title").toString();
					if(ctitle!=null&&ctitle!=""&&title!=null){
						title.setText(ctitle);
					}
					
					String ccon=map.get("content").toString();
					if(ccon!=null&&ccon!=""&&connent!=null){
						connent.setText(ccon);
					}

					String cremark=map.get("remark").toString();
					if(cremark!=null&&cremark!=""&&remark!=null){
						remark.setText(cremark);
					}
				}
			}
			
		}
		
		/**
		 * Draws src onto a new ARGB_8888 bitmap, writes the date and the stored address in blue
		 * bold 22 px text near the top left, and saves it as PNG at URLPath. Errors are swallowed,
		 * so the returned bitmap may be null.
		 */
		private Bitmap createBitmap(Bitmap src,String markText,String URLPath){   
	          Date date = new Date();   
	          SimpleDateFormat df = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");   
	          Bitmap bmpTemp = null;
	          String address="";
	          try {   
	           int  w = src.getWidth();   
	           int  h = src.getHeight();   
	           if(PgpsUserData.getInstance().address!=null&&
	        		   PgpsUserData.getInstance().address!=""){
	        	 address=PgpsUserData.getInstance().address;
	           }
	           String mstrTitle =df.format(date)+"\n"+address;
	           bmpTemp=Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
	           Canvas canvas = new Canvas(bmpTemp); 
	           Paint p = new Paint();
	           Typeface font = Typeface.create("宋体", Typeface.BOLD);
	           p.setColor(Color.BLUE);   
	           p.setTypeface(font);   
	           p.setTextSize(22);   
	           canvas.drawBitmap(src, 0, 0, p);   
	           canvas.drawText(mstrTitle, 0, 20, p);   
	           canvas.save(Canvas.ALL_SAVE_FLAG);  
	           
	           canvas.restore();
	           File file = new File(URLPath);   
	           FileOutputStream fileout = new FileOutputStream(file);   
	           bmpTemp.compress(Bitmap.CompressFormat.PNG, 100, fileout);   
	          } catch (Exception e) { 
	        	  
	          }
	        
	          return bmpTemp;
	    }
		  /**
		   * Reads the first stored row for the user's mobile number and copies longitude,
		   * latitude, provider and position text when each is present. It returns true whenever a
		   * row exists, even if those values are empty.
		   */
		  public  boolean getLatLngAndAddrAndProvider(){
			 boolean boo=false;
			 ip=PgpsUserData.getInstance().userIP;
	         mobile=PgpsUserData.getInstance().userMobile;
	         UserOpenHelper userOpenHelper = null;
	         List<Map<String, Object>> list=null;
	          try{
			  userOpenHelper = new UserOpenHelper(this, "pgps_user.db", 1);
	          if(userOpenHelper!=null){
	            list=userOpenHelper.query(mobile);
	            userOpenHelper.close();
	          }
	          }catch(Exception e){
	        		e.printStackTrace();
	        		if(userOpenHelper!=null){
	        			userOpenHelper.close();
	        		}
	        	 }
	          
	          try{
			      if(list!=null&&list.size()>0){
			          Map<String, Object> map=list.get(0);
			          if(map.get("userLng")!=null&&map.get("userLng")!=""){
				        strlng=map.get("userLng").toString();
			          }
			          if(map.get("userLat")!=null&&map.get("userLat")!=""){
				        strlat=map.get("userLat").toString();
			          }
			          if(map.get("provider")!=null&&map.get("provider")!=""){
				        provider=map.get("provider").toString();
			          }
			          if(map.get("posinfo")!=null&&map.get("posinfo")!=""){
						 posInfo=map.get("posinfo").toString();
					  }
			           // A found row counts as success even if latitude or longitude stayed empty;
			           // AddVisitCust checks those separately.
			           boo=true;
	                 }
	          }catch(Exception e){}
		     
		      return boo;
	       }
		  
}
