/*
 * Scales photos, stamps a yellow text caption on them, and shrinks bitmaps by re-encoding them as
 * JPEG again and again. PhotoTask, reached through dealPhotoFile, reads a file's size first and
 * draws a scaled copy onto a new canvas. It then adds the caption that getCameraCurrTime builds
 * from the PgpsUserData singleton and overwrites the file. getimage subsamples a file while
 * decoding and hands the bitmap to one of the size-capped compress methods; each of these steps
 * JPEG quality down until the bytes fit a kilobyte limit, then decodes them back. The two
 * watermarkBitmap overloads draw onto an ARGB copy of a bitmap, with a text size picked from its
 * width.
 */
package cn.lantaria.pgps.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

import cn.lantaria.pgps.staticdata.PgpsUserData;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Instances hold state only for PhotoTask; the other methods use just their arguments and the
 * PgpsUserData singleton.
 */
public class PhotoWatermark {
	
	/**
	 * Set to true in PhotoTask's finally block and never set back to false, so once any run has
	 * ended it stays true; PhotoTask's normal return reads it.
	 */
	private boolean isFinished= false;
	private String file;
	/**
	 * Thin wrapper that returns PhotoTask's result unchanged.
	 */
	public boolean dealPhotoFile(String file){
		boolean boo=PhotoTask(file);
		return boo;
	}
	
