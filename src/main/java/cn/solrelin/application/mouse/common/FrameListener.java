package cn.solrelin.application.mouse.common;

import android.graphics.Bitmap;

/**
 * 帧数据监听器，接收拼装完成的图片
 */
public interface FrameListener 
{
    /**
     * 当图片实体接收处理完成时触发的事件
     * @param bitmap 收到的图片实体
     */
	void onBitmapReceived(Bitmap bitmap);
}
