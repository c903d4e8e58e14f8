package com.evsara.education.extend;

/**
 * 文件类型
 */
public final class FileType {
	//图片
	public static final String[] picFile = {"jpg","jpeg","gif","bmp","png"};
	//音频
	public static final String[] audioFile = {"amr","mp3","aac"};
	//视频
	public static final String[] videoFile = {"mp4","hls","m3u8"};
	//Office文档
	public static final String[] officeFile = {"doc","docx","xls","xlsx","ppt","pptx","pdf","txt"};
}
