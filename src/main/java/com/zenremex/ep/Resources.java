/*
 * Loads the client's startup resources. It detects the OS, then reads every UI string, image and
 * RGB colour from the "resources.ep" bundle into public static fields, and checks that the two XML
 * files exist. loadRes must run before other classes read those fields, because they stay null
 * until loadResFile fills them. getDoc parses an XML file, and getServletUrl reads the ServletUrl
 * element of CONFIG_XML; getProStr and getUrlFlag cut parts out of that URL. Loading errors are
 * shown through a GUIHelper box.
 */
package com.zenremex.ep;

import java.io.File;
import java.io.IOException;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;
import org.w3c.dom.Document;
import org.xml.sax.SAXException;

public class Resources
{
	/**
	 * Read when the class is initialised, so every Image and Color below is created on
	 * StartupManager's default Display.
	 */
	private static Display display = StartupManager.display;
	private static String OS_NAME = "";
	/**
	 * Stays 0 unless os.name is exactly "Windows 2003", which gives 1, or "Linux", which gives 2.
	 */
	public static int OS_TYPE = 0;
	private static final String RESERROR_TEXT = "ERROR";
	private static ResourceBundle RB = null;
	/**
	 * Resolved once at class load against the working directory, as are TIMEDIFF and UPDATELIST;
	 * TREE_XML and CONFIG_XML stay relative and resolve against the working directory each time
	 * they are opened.
	 */
	public static final String LOCAL_DIR = new File("").getAbsolutePath()+"/resource"; //本地文件存放目录
	public static final String TREE_XML = "resource/files/XMLfiles.xml";				//配置列表XML存放位置
	public static final String CONFIG_XML = "config/config.xml";					//配置IP地址端口XML
	public static final String TIMEDIFF = new File("").getAbsolutePath()+"/config/TimeDiff";	//差异文件地址
	public static final String UPDATELIST = new File("").getAbsolutePath()+"/config/UpdateList";	//更新清单

	public static String NO_LICENSE ;		
	public static String SHELL_TEXT ;		
	public static String TIP_MESS	;
	public static String EXIT_TEXT  ;		
	public static String EXIT_MESS  ;
	public static String MIUN_TEXT  ;
	public static String MIHP_TEXT  ;
	public static String MIAT_TEXT  ;
	public static String MIET_TEXT  ;
	public static String CTIA_TEXT  ;
	public static String CTIB_TEXT  ;
	public static String CUE_TEXT   ;
	public static String CUE_MESS   ;
	public static String US_TEXT    ;
	public static String LU_TEXT    ;
	public static String RD_TEXT    ;
	public static String AD_TEXT    ;
	public static String RN_TEXT    ;
	public static String ER_TEXT    ;
	public static String AN_TEXT    ;
	public static String FD_TEXT    ;
	public static String NS_TEXT	;
	public static String CF_TEXT    ;
	public static String SHOW_MESS  ;
	public static String ALERT_TEXT ;
	public static String ALERT_MESS ;
	public static String ERROR_MESS ;
	private static String NO_FILE	;
	private static String NO_CONFIG ;
	public static String CLEW_TEXT  ;

	public static Image splash_bg;
	public static Color mscol;
	public static Image mst_bg,mss_bg,mse_bg;
	public static Image tp_btn2;
	public static Image tp_btn3;
	public static Image tp_btn4;
	public static Image tray_bg;
	public static Image ban_bg;
	public static Image u_sc;
	public static Image h_sc;
	public static Image a_sc;
	public static Image e_sc;	
	public static Color scol;
	public static Color bdcol;
	public static Image treebg;
	public static Image left_tab;
	public static Image right_tab;
	public static Image toolcom_bg;
	public static Image tp_max;
	public static Image tp_min;
	public static Color tbcol;

	/**
	 * loadOsType and loadResFile run first because the NO_FILE and NO_CONFIG texts come from the
	 * bundle. Returns true only when both XML files exist; an exception from loading, such as a
	 * colour value that is not an integer, is printed and gives false.
	 */
	public static boolean loadRes()
	{
		try
		{
			loadOsType();
			loadResFile();
			if(!(new File(TREE_XML).exists()))
			{
				showMsg(NO_FILE);
				return false;
			}
			if(!(new File(CONFIG_XML).exists()))
			{
				showMsg(NO_CONFIG);
				return false;
			}
			return true;
		}
		catch(Exception e)
		{
			e.printStackTrace();
			return false;
		}
	}
	private static void loadOsType()
	{
		OS_NAME = System.getProperty("os.name");
		if(OS_NAME.equals("Windows 2003"))
		{
			OS_TYPE = 1;
		}
		if(OS_NAME.equals("Linux"))
		{
			OS_TYPE = 2;
		}
	}
	
