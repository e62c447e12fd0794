/*
 * Loads an image file as a 96 by 96 thumbnail. It first decodes only the bounds and picks a sample
 * size that keeps the decoded bitmap near 16,384 pixels. It then decodes again through the same
 * file descriptor using that sample size. Finally ThumbnailUtils crops and scales the result to 96
 * by 96, recycling the intermediate bitmap.
 */
package cn.solrelin.application.mouse.common;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * 缩略图加载器
 */
public final class ThumbnailLoader 
{
	/**
	 * 预定义缩略图的最大高度和最大宽度，和在支持的最大像素计数
	 */
	private static final int MAX_THUMBNAIL_SIZE = 96;
	private static final int MAX_SUPPORTED_PIXELS = 16384;

	/**
	 * 在图片展示时缩放比例以节约内存空间，提升显示效率
	 * @param options 图片参数集
	 * @return 缩放大小
	 */
	private static int computeSampleSize(BitmapFactory.Options options) 
	{
		int initialSize;
		int roundedSize;
		int width = options.outWidth;
		int height = options.outHeight;
		// Example 4000×3000: 12,000,000/16,384 ≈ 732.4, whose square root ≈ 27.06 rounds up to 28;
		// the per-side ratios give min(41, 31) = 31, which is kept as the larger value; being over
		// 8, it rounds up to the multiple of eight 32.
		initialSize = (int) Math.ceil(Math.sqrt((double) width * height / MAX_SUPPORTED_PIXELS));
		roundedSize = (int) Math.min(Math.floor(width / MAX_THUMBNAIL_SIZE), 
				Math.floor(height / MAX_THUMBNAIL_SIZE));
		if (roundedSize < initialSize)
			roundedSize = initialSize;
		if (roundedSize <= 8) 
		{
			// Up to 8 the size becomes the smallest power of two not below it; example 800×600
			// gives 6, which becomes 8.
			for (initialSize = 1; initialSize < roundedSize; initialSize <<= 1)
				;
		} 
		else
			initialSize = (roundedSize + 7) / 8 * 8;
		return initialSize;
	}

	/**
	 * 从文件流中加载缩略图
	 * @param filepath 图片文件路径
	 * @return 图片实体
	 */
	public static Bitmap loadThumbnail(String filepath)
	{
		Bitmap bitmap = null;
		BitmapFactory.Options options;
		try (FileInputStream fis = new FileInputStream(filepath))
		{
			//获取文件描述符
			FileDescriptor fd = fis.getFD();
			options = new BitmapFactory.Options();
			options.inSampleSize = 1;
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFileDescriptor(fd, null, options);
			//检查是否合法
			if (options.mCancel || options.outWidth == -1 || options.outHeight == -1) 
				return bitmap;
			options.inSampleSize = computeSampleSize(options);
			options.inJustDecodeBounds = false;
			options.inDither = false;
			options.inPreferredConfig = Bitmap.Config.ARGB_8888;
			bitmap = BitmapFactory.decodeFileDescriptor(fd, null, options);
		}
		catch (IOException ioe) {}
		bitmap = ThumbnailUtils.extractThumbnail(bitmap, 
				MAX_THUMBNAIL_SIZE, MAX_THUMBNAIL_SIZE, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
		return bitmap;
	}
}