	/**
	 * Scales the photo so its longer side is at most 960 px, draws the caption from
	 * getCameraCurrTime(type 0) at the top left and writes the result back over the same path as a
	 * JPEG. It returns false when a caught exception stops it, else true.
	 */
	public boolean PhotoTask(String file) {
		this.file = file;
		Bitmap photoBitmap = null;
		BufferedOutputStream bos = null;
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			// 只读取图片尺寸
			options.inJustDecodeBounds = true;
			// With inJustDecodeBounds set, decodeFile fills only outWidth and outHeight and
			// allocates no pixels, so the size is known before any full decode.
			BitmapFactory.decodeFile(file, options);
			// zoom is the longer side divided by 960; for example a 3264x2448 photo gives 3264/960
			// = 3.4, so the target is 960x720.
			float zoom = 1f;
			if (options.outHeight > options.outWidth) 
				zoom = (float) options.outHeight / 960f;
			else
				zoom = (float) options.outWidth / 960f;

			// Photos already within 960 px are never enlarged: zoom stays 1, the target keeps the
			// original size and the later rescale is skipped.
			if (zoom < 1.0f)
				zoom = 1f;
			int photoZoomWidth = (int) (options.outWidth / zoom);
			int photoZoomHeight = (int) (options.outHeight / zoom);
			// RGB_565 has no alpha and uses two bytes per pixel; the scaled photo and the caption
			// are both drawn into this bitmap, and this bitmap is what gets written out.
			photoBitmap = Bitmap.createBitmap(photoZoomWidth, photoZoomHeight, Bitmap.Config.RGB_565);
			Canvas canvas = new Canvas(photoBitmap);
			Paint photoPaint = new Paint();
			photoPaint.setDither(true); // 获取跟清晰的图像采样
			options.inJustDecodeBounds = false;
			Bitmap preMptBitmap = null;
			try {
				FileInputStream fis = new FileInputStream(file);
				preMptBitmap = BitmapFactory.decodeStream(fis);
				fis.close();
				preMptBitmap = BitmapFactory.decodeFile(file);
			} catch (OutOfMemoryError e) {
				try {
					FileInputStream fis = new FileInputStream(file);
					preMptBitmap = BitmapFactory.decodeStream(fis);
					fis.close();
				} catch (OutOfMemoryError e2) {
					e2.printStackTrace();
				}
			}
			
			// Scaling only when zoom exceeds 1 makes the decoded bitmap match the size already
			// allocated for photoBitmap, so the draw at 0,0 fills it exactly.
			if (zoom > 1.0f)
				preMptBitmap = Bitmap.createScaledBitmap(preMptBitmap, photoZoomWidth, photoZoomHeight, true);
			canvas.drawBitmap(preMptBitmap, 0, 0, photoPaint);
			// The source pixels have been copied onto the canvas by now, so the decoded bitmap can
			// be freed before the text is drawn and the file written.
			if(preMptBitmap != null && !preMptBitmap.isRecycled()) {
				preMptBitmap.recycle();
				System.gc();
			}
			TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.DEV_KERN_TEXT_FLAG);
			// 字体大小
			textPaint.setTextSize(20.0f);
			// 采用默认的字体
			textPaint.setTypeface(Typeface.DEFAULT);
			// 采用的颜色
			textPaint.setColor(Color.YELLOW);
			String mString = getCameraCurrTime("yyyy-MM-dd HH:mm:ss", 0);
			// StaticLayout wraps the caption at the target width and honours its newline breaks;
			// draw paints it from the canvas origin, so the text lands at the top left.
			StaticLayout myStaticLayout = new StaticLayout(mString, textPaint, photoZoomWidth, Layout.Alignment.ALIGN_NORMAL, 1.0F, 0.0F, true);
			myStaticLayout.draw(canvas);
			// Opening FileOutputStream on the same path truncates the source file, and this
			// happens only after the source has been fully decoded into photoBitmap.
			bos = new BufferedOutputStream(new FileOutputStream(file));
			// Quality falls as the scale rises and is capped at 80: zoom 3.4 gives 100/3.4 = 29,
			// while an unscaled photo gives 100, which is capped to 80.
			int quality = (int) (100f / zoom);
			if (quality > 80)
				quality = 80;
			photoBitmap.compress(Bitmap.CompressFormat.JPEG, quality, bos);
			bos.flush();
			isFinished = true;
		} catch (Exception e) {
			e.printStackTrace();
			// The finally block still runs before this false is returned, closing the stream and
			// freeing photoBitmap.
			return false;
		} finally {
			isFinished = true;
			if (bos != null) {
				try {
					bos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (photoBitmap != null && !photoBitmap.isRecycled()) {
				try {
					photoBitmap.recycle();
					System.gc();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		return isFinished;
	}
    	/////////////////////////////////////压缩算法
	    public Bitmap getimage(String srcPath,float targetWidth,float targetHeight,int type) {
	        // Decodes only the bounds first, then decodes again with inSampleSize set; type 1
	        // sends the result to compresssmallImage (70 KB cap), any other value to compressImage
	        // (200 KB cap).
	        BitmapFactory.Options newOpts = new BitmapFactory.Options();
	        // 开始读入图片，此时把options.inJustDecodeBounds 设回true了
	        newOpts.inJustDecodeBounds = true;
	        Bitmap bitmap = BitmapFactory.decodeFile(srcPath,newOpts);// 此时返回bm为空
	         
	        newOpts.inJustDecodeBounds = false;
	        // 按800*480分辨率的屏幕判断缩放方向
	        int w = 480;
	        int h = 800;
	        float hh = targetHeight;
	        float ww = targetWidth;
	        //缩放比。由于是固定比例缩放，只用高或者宽其中一个数据进行计算即可
	        int be = 1;//be=1表示不缩放
	        // With w fixed at 480 and h at 800, the first test is always false, so the ratio comes
	        // from the height whenever targetHeight is at most 800; for example a 2400 px tall
	        // image with targetHeight 800 gives be 3. With a larger targetHeight both tests fail
	        // and be stays 1.
	        if (w >= h && w >= ww) {//如果宽度大的话根据宽度固定大小缩放
	            be = (int) (newOpts.outWidth / ww);
	        } else if (w <= h && h >= hh) {//如果高度高的话根据高度固定大小缩放
	            be = (int) (newOpts.outHeight / hh);
	        }
	        // An image shorter than the target gives a ratio of 0 after the int cast, so it is
	        // raised to 1, which means full size.
	        if (be <= 0)
	            be = 1;
	        newOpts.inSampleSize = be;//设置缩放比例
	        //重新读入图片，注意此时已经把options.inJustDecodeBounds 设回false了
	        bitmap = BitmapFactory.decodeFile(srcPath,newOpts);
	        if(type ==1)
	        	return compresssmallImage(bitmap);//压缩好比例大小后再进行质量压缩
	        else
	        	return compressImage(bitmap);//压缩好比例大小后再进行质量压缩
	    }
	     
	    /**
	     * Re-encodes as JPEG until the data is at most 70 whole kilobytes, then decodes the bytes
	     * into a new bitmap; the input bitmap is not recycled.
	     */
	    public Bitmap compresssmallImage(Bitmap image) {
	        ByteArrayOutputStream baos = new ByteArrayOutputStream();
	        image.compress(Bitmap.CompressFormat.JPEG, 100, baos);
	         
	        int options = 80;
	        // The first pass is at quality 100, and each retry lowers quality by 10 starting at
	        // 70, so 80 is never used. After the quality-10 pass, one more pass at 10 runs and the
	        // loop ends even if the data is still too big. Because of integer division the loop
	        // continues only from 71 x 1024 = 72704 bytes.
	        while ( baos.toByteArray().length / 1024>70) {  //循环判断如果压缩后图片是否大于70kb,大于继续压缩
	            baos.reset();//重置baos即清空baos
	            options -= 10;//每次都减少10
	            if(options < 10){
	            	options = 10;
	                image.compress(Bitmap.CompressFormat.JPEG, options, baos);//这里压缩options%，把压缩后的数据存放到baos中
	            	break;
	            }
	            image.compress(Bitmap.CompressFormat.JPEG, options, baos);//这里压缩options%，把压缩后的数据存放到baos中
	        }
	        ByteArrayInputStream isBm = new ByteArrayInputStream(baos.toByteArray());//把压缩后的数据baos存放到ByteArrayInputStream中
	         
	        Bitmap bitmap = BitmapFactory.decodeStream(isBm, null, null);//把ByteArrayInputStream数据生成图片
	        return bitmap;
	    }
	    
	    
	    /**
	     * Same stepping as compresssmallImage with a 200 KB cap, looping while the data is at
	     * least 205824 bytes; a decode exception is swallowed and null is returned.
	     */
	    public Bitmap compressImage(Bitmap image) {
	        ByteArrayOutputStream baos = new ByteArrayOutputStream();
	        image.compress(Bitmap.CompressFormat.JPEG, 100, baos);
	         
	        int options = 80;
	        while ( baos.toByteArray().length / 1024>200) {  //循环判断如果压缩后图片是否大于200kb,大于继续压缩
	            baos.reset();//重置baos即清空baos
	            options -= 10;//每次都减少10
	            if(options < 10){
	            	options = 10;
	                image.compress(Bitmap.CompressFormat.JPEG, options, baos);//这里压缩options%，把压缩后的数据存放到baos中
	            	break;
	            }
	            image.compress(Bitmap.CompressFormat.JPEG, options, baos);//这里压缩options%，把压缩后的数据存放到baos中
	        }
	        ByteArrayInputStream isBm = new ByteArrayInputStream(baos.toByteArray());//把压缩后的数据baos存放到ByteArrayInputStream中
	         
	        Bitmap bitmap = null;
	        if(isBm != null){
	        	try{
	        		 bitmap = BitmapFactory.decodeStream(isBm, null, null);//把ByteArrayInputStream数据生成图片
	        	}catch(Exception e){
	        		
	        	}
	        }
	       
	        return bitmap;
	    }
	    
	    /**
	     * Same stepping with a 100 KB cap, looping while the data is at least 103424 bytes; when
	     * the decode throws it returns the input bitmap, otherwise the decoded copy.
	     */
	    public Bitmap compressBigJPEGImg(Bitmap image) {
	        ByteArrayOutputStream baos = new ByteArrayOutputStream();
	        image.compress(Bitmap.CompressFormat.JPEG, 100, baos);
	         
	        int options = 80;
	        while ( baos.toByteArray().length / 1024>100) {  //循环判断如果压缩后图片是否大于100kb,大于继续压缩
	            baos.reset();//重置baos即清空baos
	            options -= 10;//每次都减少10
	            if(options < 10){
	            	options = 10;
	                image.compress(Bitmap.CompressFormat.JPEG, options, baos);//这里压缩options%，把压缩后的数据存放到baos中
	            	break;
	            }
	            image.compress(Bitmap.CompressFormat.JPEG, options, baos);//这里压缩options%，把压缩后的数据存放到baos中
	        }
	        ByteArrayInputStream isBm = new ByteArrayInputStream(baos.toByteArray());//把压缩后的数据baos存放到ByteArrayInputStream中
	         
	        if(isBm != null){
	        	try {
	        		image = BitmapFactory.decodeStream(isBm, null, null);//把ByteArrayInputStream数据生成图片
				} catch (Exception e) {
				}
	        }
	       
	        return image;
	    }
	    
	    /**
	     * Same as compressBigJPEGImg with a 50 KB cap, looping while the data is at least 52224
	     * bytes.
	     */
	    public Bitmap compressSmallJPEGImg(Bitmap image) {
	        ByteArrayOutputStream baos = new ByteArrayOutputStream();
	        image.compress(Bitmap.CompressFormat.JPEG, 100, baos);
	         
	        int options = 80;
	        while ( baos.toByteArray().length / 1024>50) {  //循环判断如果压缩后图片是否大于50kb,大于继续压缩
	            baos.reset();//重置baos即清空baos
	            options -= 10;//每次都减少10
	            if(options < 10){
	            	options = 10;
	                image.compress(Bitmap.CompressFormat.JPEG, options, baos);//这里压缩options%，把压缌后的数据存放到baos中
	            	break;
	            }
	            image.compress(Bitmap.CompressFormat.JPEG, options, baos);//这里压缩options%，把压缩后的数据存放到baos中
	        }
	        ByteArrayInputStream isBm = new ByteArrayInputStream(baos.toByteArray());//把压缩后的数据baos存放到ByteArrayInputStream中
	         
	        if(isBm != null){
	        	try {
	        		image = BitmapFactory.decodeStream(isBm, null, null);//把ByteArrayInputStream数据生成图片
				} catch (Exception e) {
				}
	        }
	       
	        return image;
	    }
	    
	    
	    
	/**
	 * Builds a multi-line caption with a label picked by type 0 to 3, the device number, the
	 * current time formatted with pattern, and the provider in parentheses before the address, all
	 * read from the PgpsUserData singleton. Any other type yields an empty string.
	 */
	public String getCameraCurrTime(String pattern, int type) {
		if (pattern == null) {
			pattern = "yyyy-MM-dd HH:mm:ss";
		}
		String tmnnum = "";
		String address = "";
		String provider = "";
		// An exception while reading the singleton is dropped, so any field not yet read stays an
		// empty string.
		try {
			if(PgpsUserData.getInstance().tmnNum!=null&&PgpsUserData.getInstance().tmnNum!="")
				tmnnum = PgpsUserData.getInstance().tmnNum;
			if(PgpsUserData.getInstance().address!=null&&PgpsUserData.getInstance().address!="")
				if(PgpsUserData.getInstance().address.length()>0){
					address = PgpsUserData.getInstance().address;
				}
				else{
					address = "解析失败";
				}
			if(PgpsUserData.getInstance().provider!=null&&PgpsUserData.getInstance().provider!="")
				provider = PgpsUserData.getInstance().provider;
		} catch (Exception e) {
		}
		// Each branch creates its own SimpleDateFormat, so no formatter is shared between calls.
		return ((type == 0) ? " 拍照  " + "\n设备编号:" + tmnnum + "  " + "\n " + "时间:"
				+ new SimpleDateFormat(pattern).format(new Date()) + "  " + "\n "
				+ "位置:(" + provider + ")" + address : ((type == 1) ? " 相册    "
				+ "\n设备编号:" + tmnnum + "   " + "\n " + "时间:"
				+ new SimpleDateFormat(pattern).format(new Date()) + "  " + "\n "
				+ "位置:(" + provider + ")" + address : ((type == 2) ? " 拜访拍照    "
				+ "\n设备编号:" + tmnnum + "   " + "\n " + "时间:"
				+ new SimpleDateFormat(pattern).format(new Date()) + "  " + "\n "
				+ "位置:(" + provider + ")" + address : ((type == 3) ? " 拜访相册   "
				+ "\n设备编号:" + tmnnum + "   " + "\n " + "时间:"
				+ new SimpleDateFormat(pattern).format(new Date()) + "  " + "\n "
				+ "位置:(" + provider + ")" + address : ""))));
	}
	/**
	 * Builds the same caption as getCameraCurrTime; only the padding after the type 0 label
	 * differs.
	 */
	public String getLocCurrTime(String pattern,int type) {
		if (pattern == null) {
			pattern = "yyyy-MM-dd HH:mm:ss";
		}
		String tmnnum = "";
		String address = "";
		String provider = "";
		try {
			if(PgpsUserData.getInstance().tmnNum!=null&&PgpsUserData.getInstance().tmnNum!="")
				tmnnum = PgpsUserData.getInstance().tmnNum;
			if(PgpsUserData.getInstance().address!=null&&PgpsUserData.getInstance().address!="")
				if(PgpsUserData.getInstance().address.length()>0){
					address = PgpsUserData.getInstance().address;
				}
				else{
					address = "解析失败";
				}
			if(PgpsUserData.getInstance().provider!=null&&PgpsUserData.getInstance().provider!="")
				provider = PgpsUserData.getInstance().provider;
		} catch (Exception e) {
		}
		return ((type == 0) ? " 拍照    " + "\n设备编号:" + tmnnum + "  " + "\n " + "时间:"
				+ new SimpleDateFormat(pattern).format(new Date()) + "  " + "\n "
				+ "位置:(" + provider + ")" + address : ((type == 1) ? " 相册    "
				+ "\n设备编号:" + tmnnum + "   " + "\n " + "时间:"
				+ new SimpleDateFormat(pattern).format(new Date()) + "  " + "\n "
				+ "位置:(" + provider + ")" + address : ((type == 2) ? " 拜访拍照    "
				+ "\n设备编号:" + tmnnum + "   " + "\n " + "时间:"
				+ new SimpleDateFormat(pattern).format(new Date()) + "  " + "\n "
				+ "位置:(" + provider + ")" + address : ((type == 3) ? " 拜访相册   "
				+ "\n设备编号:" + tmnnum + "   " + "\n " + "时间:"
				+ new SimpleDateFormat(pattern).format(new Date()) + "  " + "\n "
				+ "位置:(" + provider + ")" + address : ""))));
	}

	 /**
	  *  图片水印添加
	  * @param bm 原图片
	  * @param watermark 水印图片
	  * @param title 添加水印的文字
	  * @return 添加水印后图片的JPEG数据，原图片为空时返回null
	  */
	 public ByteArrayOutputStream watermarkBitmap(Bitmap bm, Bitmap watermark,
	   String title) {
	  ByteArrayOutputStream baos = new ByteArrayOutputStream();
	  if (bm == null)
	   return null;
	  int w = bm.getWidth();
	  int h = bm.getHeight();
	  // The source is copied into a new ARGB_8888 bitmap, so drawing never touches bm itself.
	  Bitmap newb = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888); // 创建一个新的和SRC长度宽度一样的位图
	  Canvas cv = new Canvas(newb);
	  cv.drawBitmap(bm, 0, 0, null);// 在 0，0坐标开始画入src
	  Paint paint = new Paint();
	  if (watermark != null) {
	   // Alpha 50 out of 255 draws the watermark at roughly 20% opacity, anchored at the top left.
	   paint.setAlpha(50);
	   cv.drawBitmap(watermark, 0, 0, paint);// 在src的左上角画入水印
	  
	  }
	  if (title != null) {
	   Typeface font = Typeface.create("宋体", Typeface.NORMAL);
	   TextPaint textPaint = new TextPaint();
	   textPaint.setColor(Color.YELLOW);
	   textPaint.setTypeface(font);
	   // Text size steps with width: width 1200 gives 50, while exactly 300 falls through to 14
	   // because each test is strictly greater than.
	   if(w>1500){
		   textPaint.setTextSize(70);
	   }
	   else if(w>1000){
		   textPaint.setTextSize(50);
	   }
	   else if(w>300){
		   textPaint.setTextSize(28);
	   }
	   else if(w>200){
		   textPaint.setTextSize(14);
	   }
	   else if(w>100){
		   textPaint.setTextSize(10);
	   }
	   else{
		   textPaint.setTextSize(7);
	   }
	   StaticLayout myStaticLayout = new StaticLayout(title, textPaint, w,
			     Layout.Alignment.ALIGN_NORMAL, 1.0F, 0.0F, true);
	   myStaticLayout.draw(cv);
	  }
	  cv.save(Canvas.ALL_SAVE_FLAG);// 保存
	  cv.restore();// 存储
	  // The result is JPEG bytes at quality 100 in the returned stream, not a bitmap.
	  newb.compress(Bitmap.CompressFormat.JPEG, 100, baos);
	  return baos;
	 }
	 
	 /**
	  * Does the same drawing as the three-argument overload without a watermark image and returns
	  * the new ARGB_8888 bitmap instead of JPEG bytes; a null bm gives null.
	  */
	 public Bitmap watermarkBitmap(Bitmap bm
			   ,String title) {
			  if (bm == null)
			   return null;
			  int w = bm.getWidth();
			  int h = bm.getHeight();
			  Bitmap newb = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888); // 创建一个新的和SRC长度宽度一样的位图
			  Canvas cv = new Canvas(newb);
			  cv.drawBitmap(bm, 0, 0, null);// 在 0，0坐标开始画入src
			  Paint paint = new Paint();
			  if (title != null) {
			   Typeface font = Typeface.create("宋体", Typeface.NORMAL);
			   TextPaint textPaint = new TextPaint();
			   textPaint.setColor(Color.YELLOW);
			   textPaint.setTypeface(font);
			   if(w>1500){
				   textPaint.setTextSize(70);
			   }
			   else if(w>1000){
				   textPaint.setTextSize(50);
			   }
			   else if(w>300){
				   textPaint.setTextSize(28);
			   }
			   else if(w>200){
				   textPaint.setTextSize(14);
			   }
			   else if(w>100){
				   textPaint.setTextSize(10);
			   }
			   else{
				   textPaint.setTextSize(7);
			   }
			   StaticLayout myStaticLayout = new StaticLayout(title, textPaint, w,
					     Layout.Alignment.ALIGN_NORMAL, 1.0F, 0.0F, true);
			   myStaticLayout.draw(cv);
			  }
			  cv.save(Canvas.ALL_SAVE_FLAG);// 保存
			  cv.restore();// 存储
			  return newb;
			 }
	
}