	private static void loadResFile()
	{
		try
		{
			// Looked up for the default locale. A missing bundle or key throws
			// MissingResourceException, which shows the message and ends the process with status
			// 1, so loadRes never sees it.
			RB = ResourceBundle.getBundle("resources.ep",Locale.getDefault());
			
			NO_LICENSE = RB.getString("NO_LICENSE");
			SHELL_TEXT = RB.getString("SHELL_TEXT");
			TIP_MESS   = RB.getString("TIP_MESS");
			EXIT_TEXT  = RB.getString("EXIT_TEXT");
			EXIT_MESS  = RB.getString("EXIT_MESS");
			MIUN_TEXT  = RB.getString("MIUN_TEXT");
			MIHP_TEXT  = RB.getString("MIHP_TEXT");
			MIAT_TEXT  = RB.getString("MIAT_TEXT");
			MIET_TEXT  = RB.getString("MIET_TEXT");
			CTIA_TEXT  = RB.getString("CTIA_TEXT");
			CTIB_TEXT  = RB.getString("CTIB_TEXT");
			CUE_TEXT   = RB.getString("CUE_TEXT");
			CUE_MESS   = RB.getString("CUE_MESS");
			US_TEXT    = RB.getString("US_TEXT");
			LU_TEXT    = RB.getString("LU_TEXT");
			RD_TEXT    = RB.getString("RD_TEXT");
			AD_TEXT    = RB.getString("AD_TEXT");
			RN_TEXT    = RB.getString("RN_TEXT");
			ER_TEXT    = RB.getString("ER_TEXT");
			AN_TEXT    = RB.getString("AN_TEXT");
			FD_TEXT    = RB.getString("FD_TEXT");
			NS_TEXT    = RB.getString("NS_TEXT");
			CF_TEXT    = RB.getString("CF_TEXT");
			SHOW_MESS  = RB.getString("SHOW_MESS");
			ALERT_TEXT = RB.getString("ALERT_TEXT");
			ALERT_MESS = RB.getString("ALERT_MESS");
			ERROR_MESS = RB.getString("ERROR_MESS");
			NO_FILE    = RB.getString("NO_FILE");
			NO_CONFIG  = RB.getString("NO_CONFIG");
			CLEW_TEXT  = RB.getString("CLEW_TEXT");

			// Each image key holds a file path that SWT loads directly; each colour reads three
			// keys, red, green and blue, parsed as integers.
			splash_bg = new Image(display,RB.getString("splash_bg"));	  
			mscol = new Color(display,Integer.parseInt(RB.getString("mscol_r")),Integer.parseInt(RB.getString("mscol_g")),Integer.parseInt(RB.getString("mscol_b")));
			mst_bg = new Image(display,RB.getString("mst_bg"));
			mss_bg = new Image(display,RB.getString("mss_bg"));
			mse_bg = new Image(display,RB.getString("mse_bg"));
			tp_max = new Image(display,RB.getString("tp_max"));
			tp_min = new Image(display,RB.getString("tp_min"));
			tp_btn2 = new Image(display,RB.getString("tp_btn2"));
			tp_btn3 = new Image(display,RB.getString("tp_btn3"));
			tp_btn4 = new Image(display,RB.getString("tp_btn4"));
			tray_bg = new Image(display,RB.getString("tray_bg"));
			ban_bg = new Image(display,RB.getString("ban_bg"));
			u_sc = new Image(display,RB.getString("u_sc"));
			h_sc = new Image(display,RB.getString("h_sc"));
			a_sc = new Image(display,RB.getString("a_sc"));
			e_sc = new Image(display,RB.getString("e_sc"));
			scol = new Color(display,Integer.parseInt(RB.getString("scol_r")),Integer.parseInt(RB.getString("scol_g")),Integer.parseInt(RB.getString("scol_b")));
			bdcol = new Color(display,Integer.parseInt(RB.getString("bdcol_r")),Integer.parseInt(RB.getString("bdcol_g")),Integer.parseInt(RB.getString("bdcol_b")));
			treebg = new Image(display,RB.getString("tree_bg"));
			left_tab = new Image(display,RB.getString("left_tab"));
			right_tab = new Image(display,RB.getString("right_tab"));
			toolcom_bg =  new Image(display,RB.getString("toolcom_bg"));
			tbcol = new Color(display,Integer.parseInt(RB.getString("tbcol_r")),Integer.parseInt(RB.getString("tbcol_g")),Integer.parseInt(RB.getString("tbcol_b")));
		}
		catch(MissingResourceException e)
		{
			showMsg(e.getMessage());
			System.exit(1);
		}
	}
	/**
	 * Returns null when configuration, parsing or reading fails, after printing the stack trace,
	 * so callers must expect null.
	 */
	public static Document getDoc(String xmlpath)
	{
		Document doc = null;
		try
		{
		    DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		    // no external entities
		    dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
		    dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
	        DocumentBuilder db = dbf.newDocumentBuilder();
	        doc = db.parse(xmlpath);
		}
		catch (ParserConfigurationException e)
		{
			e.printStackTrace();
		} 
        catch (SAXException e)
        {
			e.printStackTrace();
		} 
        catch (IOException e)
        {
			e.printStackTrace();
		}	
		return doc;
	}
	public static String getServletUrl()
	{
		try
		{
	        // Takes the text of the first ServletUrl element under the root; a null document, a
	        // missing element or an empty element throws and is turned into "".
	        return getDoc(CONFIG_XML).getDocumentElement().getElementsByTagName("ServletUrl").item(0).getChildNodes().item(0).getNodeValue();
		}
		catch(Exception e)
		{
			return "";
		}
	}
	
	public static String getProStr()
	{
		try
		{
	        String prostr = getServletUrl();
			return prostr.substring(prostr.indexOf("=")+1);
		}
		catch(Exception e)
		{
			return "";
		}
	}
	
	public static String getUrlFlag()
	{
		try
		{
			String surl = getServletUrl();
			int end = surl.lastIndexOf("/");
			int start = surl.substring(0, end - 1).lastIndexOf("/");
			return surl.substring(start, end+1);
		}
		catch(Exception e)
		{
			return "";
		}
	}
	/**
	 * Passes RESERROR_TEXT and the message to GUIHelper's OK/Cancel box and opens it; the button
	 * chosen is not read.
	 */
	private static void showMsg(String msg)
	{
		GUIHelper gh = new GUIHelper();
		gh.getMB_OK_CANCEL(RESERROR_TEXT,msg).open();
	}
}
