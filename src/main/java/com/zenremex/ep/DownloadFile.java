/*
 * Reads the stored date string, asks the update servlet whether something newer exists, saves the
 * servlet's reply as the update list, and counts entries in that list. checkisNew and checkCon
 * send the same POST with a date parameter. getDownNum reads the file that checkCon overwrites, so
 * a current count needs checkCon to succeed first. Each method catches its own exceptions and
 * returns a default: an empty string, false, or zeros.
 */
package com.zenremex.ep;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;

public class DownloadFile {
	//获取日期差
	public String getTimeDiff()
	{
		// Stays empty if the file is missing or unreadable; a missing file is created, so the next
		// call finds it empty and still returns an empty string.
		String tds="";
		try {
			File f = new File(Resources.TIMEDIFF);
			if(f.exists())
			{
				InputStreamReader isr = new InputStreamReader(new FileInputStream(f));
				BufferedReader br = new BufferedReader(isr);
			
				String line;
				// Only the last line is kept, so for lines A, B, C the result is C.
				while ((line = br.readLine()) != null) {
					tds=line;
				}
				
				br.close();
				isr.close();
			}else
			{
				f.createNewFile();
			}
		} catch(Exception e) {
			System.err.println(e.getMessage());
		}finally
		{
			return tds;
		}
	}
	//查看是否有新版本
	public boolean checkisNew(String datestr)
	{
		boolean flag=false;
		try
        {
			// The date is appended as a query parameter without URL encoding.
			String posturl=Resources.getServletUrl()+"&date="+datestr;
			URL url=new URL(posturl);
			HttpURLConnection hc  = (HttpURLConnection)url.openConnection();
			// Two-second connect and read timeouts stop an unreachable server from blocking the
			// caller for long.
			hc.setConnectTimeout(2000);
			hc.setReadTimeout(2000);
			hc.setRequestMethod("POST");
			hc.setDoOutput(true);
			hc.setRequestProperty("Cache-Control","no-cache");
			InputStreamReader isr = new InputStreamReader(hc.getInputStream());
			BufferedReader br=new BufferedReader(isr); 
			// Any first line, even an empty one, counts as a newer version; an empty body or a
			// failed connection returns false.
			if (br.readLine() != null) {
				flag=true;
			}
			br.close();
			isr.close();
			hc.disconnect();
        } catch (Exception e) {
			e.printStackTrace();
		} 
        return flag;
	}
	//检查是否可连接network 下载 配置文件
	public boolean checkCon(String datestr)
	{
		boolean flag=false;
		PrintWriter pw=null;
		try
        {
			String posturl=Resources.getServletUrl()+"&date="+datestr;
			URL url=new URL(posturl);
			HttpURLConnection hc  = (HttpURLConnection)url.openConnection();
			hc.setConnectTimeout(2000);
			hc.setReadTimeout(2000);
			hc.setRequestMethod("POST");
			hc.setDoOutput(true);
			hc.setRequestProperty("Cache-Control","no-cache");
			InputStreamReader isr = new InputStreamReader(hc.getInputStream());//getInputStream()连接服务端
			BufferedReader br=new BufferedReader(isr); 
			// Opening the list truncates it before any line is read, so a failure mid-read leaves
			// a partial or empty list and returns false.
			pw=new PrintWriter(new FileOutputStream(Resources.UPDATELIST));//覆盖upgrade脚本
			String line;
			while ((line=br.readLine()) != null) {
				pw.write(line+"\n");
			}
			br.close();
			isr.close();
			hc.disconnect();
			// Reached only after the whole body has been copied.
			flag=true;
        } catch (Exception e) {
			//如果出现异常，先不处理。
			e.printStackTrace();
		}finally {
			if(pw!=null)pw.close();
	        return flag;
	    }
	}
	//获得更新文件的循环次数
	public int[] getDownNum(String fileName)
	{
		// dn[1] counts all lines; dn[0] is the 1-based position of the entry matching fileName, or
		// 0 if none matches.
		int[] dn=new int[2];
		try {
			InputStreamReader isr = new InputStreamReader(new FileInputStream(Resources.UPDATELIST));
			BufferedReader br = new BufferedReader(isr);
			
			String line;
			// An empty fileName only counts lines, leaving dn[0] at 0.
			if(fileName.equals(""))//升级模式
			{
				while ((line = br.readLine()) != null) {
					dn[1]++;
				}
			}else//更新模式
			{
				while ((line = br.readLine()) != null) {
					dn[1]++;
					// Only the text after the last slash is compared. For lines x/a.txt, x/c.zip,
					// x/d.bin and fileName c.zip the result is {2,3}; with duplicates the later
					// match wins.
					line=line.substring(line.lastIndexOf("/")+1).trim();
					if(line.equals(fileName))
					{
						dn[0]=dn[1];
					}
				}
			}
			br.close();
			isr.close();
		} catch(Exception e) {
			System.err.println(e.getMessage());
		}finally {
			return dn;
		}
	}
}
