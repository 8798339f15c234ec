/*
 * Static helpers that cut, trim, frame, pad and save bitmaps, writing into one folder,
 * hanvon/backgrounds under the app cache directory. cropToRegion scales a selection to bitmap
 * pixels, cuts it out and frames it. trimBlankMargins cuts the image down to the box around its
 * non-white pixels and frames it. Both framing steps go through addWhiteOutline. padToSize centers
 * a bitmap on a white canvas of a target size. saveTempImage writes a bitmap as PNG,
 * saveTrimmedImage trims and pads it before writing, and clearBackgroundCache deletes the files
 * they leave in that folder.
 */
package com.hw.hanvonpentech;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

public class BitmapUtils {
	
	/**
	 * 截取的图片加白框
	 */
	public static Bitmap addWhiteOutline(Bitmap bit)
	{
		// 生成原始图片副本，w h时需要加上边框占用的宽高
		Bitmap bitmapOutline = Bitmap.createBitmap(bit.getWidth()+14, bit.getHeight()+14, Bitmap.Config.ARGB_8888);
		
		// 创建画布
		Canvas canvasOutline = new Canvas(bitmapOutline);
		
		// 设置paint的抗锯齿
		Paint paintOutline = new Paint();
		paintOutline.setAntiAlias(true);
		
		// 设置背景为透明
		canvasOutline.drawARGB(0, 0, 0, 0);
		// 设置画笔颜色为白色
		paintOutline.setColor(Color.WHITE);
		// 将原始图形绘制到画布上，边框+7
		canvasOutline.drawBitmap(bit, 7, 7, paintOutline);
		// 设置paint的内容模式为DST_ATOP，已绘制的图像保留，透明的地方填充白色
		paintOutline.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_ATOP));
		
		// 填充白色区域
		canvasOutline.drawRect(0, 0, bit.getWidth() + 14, bit.getHeight() + 14, paintOutline);

		return bitmapOutline;
	}

	// 清除backgrounds路径下的所有文件
	public static void clearBackgroundCache(Context context) {
		// This is the folder that saveTempImage and saveTrimmedImage write into, so clearing it
		// removes their earlier output.
		String bgPath = context.getCacheDir().getPath() + "/hanvon/backgrounds/";
		File pageCache = new File(bgPath);
		// 如果路径存在并且是文件夹
		if (pageCache.exists() && pageCache.isDirectory()) {
			// 清空里面所有的文件
			File[] files = pageCache.listFiles();
			// listFiles gives only the direct children, and File.delete on a subfolder that is not
			// empty returns false, so nested content is left in place.
			for (File file : files) {
				file.delete();
			}
		}

	}
	private static String randomUuid() {
		return UUID.randomUUID().toString();
	}

	/**
	 * 裁剪图片
	 * 
	 * @param master
	 *            背景图
	 * @param start
	 *            起始点坐标[x, y]
	 * @param end
	 *            结束点坐标[x, y]
	 * @param scaleX
	 *            x方向缩放比例
	 * @param scaleY
	 *            y方向缩放比例
	 * @return 加白框后的裁剪图片
	 */
	public static Bitmap cropToRegion(Bitmap master, int[] start, int[] end,
			float scaleX, float scaleY) {

		// The scale factors map view coordinates to pixels of master, with each product truncated
		// toward zero; start (10, 20), end (110, 70) and scale 2 give startX 20, startY 40, width
		// 200 and height 100.
		int startX = (int) (start[0] * scaleX);// 起点x坐标
		int startY = (int) (start[1] * scaleY);// 起点y坐标
		int width = (int) (end[0] * scaleX) - startX;// 总宽度
		int height = (int) (end[1] * scaleY) - startY;// 总高度

		// Bitmap.createBitmap throws IllegalArgumentException when width or height is zero or less
		// or when the region runs past master, so end must lie right of and below start. The 200 x
		// 100 cut then comes back as 214 x 114.
		Bitmap rtnMap = Bitmap.createBitmap(master, startX, startY, width,
				height);
		return addWhiteOutline(rtnMap);

	}

	/**
	 * 保存临时图片
	 * 
	 * 保存裁剪下的图片(在后面加上"temp.png")
	 * 并返回路径
	 * @param context
	 * @param cropped 裁剪后的图片
	 * @return 图片路径，失败时返回空字符串
	 */
	public static String saveTempImage(Context context,Bitmap cropped){
		// The name has one-second resolution, so two saves within the same second get the same
		// path.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
		String tmpStr = sdf.format(new Date(System.currentTimeMillis()));
		String fileRndPath = context.getCacheDir().getPath() + "/hanvon/backgrounds/page" + tmpStr + "temp.png";
		try {
			File file = new File(fileRndPath);
			// deleteOnExit only schedules removal for when the VM exits, so the file still exists,
			// creation is skipped and the FileOutputStream below truncates it.
			if(file.exists()){
				file.deleteOnExit();
			}
			if(! file.exists()){
				file.getParentFile().mkdirs();
				try{
					file.createNewFile();
				}catch(IOException e){
					e.printStackTrace();
				}
			}
			FileOutputStream output = new FileOutputStream(file);
			try {
				// PNG is lossless, so the quality value of 100 is ignored.
				cropped.compress(Bitmap.CompressFormat.PNG, 100, output);
				output.flush();
			} finally {
				output.close();
			}
			// 释放掉cropped
			cropped.recycle();
		} catch (Exception e) {
			e.printStackTrace();// 如果输出过程发生异常，打印异常堆栈
			return "";
		}
		// On success the caller's bitmap has been recycled and must not be drawn again; when an
		// exception happens before that point it is not recycled and "" is returned.
		return fileRndPath;
	}
	
	/**
	 * 1、保存裁剪下的图片
	 * 2、对图片进行裁剪
	 * 3、对图片进行补齐
	 * @param context
	 * @param cropped
	 * @return 图片路径，失败时返回空字符串
	 */
	public static String saveTrimmedImage(Context context,Bitmap cropped ,int orig_w,int orig_h) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
		String tmpStr = sdf.format(new Date(System.currentTimeMillis()));
		
		// There is no "temp" suffix here, so this path never equals one made by saveTempImage in
		// the same second.
		String fileRndPath = context.getCacheDir().getPath() + "/hanvon/backgrounds/page" + tmpStr + ".png";
		try {
			File file = new File(fileRndPath);
			if(file.exists()){
				file.deleteOnExit();
			}
			if(! file.exists()){
				file.getParentFile().mkdirs();
				try{
					file.createNewFile();
				}catch(IOException e){
					e.printStackTrace();
				}
			}
			// The bitmap passed to padToSize already has the 14-pixel frame from trimBlankMargins,
			// and that framed size is what gets compared with orig_w and orig_h. Unlike
			// saveTempImage, cropped is not recycled here.
			FileOutputStream output = new FileOutputStream(file);
			try {
				// 对图片进行裁剪
				Bitmap cropBitmap = trimBlankMargins(cropped);
				// 对图片进行补齐
				Bitmap paddedBitmap = padToSize(cropBitmap,orig_w,orig_h);
				// 保存成图片
				paddedBitmap.compress(Bitmap.CompressFormat.PNG, 100, output);
				output.flush();
			} finally {
				output.close();
			}
		} catch (Exception e) {
			e.printStackTrace();// 如果输出过程发生异常，打印异常堆栈
			return "";
		}
		return fileRndPath;
	}
	/**
	 * 裁剪图片
	 * @param images
	 * @return 去掉空白边缘并加白框后的图片
	 */
	public static Bitmap trimBlankMargins(Bitmap images) {
		// Scans for pixels that are not pure white, ignoring alpha, to find the bounding box, then
		// extends it by up to 9 pixels and adds a white frame. A blank image gives its top-left
		// 9 x 9 pixels.
		int width = images.getWidth();// 获取位图的宽
		int height = images.getHeight();// 获取位图的高
		// getPixels copies the whole image as packed ARGB ints in row-major order, so the pixel at
		// row r, column c sits at r * width + c.
		int[] pixels = new int[width * height];// 通过位图的大小创建像素点数组
		images.getPixels(pixels, 0, width, 0, 0, width, height);
		/*
		 * 先从上往下扫描图片，逐个判断像素是否为纯白 red表示红色比例 green表示绿色比例 blue表示蓝色比例
	         * 如果不是纯白，则记录是图像第几行，最后得到上下边界
		 */

		int thC = 0;// 白色像素点的数量
		/*
		 * 临时list集合跟forEnd
		 */
		List<ScanLine> scanLines = new ArrayList<ScanLine>();
		// top stays 0 when no pixel is found that is not white.
		int top = 0;
		boolean forEnd = false;
		// A ScanLine is added for every non-white pixel, not once per row, so one row can appear
		// many times; only the largest index matters below.
		for (int i = 0; i < height; i++) {
			for (int j = 0; j < width; j++) {// j 索引宽度变量
				int index = (i * width) + j;// 像素点索引
				int pixel = pixels[index];
				int red = Color.red(pixel);
				int green = Color.green(pixel);
				int blue = Color.blue(pixel);
				// Alpha is not checked, so a fully transparent black pixel counts as content.
				if (red == 255 && green == 255 && blue == 255) {
					thC++;
				} else {
					ScanLine sl = new ScanLine();
					sl.setIndex(i);
					sl.setHasContent(true);
					scanLines.add(sl);// 有不是白色的像素点 记录这一行
					if (!forEnd) {
						forEnd = true;// 记录上边界，填充到画布上有像素记录的一行
						top = i;
					}
				}
			}
		}

        // 索引算出最底边像素点
        int bottom = top;
        for (int i = 0; i < scanLines.size(); i++) {
			if (scanLines.get(i).getIndex() > bottom) {
				bottom = scanLines.get(i).getIndex();//优先拿记录的底边size值
			}
		}
		/*
		 * 上下结束
		 */

		// 左右取边界
		
		List<ScanLine> scanColums = new ArrayList<ScanLine>();
		int left = 0;
		thC = 0;// 单独记录左右扫描中白色像素点的数量
		forEnd = false;
		// The outer loop walks columns and the inner loop walks rows; columnMarked makes sure each
		// column is recorded at most once, at its first non-white pixel.
		for (int i = 0; i < width; i++) {
			boolean columnMarked = false;// 本列是否已记录
			for (int j = 0; j < height; j++) {
				int index = (j * width) + i;
				int pixel = pixels[index];
				
				int red = Color.red(pixel);
				int green = Color.green(pixel);
				int blue = Color.blue(pixel);
				
				if (red == 255 && green == 255 && blue == 255) {
					thC++;
				} else if (!columnMarked) {
					ScanLine sl = new ScanLine();
					sl.setIndex(i);
					sl.setHasContent(true);
					scanColums.add(sl);// 有不是白色的像素点 记录这一列
					if (!forEnd) {
						forEnd = true;// 记录左边界，填充到画布上有像素记录的一列
						left = i;
					}
					columnMarked = true;
				}
			}
		}
		// 记录最右边像素点
		int right = left;
		for (int i = 0; i < scanColums.size(); i++) {
			if (scanColums.get(i).getIndex() > right) {
				right = scanColums.get(i).getIndex();//优先拿记录的右边size值
			}
		}
		/*
		 * 左右结束
		 */
		
		// 向右和向下各扩展，最多9个像素
		int moveX = right - left;
		int moveY = bottom - top;
		int flag = 0;
		while (moveX + left < width) {
			moveX++;
			if (flag == 8)
				break;
			else
				flag++;
		}
		int flagY = 0;
		while (moveY + top < height) {
			moveY++;
			if (flagY == 8)
				break;
			else
				flagY++;
		}

		if ((moveX + left) > images.getWidth()) {
			moveX = images.getWidth() - left;
		}
		if (moveY + top > images.getHeight()) {
			moveY = images.getHeight() - top;
		}
		// The region runs from (left, top) with size moveX x moveY and is then framed, so the
		// result is 14 pixels larger in each direction.
		Bitmap neWBitmap = Bitmap.createBitmap(images, left, top, moveX, moveY);
		//为剪切的图片添加白框
		return addWhiteOutline(neWBitmap);
	}
	/**
	 * 扩大图片
	 * @param onePicture
	 * @param newW
	 * @param newH
	 * @return 补齐后的图片，无需扩大时返回原图
	 */
	public static Bitmap padToSize(Bitmap onePicture,int newW,int newH){
		int oldWC = onePicture.getWidth(); // 得到原图片的宽
		int oldHC = onePicture.getHeight();// 得到原图片的高
		// The bitmap is never shrunk: when both sides already meet the target, the same instance
		// is returned, not a copy.
		if(oldWC >= newW && oldHC >= newH){
			// 无法扩大
			return onePicture; 
		}
		
		Bitmap bitmapOutline;
		if(oldWC >= newW && oldHC <= newH){// 边框加到高度
			// This branch handles a width at or above newW with a height below newH. For a 100 x
			// 60 image and a 100 x 80 target, the image is drawn 10 rows down. With an odd
			// difference the integer division puts the extra row at the bottom.
			bitmapOutline = Bitmap.createBitmap(oldWC, newH, Bitmap.Config.ARGB_8888);
			
			// 创建画布
			Canvas canvasOutline = new Canvas(bitmapOutline);
			
			// 设置paint的抗锯齿
			Paint paintOutline = new Paint();
			paintOutline.setAntiAlias(true);
			
			// 设置背景为透明
			canvasOutline.drawARGB(0, 0, 0, 0);
			// 设置画笔颜色为白色
			paintOutline.setColor(Color.WHITE);
			// 将原始图形绘制到画布上
			canvasOutline.drawBitmap(onePicture, 0, (newH-oldHC)/2, paintOutline);
			paintOutline.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_ATOP));
			canvasOutline.drawRect(0, 0, oldWC, newH, paintOutline);
		}
		else if(oldWC <= newW && oldHC >= newH){// 边框加到宽度
			// Width-only padding; a 60 x 100 image with an 81 x 100 target is drawn 10 columns in,
			// leaving 11 white columns on the right.
			bitmapOutline = Bitmap.createBitmap(newW, oldHC, Bitmap.Config.ARGB_8888);
			
			// 创建画布
			Canvas canvasOutline = new Canvas(bitmapOutline);
			
			// 设置paint的抗锯齿
			Paint paintOutline = new Paint();
			paintOutline.setAntiAlias(true);
			
			// 设置背景为透明
			canvasOutline.drawARGB(0, 0, 0, 0);
			// 设置画笔颜色为白色
			paintOutline.setColor(Color.WHITE);
			// 将原始图形绘制到画布上
			canvasOutline.drawBitmap(onePicture,  (newW-oldWC)/2,0, paintOutline);
			paintOutline.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_ATOP));
			canvasOutline.drawRect(0, 0, newW, oldHC, paintOutline);
		}
		else if(oldWC < newW && oldHC < newH){// 宽高都补齐
			// Both sides grow, and the image is centered using the same halved offsets as the
			// branches above.
			bitmapOutline = Bitmap.createBitmap(newW, newH, Bitmap.Config.ARGB_8888);		
			// 创建画布
			Canvas canvasOutline = new Canvas(bitmapOutline);
			
			// 设置paint的抗锯齿
			Paint paintOutline = new Paint();
			paintOutline.setAntiAlias(true);
			
			// 设置背景为透明
			canvasOutline.drawARGB(0, 0, 0, 0);
			// 设置画笔颜色为白色
			paintOutline.setColor(Color.WHITE);
			// 将原始图形绘制到画布上
			canvasOutline.drawBitmap(onePicture, (newW-oldWC)/2, (newH-oldHC)/2, paintOutline);
			paintOutline.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_ATOP));
			canvasOutline.drawRect(0, 0, newW, newH, paintOutline);
		}
		else return onePicture;
		
		return bitmapOutline;
	}
}
