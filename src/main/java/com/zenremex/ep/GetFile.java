/*
 * Downloads one URL into a directory with resume. Each attempt requests bytes from the current
 * offset and writes them at that offset. There are at most four attempts, and the loop stops once
 * the offset reaches the length reported by the first response. Instance fields carry the offset,
 * attempt count and finished flag between attempts, so a second call on the same object continues
 * from those values. download returns 0 when done, 1 for a bad URL or a target outside the
 * directory, 2 for no route, and 3 when incomplete.
 */
package com.zenremex.ep;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.NoRouteToHostException;
import java.net.URL;

public class GetFile {
	private HttpURLConnection hc=null;
	private URL url=null;
	private String sUrl;
	private String fName;
	private long beginPos=0;
	private long fileLength=0; 
	private int num=0;//断点的次数
	private boolean isFinish=false;//是否下载完成 
	private boolean isFirst=true;//是否是第一次下载 
	public GetFile(){}
	//文件下载
	public int download(String sUrl,String sDir)
	{
          int flag=0;
          this.sUrl=sUrl;
          // The local name is the URL's last path segment; names ending in XMLfiles.xml or
          // playlist.xml are saved under exactly those names.
          fName=sDir+"/"+sUrl.substring(sUrl.lastIndexOf("/")+1);
          if(sUrl.substring(sUrl.lastIndexOf("/")+1).endsWith("XMLfiles.xml"))
          {//保存本地xml路径
        	  fName=sDir+"/"+"XMLfiles.xml";
          }
          if(sUrl.substring(sUrl.lastIndexOf("/")+1).endsWith("playlist.xml"))
          {//保存本地playlist路径
        	  fName=sDir+"/"+"playlist.xml";
          }
          // Rejects names that resolve outside sDir, such as a last segment of '..', before any
          // file is touched.
          if(!isInside(sDir+"/",fName))
          {//保存路径不在目标目录内
        	  return 1;
          }
          File f=new File(fName);//判断文件是否存在，存在清空
          if (f.exists()) {
				try {
					// Opening for output truncates an existing file, so old bytes past the new
					// content do not remain.
					OutputStream outfile=new FileOutputStream(fName); 
					outfile.close();
				 } catch(Exception e){
					 e.printStackTrace();
				 }
        }          
        	  	while(!isFinish) 
                {          
        	  		// num is checked before it is incremented, so attempts 1 to 4 run and the loop
        	  		// then stops even if the file is unfinished.
        	  		if(num>3)break;                				
        	  		num++;
        	  		RandomAccessFile ras=null;
        	  		try
        	  		{
                	url = new URL(this.sUrl);
             		hc = (HttpURLConnection) url.openConnection();
             		hc.setConnectTimeout(2000);
             		hc.setReadTimeout(2000);
        	        hc.setRequestProperty("User-Agent", "Java/1.5.0");
             		// Requests bytes from beginPos onward; after a break at 5000 bytes, the next
             		// attempt sends bytes=5000-.
             		hc.setRequestProperty("RANGE", "bytes="+beginPos+"-");
        	        InputStream instream = hc.getInputStream();
        	        // The length is taken only from the first response, which covers the whole
        	        // file; a ranged response's Content-Length covers only the remainder.
        	        if(isFirst)
        	        {
        	        	fileLength=getFileLength(hc);
        	        	isFirst=false;
        	        }
        	        ras=new RandomAccessFile(fName, "rw");
        	        ras.seek(beginPos);
        	        byte[] buf=new byte[1024];
        	        int len=instream.read(buf,0,1024);
        	    	while (len>0) {
        	    		// beginPos advances as bytes are written, so a failure mid-stream keeps
        	    		// the offset for the next attempt.
        	    		beginPos = beginPos + len;
        	    		ras.write(buf,0,len);
        	    		len=instream.read(buf,0,1024);
        	    	}
        	    	// With no Content-Length header fileLength is -1, so the first pass that ends
        	    	// without an exception counts as finished.
        	    	if(beginPos>=fileLength)isFinish=true;//文件取完即结束
        	    	flag=isFinish?0:3;//未取完则断点续传
        	  		}catch(MalformedURLException e){//URL地址异常 local文件异常
        	  			// A malformed URL cannot succeed on retry, so the loop ends at once.
        	  			flag=1;
        	  			break;
        	  		}catch(NoRouteToHostException e){//Network连接异常
        	  			// Retried from the same offset, unlike a malformed URL.
        	  			flag=2;
        	  		}catch(IOException e){//下载文件时异常，断点续传
        	  			flag=3;
        	  		}finally {
        	  			try{if(ras!=null)ras.close();}catch(IOException e){}
        	  			if(hc!=null)hc.disconnect();
        	  		}
                }
          return flag;
	}  
	//判断文件是否位于目录内
	private static boolean isInside(String dir,String file)
	{
		try
		{
			String base=new File(dir).getCanonicalPath();
			String path=new File(file).getCanonicalPath();
			if(!base.endsWith(File.separator))base=base+File.separator;
			return path.startsWith(base);
		} catch (IOException e) {
			return false;
		}
	}
	//获取要取文件的总大小
	public long getFileLength(HttpURLConnection hc){
		long nFileLength=-1;
		try
		{
			for(int i=1;;i++){
				String sHeader = hc.getHeaderFieldKey(i);
				if(sHeader!=null){
					 if(sHeader.equals("Content-Length")){
						 nFileLength=Long.parseLong(hc.getHeaderField(sHeader));
						 break;
					 }
				}
				else break;
			}
		} catch (Exception e) {
			return nFileLength;
		} 
		return nFileLength;
	}
}
